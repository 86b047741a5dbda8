/*
 * Runs the acknowledgment steps after a trigger task handles a message from a volatile source,
 * replacing the inherited postProcess. Three steps run in a fixed order: the in-doubt resolver,
 * the broker transport and the message store. ackTransport finds the broker sequence number in the
 * message's rseqn header. It either acknowledges that number on the trigger's broker transport at
 * once or queues it on the trigger's batch ACK queue.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.msg.Header;
import com.wm.util.JournalLogger;

public class VolatileTriggerTaskHelper extends DefaultTriggerTaskHelper {
    private boolean _debug = false;

    /** Create a new VolatileTriggerTaskHelper.
     *  @param msg DispatcherMessage to be processed
     *  @param trigger The Trigger being serviced.
     */
    public VolatileTriggerTaskHelper(DispatcherMessage msg,
                                     Trigger trigger,
                                     IMessageState msgState,
                                     IDispatcherManager dm,
                                     IMessageStore store,
                                     ITriggerOutputDispatcher tod) {
        super(msg, trigger, msgState, dm, store, tod);
    }

    /**
     * run postProcessing operations
     */
    @Override
    public void postProcess(DispatcherMessage msg,
                            boolean success,
                            boolean ack) {
        // Each step has its own try/catch, so a failure is logged as critical and the later steps
        // still run.
        try {
            if (success) {
                // skip the in-doubt resolver for messages whose PTYPE header is "0"
                if (msg.getHeader("PTYPE") == null ||
                        !"0".equals(msg.getHeader("PTYPE").getValue())) {
                    // The resolver is acknowledged only when the trigger has both in-doubt
                    // detection and resolve-with-history enabled.
                    if (_trigger.getInDoubtDetection()) {
                        if (_trigger.getResolveWithHistory()) {
                            ackInDoubtResolver(msg);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Object[] args = new Object[3];
            args[0] = e.toString();
            args[1] = Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle", DispatchExceptionBundle.UNABLE_TO_REMOVE_FROM_IDR);
            args[2] = _trigger.getNSName();
            JournalLogger.logCritical(49, 98, args);
        }

        try {
            // The transport acknowledgment runs whether or not processing succeeded.
            ackTransport(msg, _trigger);
        } catch (Throwable e) {
            Object[] args = new Object[3];
            args[0] = e.toString();
            args[1] = Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle", DispatchExceptionBundle.UNABLE_TO_ACK);
            args[2] = _triggerName;
            JournalLogger.logCritical(49, 98, args);
        }

        try {
            // The store is acknowledged last, also regardless of success; its log arguments are
            // the message type, trigger name and error text.
            ackStore(msg);
        } catch (Throwable e) {
            Object[] args = new Object[3];
            args[0] = msg.getType();
            args[1] = _triggerName;
            args[2] = e.toString();
            JournalLogger.logCritical(56, 98, args);
        }
    }

    protected void ackTransport(DispatcherMessage msg, Trigger trigger)
            throws CommException {
        if (_debug)
            System.out.println("VolatileTriggerTaskHelper.ackTransport");

        Header transportHdr = msg.getHeader("TPT");
        // Messages whose TPT header is LOCAL carry no broker sequence number, so nothing is
        // acknowledged on a transport.
        if ((transportHdr != null) && ("LOCAL".equals(transportHdr.getValue())))
            return;

        // acknowledge and queueAckToTransport take an array, so a one-element array wraps the
        // single sequence number.
        long[] seqNo = new long[1];
        seqNo[0] = -1;
        Header hdr = msg.getHeader("rseqn");

        // A missing or non-numeric rseqn header makes this throw, and postProcess then logs the
        // UNABLE_TO_ACK message.
        seqNo[0] = Long.parseLong(hdr.getValue());

        // A sequence number of 0 is treated as nothing to acknowledge.
        if(seqNo[0] == 0)
        {
            // double check we've got a legit rseqn
            return;
        }

        BrokerTransportFactory transportFactory = (BrokerTransportFactory)(_dm.getTransportFactory());
        // The transport id comes from the trigger's namespace name; if no transport is registered
        // under it, nothing is acknowledged.
        String transportId = transportFactory.resolveTriggerName(trigger.getNSName());
        BrokerBaseTransport brokerTransport = (BrokerBaseTransport)_dm.getTransport(transportId);
        if (brokerTransport != null)
        {
            // With batch transport acks, the number is queued together with its transport instead
            // of being acknowledged right away.
            if(!_trigger.isBatchTransportAck())
                brokerTransport.acknowledge(seqNo);
            else
                _trigger.getProcessingState().getTriggerBatchACK().queueAckToTransport(seqNo,brokerTransport);

            if (_debug)
                System.out.println("VolatileTriggerTaskHelper.ackTransport Done Processing task of type=" + msg.getType() + " acking seqno = " + seqNo[0]);
        }
    }

}
