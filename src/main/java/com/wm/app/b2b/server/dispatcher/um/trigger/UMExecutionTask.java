/*
 * Carries one UM consume event through the trigger's execution pipeline. When no document type is
 * given, the constructor resolves one from the event's channel. preprocess picks a coder, decodes
 * the event, records whether it is persistent and filters out duplicates. After the service has
 * run, postprocess settles in-doubt history and then either rolls the event back for redelivery or
 * acknowledges it. The persistence flag set in preprocess drives both of those decisions in
 * postprocess.
 */
package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.pcbsys.nirvana.base.nHeader;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nProtobufEvent;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.dispatcher.AbstractExecutionTask;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.JMSMessageCoder;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessageCoder;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ProtobufMessageCoder;
import com.wm.app.b2b.server.dispatcher.wmmessaging.TriggerStatTracker;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.msg.IMessage;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;

public class UMExecutionTask extends AbstractExecutionTask
{
    /**
     * Read once when the class loads; only when it is true does preprocess inspect the header to
     * choose the JMS coder.
     */
    private static final boolean _useJMSCoder = Config.getBooleanProperty(false, "watt.beta.server.messaging.trigger.useJMSCoder");

    /**
     * The header message type that, when the JMS coder flag is on, selects JMSMessageCoder.
     */
    static final byte TextMessageType = 5;

    protected nConsumeEvent _event;

    private UMMessage _umMessage;
    private boolean _isPersistent = true;

    protected UMExecutionTask(ConnectionAlias alias,
                              nConsumeEvent event,
                              String pdtName,
                              Trigger trigger,
                              TriggerOutputControl toc,
                              ControlledTriggerSvcThreadPool threadPool,
                              boolean debugTrace)
            throws CommException
    {
        // parent contructor will provide us with _trigger object reference
        super(alias, pdtName, trigger, toc, threadPool, debugTrace);

        // The document type is derived from the channel name: "/orders/new" loses its leading
        // slash, becomes "orders::new", and is resolved through EventTypeRegistry. An empty
        // channel name or an unresolvable name throws.
        if (pdtName == null) {
            String chName = event.getChannelName();
            if (chName == null || chName.length() < 1) {
                throw new MessagingSubsystemException(MessagingBundle.TRIGGER_UNEXPECTED_ERROR,
                        new String[] {_trigger.getName(), "ExecutionTask cound not find channel name."});
            }
            if (chName.startsWith("/")) {
                // remove the starting "/"
                chName = chName.substring(1);
            }

            String encodedChName = chName.replace("/", "::");

            NSName n = EventTypeRegistry.current().resolve(Name.create(encodedChName));
            if (n == null) {
                throw new MessagingSubsystemException(MessagingBundle.TRIGGER_UNEXPECTED_ERROR,
                        new String[] {_trigger.getName(), "Event Type " +
                        chName + " cannot be resolved to a publishable document type."});
            }
            // The resolved type's full name replaces the null pdtName used by the rest of the
            // task.
            _pdtName = n.getFullName();
        }
        _event = event;
    }

    @Override
    protected void processMessage() {
        // With no event there is nothing to decode or acknowledge, so the whole pipeline is
        // skipped.
        if (_event == null)
            return;
        super.processMessage();
    }

    @Override
    protected IMessage preprocess() throws ISRuntimeException, MessagingCoderException {
        boolean status = true;
        MessageCoder coder;

        // Protobuf events always use the protobuf coder, whatever the JMS coder flag says.
        if ( _event instanceof nProtobufEvent ) {
            // detect a ProtoBuf event
            coder = new ProtobufMessageCoder();
        } else if (!_useJMSCoder) {
            coder = _trigger.getUMMessageCoder();
        } else {
            // determine if this is a JMS message
            int msgType = -1;
            // A missing header leaves msgType at -1, which falls through to the trigger's own UM
            // coder.
            nHeader header = _event.getHeader();
            if (header != null) {
                msgType = header.getMessageType();
            }
            
            if (msgType == TextMessageType) {
                coder = new JMSMessageCoder();
            } else {
                coder = _trigger.getUMMessageCoder();
            }
        }
        // The following check treats only storage type 1 as persistent; any other type, or a null
        // decode result, marks the event non-persistent, overriding the field's default of true.
        _umMessage = coder.decode(_event, _pdtName);

        // check for persistence, default is true
        if ((_umMessage != null) &&
            (_umMessage.getEventDescription().getStorageType() == 1))
            _isPersistent = true;
        else
            _isPersistent = false;

        // setup runs even for a null message, before the early return.
        setup(_umMessage);
        if (_umMessage == null)
            return null;
        // When the duplicate check fails, preprocess returns null instead of the message.
        status = checkForDuplicates(_umMessage, _umMessage.isRedelivered());

        if (status) {
            return _umMessage;
        }

        return null;
    }

    /**
     * Transport service specific post-processing, called after the
     * invocation or scheduling of target flow service.
     *
     * @param message       IMessage object
     * @param success       success flag (true means success)
     * @param ack           acknowledge flag (true means ack, redo otherwise)
     */
    @Override
    protected void postprocess(IMessage message, boolean success, boolean ack) throws Exception
    {
        // In-doubt history is settled only for successful runs.
        if (success)
            completeInDoubtResolver(message, ack);

        // isAutoAcknowledge always returns false, so every call reaches this ack-or-rollback step.
        if (!isAutoAcknowledge()) {
            // True when the trigger's transport ack size is 0 or 1; it is passed as the first
            // argument to ack.
            boolean synchronousAck = _trigger.getTransportAckSize() < 2;

            // if not acking, then roll the event back to be redelivered;
            // non-persistent events are acknowledged instead
            if (!ack && isPersistent()) {
                try {
                    // A rollback is counted in the stats and logged; if the client library lacks
                    // the method, the error is logged as critical and rethrown.
                    _event.rollback(true, true);
                    _stats.increment(TriggerStatTracker.Type.ROLLBACK);
                    JournalLogger.logInfo(46, 153, _trigger.getName());
                } catch (NoSuchMethodException nsm) {
                    // client library does not support rollback
                    JournalLogger.logCritical(79, 153);
                    throw(nsm);
                }
            } else {
                try {
                    // Each ack is counted in the stats; a missing ack method is handled the same
                    // way as a missing rollback.
                    _event.ack(synchronousAck, false);
                    _stats.increment(TriggerStatTracker.Type.ACK);
                } catch (NoSuchMethodException nsm) {
                    // client library does not support ack
                    JournalLogger.logCritical(79, 153);
                    throw(nsm);
                }
                if (_debugTrace) {
                    JournalLogger.logDebugPlus(2, 45, 153, _trigger.getName());
                }
            }
        }
    }
    
    /**
     * Acts only on persistent messages whose trigger has both in-doubt detection and
     * resolve-with-history enabled. An ack records the message in the history, and otherwise its
     * entry is removed. Failures are logged rather than thrown, so they do not stop the ack or
     * rollback that follows.
     */
    private void completeInDoubtResolver(IMessage message, boolean ack) {
        if (message != null) {
            if (_trigger.getInDoubtDetection() && _trigger.getResolveWithHistory() && isPersistent()) {
                if (ack) {
                    try {
                        ackInDoubtResolver(message);
                    } catch (Exception ex) {
                        JournalLogger.logError(84, 153, ex);
                    }
                } else {
                    try {
                        removeInDoubtResolverEntry(message);
                    } catch (Exception ex) {
                        JournalLogger.logError(85, 153, ex);
                    }
                }
            }
        }
    }

    private boolean isAutoAcknowledge() {
        return false;
    }


    public ProtocolInfoIf getProtocolInfoIf(UMMessage umMessage)
    {
        String replyTo = null;
        // The reply-to name is copied into a String only when the event has a header with one;
        // otherwise replyTo stays null.
        if (umMessage.getMessage().getHeader() != null && umMessage.getMessage().getHeader().getReplyToName() != null)
            replyTo = new String(umMessage.getMessage().getHeader().getReplyToName());
        ProtocolInfoIf protocolInfo = new WmMessagingProtocolInfoImpl(WmMessagingProtocolInfoImpl.SubProtocol.UM,
                                                                     _alias.getName(),
                                                                     _trigger.getName(),
                                                                     _pdtName,
                                                                     umMessage.getDeliveryCount(),
                                                                     replyTo);
        return protocolInfo;
    }

    /**
     * @return the flag to indicate if the subsystem should be suspended on a
     * preprocessing failure.
     */
    public static boolean isSuspendOnError()
    {
        // Returns the inherited preprocessing flag unchanged.
        return _preprocessingSuspendOnError;
    }

    /*
     * @see com.wm.app.b2b.server.dispatcher.AbstractExecutionTask#isPersistent()
     */
    @Override
    protected boolean isPersistent() {
        // Stays true until preprocess runs, then reflects the storage type of the last decoded
        // message.
        return this._isPersistent;
    }

}
