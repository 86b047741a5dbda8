package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.ClusterInvoke;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ISUnrecoverableRuntimeException;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.Dispatcher;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.indoubtresolver.InDoubtResolver;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.app.b2b.server.indoubtresolver.impl.RedeliveryCountInDoubtResolver;
import com.wm.app.b2b.server.invoke.RetryInterruptedException;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.Header;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;

/**
 * The default trigger task helper: pre-processes, processes and
 * post-processes documents received by a trigger.
 *
 */
public class DefaultTriggerTaskHelper implements TriggerTaskHelper {

   /**
     * Temporary variable used for debugging
     */
    protected static final boolean _debug = false;

    /**
     * Used to deliver documents
     */
    protected IDispatcherManager _dm;
    /**
     * The message being processed
     */
    protected DispatcherMessage _msg;

    /**
     * Used to resolve in-doubt documents and mark them complete
     */
    protected InDoubtResolver _inDoubtResolver;

    /**
     * Used to queue acks to the message store
     */
    protected ITriggerOutputDispatcher _tod;

    /**
     * Cache to the trigger that created the task
     */
    protected Trigger _trigger;

    /**
     * Cache to the trigger name which created the task
     */
    protected String _triggerName;

    /**
     * Cache to the resolver service name which created the task
     */
    protected String _resolverSvcName;

    /**
     * Keeps track of the enable state of the trigger
     */
    protected ProcessingState _processingState;

    /**
     * Cache to the Message Store
     */
    protected IMessageStore _store;

    /**
     * Cache of non-volatile history information
     */
    protected IMessageState _messageState;

    /**
     * Number of times to resend to service
     */
    protected int _deliveryCount = 5;

    /**
     * Number of ms between resends to service
     */
    protected long _retryInterval = 10000; //10 seconds


    /** TTL Parameters */
    public static final String CHECK_LOCAL_TTL_PROPERTY_NAME = "watt.server.trigger.local.checkTTL";
    /**
     * Local time-to-live checking is off unless the watt.server.trigger.local.checkTTL property is
     * set to true.
     */
    private static final boolean CHECK_LOCAL_TTL_DEFAULT = false;
    /**
     * Read once when the class loads, so changing the property has no effect on this class until
     * the server restarts.
     */
    private static final boolean CHECK_LOCAL_TTL = Config.getBooleanProperty(CHECK_LOCAL_TTL_DEFAULT, CHECK_LOCAL_TTL_PROPERTY_NAME);

    /**
     * The default constructor.
     *
     * @param msg       the message being processed
     * @param trigger   the trigger used to process the message
     * @param msgState  the state of the message
     * @param dm        the dispatch manager capable of routing the message
     * @param store     the message store used to process the message
     * @param tod       the trigger output dispatcher responsible for dispatching
     *                  the message
     */
    public DefaultTriggerTaskHelper(DispatcherMessage msg, Trigger trigger, IMessageState msgState, IDispatcherManager dm, IMessageStore store, ITriggerOutputDispatcher tod)
    {
        super();
        _dm      = dm;
        _msg     = msg;
        _tod     = tod;
        _trigger = trigger;
        if (_trigger != null) {
           _triggerName = _trigger.getNSName().getFullName();
           NSName svcName = _trigger.getResolverServiceName();
           if (svcName != null)
              _resolverSvcName = svcName.getFullName();
        }
        // This dereferences _trigger outside the null check above, so a null trigger fails here
        // with a NullPointerException.
        _processingState = _trigger.getProcessingState();
        _store = store;
        _messageState = msgState;
        if (_messageState!=null) {
            // set the delivery count header if it is missing
            Header hdr = msg.getHeader("delc");
            // An existing "delc" header is kept as it is; only a missing one is filled from the
            // stored delivery count.
            if (hdr == null)
               msg.setHeader("delc", Integer.toString(_messageState.getDeliveryCount()));
        }
        // These trigger settings replace the field defaults of 5 attempts and 10000 ms.
        _deliveryCount = trigger.getMaxDeliveryAttempts();
        _retryInterval = trigger.getRedeliveryDelay();

        _inDoubtResolver = RedeliveryCountInDoubtResolver.getInstance();
    }


    /**
     * Returns false when the document must not be processed, either because its time-to-live has
     * expired or because the in-doubt resolver rejects it.
     */
    @Override
    public boolean preProcess(DispatcherMessage msg)
    {
       // Exit early if we find that we should reject
       // the document based on the Time To Live
       if (CHECK_LOCAL_TTL) {
          try {
             if (msg.getData() instanceof IData) {
                IData data = (IData) msg.getData();

                // Get the _env from the data
                IDataCursor dataCr = data.getCursor();
                IData env = IDataUtil.getIData(dataCr, "_env");
                dataCr.destroy();

                // Get the pubid and recevTime from the _env
                if (env != null) {
                   IDataCursor envCr = env.getCursor();
                   String pubId = IDataUtil.getString(envCr, "pubId");
                   Object recvTimeObj = IDataUtil.get(envCr, "recvTime");
                   envCr.destroy();

                   // Compare the recvTime to the current system time - TTL
                   // and exit early if ttl has passed
                   if (pubId != null && pubId.equals("islocalpubid")) {

                      // Retrieve the TTL based on the document type.
                      NSRecord record = (NSRecord) Namespace.current().getNode(msg.getType());
                      // A ttl of zero or less means the document never expires.
                      int ttl = record.getEventDescription().getTimeToLive();

                      if (ttl > 0 && recvTimeObj instanceof Date) {
                          long recvTime = ((Date) recvTimeObj).getTime();
                          // The ttl is in seconds. For example, ttl 60 at now = 1,000,000 ms gives
                          // expireTime 940,000, so a document received before 940,000 ms is
                          // rejected.
                          long expireTime = System.currentTimeMillis() - (ttl * 1000L); // ttl to milliseconds

                          // The check runs before the null test on msg below. A null msg ends up
                          // in the catch block, gets logged, and processing continues.
                          if (expireTime > recvTime) {
                              // Reject the document and log message.
                              JournalLogger.logDebug(9999, 98, "Rejecting document " + msg.getType() + " because it has exceeded its time-to-live.");
                              return false;
                          }
                      }
                   }
                }
             }
          }
          catch (Exception ex) {
             // Just log error and continue
             System.out.println("Unable to check document ttl: " + ex);
          }
       }

       // Documents skip in-doubt resolution and pass when in-doubt detection is off, when msg is
       // null, or when the document is volatile.
       boolean status = true;
       if (msg != null) {
          //special case volatile messages - they are not "InDoubt"
          if (_trigger.getInDoubtDetection()) {
             boolean isVolatile = false;
             if ((msg.getHeader("PTYPE") != null) &&
                 "0".equals(msg.getHeader("PTYPE").getValue())) {
                isVolatile = true;
             }
             if (!isVolatile) {
                HashMap<String, Object> conditions = new HashMap<String, Object>();
                conditions.put("TRIG_NAME", _trigger.getUniqueId()); //trigger ID
                conditions.put("TRIG_DISP_NAME", _triggerName);
                conditions.put("UUID", msg.getMsgID());
                // The resolver only needs to know whether the document was redelivered. Any
                // positive count is sent as ">0", and zero or a negative value is sent as the
                // number itself.
                int rCount = msg.getRedeliveryCount();
                String redCount = "0";
                if (rCount > 0)
                   redCount = ">0";
                else
                   redCount = String.valueOf(rCount);
                conditions.put("RED_COUNT", redCount);
                if (_trigger.getResolveWithHistory()) {
                   conditions.put("MSG_HIST", "Y");
                   // A null value is stored so that the resolver can see the key exists. HashMap
                   // accepts null values.
                   conditions.put("TBL_VAL", null);
                }
                else
                   conditions.put("MSG_HIST", "N");

                if (_resolverSvcName != null) {
                   conditions.put("RES_SVC", "Y");
                   conditions.put("SVC_EXEC", null);
                   conditions.put("R_S_NAME", _resolverSvcName);
                }
                else
                   conditions.put("RES_SVC", "N");

                Header transportHdr = msg.getHeader("TPT");
                conditions.put("TPT", transportHdr != null ? transportHdr.getValue() : null);
                BrokerTransportFactory btf = (BrokerTransportFactory)_dm.getTransportFactory();
                String brokerClientId = btf.resolveTriggerName(_trigger.getNSName());
                conditions.put("TPT_NAME", brokerClientId);
                // The same expiry time goes into the resolver conditions and into the "EXP_TIME"
                // header. ackInDoubtResolver later passes that header on when marking the document
                // complete.
                long expTime = System.currentTimeMillis() + _trigger.getResolutionHistoryTTL();
                conditions.put("EXP_TIME", String.valueOf(expTime));

                //set expiration time for sending to process
                msg.setHeader("EXP_TIME", String.valueOf(expTime));

                status = _inDoubtResolver.resolveDocument(msg, conditions);
             }
          }
       }
       return status;
    }

    /**
     * Exceptions from processing are held until the handling finishes and are rethrown at the end.
     * A RetryInterruptedException is thrown before an ISRuntimeException. Any other failure is
     * handled here, and the method returns true.
     */
    @Override
    public boolean process(DispatcherMessage msg)
      throws ISRuntimeException, RetryInterruptedException
    {
        // exceptions to be rethrown once handling is complete
        ISRuntimeException isRuntimeException = null;
        RetryInterruptedException retryInterruptedException = null;
        try {
            try {
                _trigger.processMessage(msg);
            } catch (RetryInterruptedException rie) {
                // pass Retry Exceptions on up
                retryInterruptedException = rie;
            } catch (ISUnrecoverableRuntimeException ure) {
                // execute Unrecoverable Error fallback
                try {
                    // Suspend retrieval and processing of the given trigger.
                    TriggerFacade facade = new TriggerFacade(_trigger);
                    // Processing and retrieval are suspended before the trigger is registered with
                    // the resource monitor, so no further documents are taken in the meantime.
                    facade.setProcessingSuspended(true, false, true);
                    facade.setRetrievalSuspended(true, false, true);
                    String [] args = {_trigger.getNSName().getFullName(), ure.getExceptionCause(), ure.getMessage()};
                    JournalLogger.logCritical(119, 98, args);

                    // Switch the trigger's resource-monitoring service to the
                    // audit-subsystem DB monitor and register the trigger
                    // for resource monitoring.
                    _trigger.overrideResourceMonitoringSvcName(NSName.create("wm.server.triggers:monitorAuditSubsystemDB"));
                    TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
                    trm.addTrigger(_trigger);
                } catch(Throwable t) {
                    JournalLogger.logCritical(9998, 98, t);
                }

                // delete the UUID from the In Doubt Resolver
                if (_trigger.getInDoubtDetection()) {
                   if (_trigger.getResolveWithHistory()) {
                      try {
                          // The UUID is deleted only when history is kept. Otherwise nothing was
                          // recorded to delete.
                          _inDoubtResolver.deleteUUID(_trigger.getUniqueId(), msg.getMsgID());
                      } catch(Throwable t) {
                         JournalLogger.logCritical(9998, 98, t);
                      }
                   }
                }

                // rethrow the underlying runtime exception
                isRuntimeException = ure.getRuntimeException();

            } catch (Throwable unse) {  //UNSE = Unknown Serious Error
                // A redelivery failure action of 1 suspends the trigger and rethrows. Every other
                // failure rejects the document instead.
                if (unse instanceof ISRuntimeException && _trigger.getRedeliveryFailureAction() == 1) {
                    try {
                        // Suspend retrieval and processing of the given trigger.
                        TriggerFacade facade = new TriggerFacade(_trigger);
                        facade.setProcessingSuspended(true, false, true);
                        facade.setRetrievalSuspended(true, false, true);
                        String msgDebug = "Trigger Retry Failure occurred for trigger " +_trigger.getNSName().getFullName() +": " +unse +" This trigger will be automatically suspended.";
                        JournalLogger.logWarning(9999, 98, msgDebug);
                        // The trigger is monitored for resumption only when it has a resource
                        // monitoring service.
                        if (_trigger.getResourceMonitoringSvcName() != null ){
                            // Register the trigger to be monitored for suspension
                            TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
                            trm.addTrigger(_trigger);
                        }
                    } catch(Throwable t) {
                        JournalLogger.logCritical(9998, 98, t);
                    }
                    // delete the UUID from the In Doubt Resolver
                    if (_trigger.getInDoubtDetection()) {
                        if (_trigger.getResolveWithHistory()) {
                            try {
                                _inDoubtResolver.deleteUUID(_trigger.getUniqueId(), msg.getMsgID());
                            } catch(Throwable t) {
                               JournalLogger.logCritical(9998, 98, t);
                            }
                        }
                    }
                    isRuntimeException = (ISRuntimeException)unse;
                }
                else {
                    // Serial trigger with suspend-on-error should be suspended here
                    if (!_trigger.allowsConcurrent() && _trigger.getSerialSuspendOnError()) {
                        try{
                            String[] triggerName = { _trigger.getNSName().getFullName()};
                            boolean clusterSync = ClusterInvoke.isFeatureEnabled();
                            // Invoke wm.server.triggers:suspendTrigger
                            IData input = IDataFactory.create();
                            IDataCursor inputCursor = input.getCursor();
                            IDataUtil.put(inputCursor, "triggerNameList", triggerName);
                            IDataUtil.put(inputCursor, "retrievalSuspend", "true");
                            IDataUtil.put(inputCursor, "processingSuspend", "true");
                            IDataUtil.put(inputCursor, "persistChange", "false");
                            IDataUtil.put(inputCursor,"applyChangeAcrossCluster", String.valueOf(clusterSync)); //Parm 5 - applyChangeAcrossCluster
                            inputCursor.destroy();

                            Service.doInvoke("wm.server.triggers", "suspendTrigger", input);
                            JournalLogger.logInfo(108, 98, triggerName);
                        } catch (Throwable t){
                            JournalLogger.logError(9998, 98, t);
                        }
                    }
                    Object args[] = new Object[3];
                    args[0] = unse.toString();
                    args[1] = Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle", DispatchExceptionBundle.REJECTING);
                    args[2] = _triggerName;
                    JournalLogger.logCritical(49, 98, args);
                    /*
                     * give rejected document to cell functional alias or process rejected
                     * document with a fallback service
                     */
                    try
                    {
                       NSName name = Dispatcher.ERROR_EVENT;
                       // An error reply is never sent for a document that is itself an error
                       // event. This avoids an error loop, and the case is only logged.
                       if (!name.getFullName().equals(msg.getType())) {
                          // At log level 13 or higher the full stack trace goes into the reply.
                          // Otherwise only the exception text is sent.
                          if (JournalLogger.getLevel() >= 13) {
                             StringWriter sw = new StringWriter();
                             PrintWriter pw = new PrintWriter(sw, true);
                             unse.printStackTrace(pw);
                             pw.flush();
                             sendErrorReply(msg, sw.toString());
                          } else {
                             sendErrorReply(msg, unse.toString());
                          }
                       }
                       else
                       {
                          JournalLogger.logCritical(58, 98, new Object[] {_triggerName, msg.getType()});
                       }

                    } catch (Throwable e) {
                       JournalLogger.logCritical(9998, 98, e);
                    }

                    // deliver to cell alias or execute reject service if present
                    try
                    {
                       _trigger.rejectMessage(msg);
                    } catch (Throwable e) {
                       JournalLogger.logCritical(9998, 98, e);
                    }
                }
            }
        } catch (Throwable t) {
            // This is the last resort for anything thrown during the handling above. It rejects
            // the document, and errors raised while doing so are swallowed.
            try {
                JournalLogger.logCritical(9998, 98, t);
                Object args[] = new Object[3];
                args[0] = t.toString();
                args[1] = Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle", DispatchExceptionBundle.REJECTING);
                args[2] = _triggerName;
                rejectMessage(args, msg);
            } catch (Throwable e) {}
        }
        // These are thrown only after the handling above has completed.
        if (retryInterruptedException != null)
           throw retryInterruptedException;
        if (isRuntimeException != null)
           throw isRuntimeException;

      return true;
    }

    @Override
    public void postProcess(DispatcherMessage msg, boolean success, boolean ack)
    {
        // delete the UUID from the In Doubt Resolver
        try
        {
           // Only successfully processed, non-volatile documents are marked complete in the
           // in-doubt resolver.
           if (success)
           {
              // Do not delete messages on inbound that are of type volatile
              boolean isVolatile = false;
              if ((msg.getHeader("PTYPE") != null) &&
                  "0".equals(msg.getHeader("PTYPE").getValue()))
                 isVolatile = true;

              if (!isVolatile && _trigger.getInDoubtDetection())
              {
                 if (_trigger.getResolveWithHistory())
                    ackInDoubtResolver(msg);
              }
           }
        }
        catch (Throwable e)
        {
           Object args[] = new Object[3];
           args[0] = e.toString();
           args[1] = Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle", DispatchExceptionBundle.UNABLE_TO_REMOVE_FROM_IDR);
           args[2] = _trigger.getNSName();
           JournalLogger.logCritical(49, 98, args);
        }

        // The store ack or nack runs even if marking the document complete failed. Both failures
        // are logged and not thrown.
        if (ack)
        {
           try
           {
              ackStore(msg);
           }
           catch (Throwable e)
           {
              Object args[] = new Object[3];
              args[0] = e.toString();
              args[1] = Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle", DispatchExceptionBundle.UNABLE_TO_ACK);
              args[2] = _triggerName;
              JournalLogger.logCritical(49, 98, args);
           }
        }
        else
        {
           try
           {
              nackStore(msg);
           }
           catch (Throwable e)
           {
              Object args[] = new Object[3];
              args[0] = e.toString();
              args[1] = Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle", DispatchExceptionBundle.UNABLE_TO_ACK);
              args[2] = _triggerName;
              JournalLogger.logCritical(49, 98, args);
           }
        }
    }

    /**
     * Writes the document to the audit log with status code 4, sends the error reply, and hands
     * the document to the trigger's reject handling. Failures in the last two steps are ignored.
     */
    protected void rejectMessage(Object args[], DispatcherMessage msg)
      throws CommException
    {
        JournalLogger.logCritical(49, 98, args);
        // insert into audit
      if (msg != null) {
         BrokerTransportFactory btf = (BrokerTransportFactory)_dm.getTransportFactory();
         String brokerClientId = btf.resolveTriggerName(_trigger.getNSName());
         PersistenceManager.auditLogDocument(msg, brokerClientId, 4);
      }

        try
            {   sendErrorReply(msg, (String)args[0]);   } catch (CommException e) {}

        // deliver to cell alias or execute reject service if present
        try
            {   _trigger.rejectMessage(msg);   } catch (Throwable e) {}
    }

    protected void sendErrorReply(DispatcherMessage msg, String errorMsg)
      throws CommException
    {
        BrokerTransportFactory btf = (BrokerTransportFactory) _dm.getTransportFactory();
        String brokerClientId = btf.resolveTriggerName(_trigger.getNSName());
        BrokerBaseTransport brokerTransport = (BrokerBaseTransport) btf.getTransport(brokerClientId);

        // When no transport exists for this trigger's client, no error reply is sent.
        if (brokerTransport != null) {

            // just care if we are dealing with a notification sent through this trigger.

            IData data = _dm.getDispatcherMessageCoder().decodeToIData(msg, false);
            IDataCursor cr = data.getCursor();

            IData envelope = (IData) IDataUtil.get(cr, "_env");
            if (envelope != null) {
                IDataCursor envelopeCr = envelope.getCursor();

                String errorsTo = IDataUtil.getString(envelopeCr, "errorsTo");
                // When errorsTo is missing or empty, the reply goes to the publisher ID.
                if (errorsTo == null || errorsTo.length()<1) {
                    errorsTo = IDataUtil.getString(envelopeCr, "pubId");
                }

                if ((errorsTo != null) && (errorsTo.length() > 0)) {

                    // Locally published documents get no error reply.
                    if (!"islocalpubid".equals(errorsTo)) {

                        // send exception data to where it wants to go.

                        IData errorData = IDataFactory.create();

                        IDataCursor errorDataCr = errorData.getCursor();

                        errorDataCr.insertAfter("adapterType", "Integration Server");
                        errorDataCr.insertAfter("errorCategory", "Application");
                        errorDataCr.insertAfter("errorText", errorMsg);

                        Header receiptHdr = msg.getHeader("reid");
                        if (receiptHdr != null) {
                            // Long parses the header value, so a non-numeric "reid" throws a
                            // NumberFormatException out of this method.
                            errorDataCr.insertAfter("eventId", new Long(receiptHdr.getValue()));
                        }
                        try
                        {  DispatchFacade.deliver(Dispatcher.ERROR_EVENT, errorData, errorsTo);  }
                        catch(CommException ce)
                        {  System.out.println("TriggerTask===> error while delivering error reply="+ce);  }
                        errorDataCr.destroy();
                    }
                }

                envelopeCr.destroy();
            }
            cr.destroy();
        }
    }

    /**
     * Returns the message to the incoming message store (nack).
     *
     * @param msg
     * @throws TSException
     */
    private void nackStore(DispatcherMessage msg)
      throws TSException
    {
       // The message is returned to the store by its ID.
       _store.nackMessage(msg.getMsgID());
    }

    /**
     * After successfully executing the document and all subsequent
     * handlers, ack the in coming message store.
     *
     * @param msg
     */
    protected void ackStore(DispatcherMessage msg)
      throws CommException
    {
        // The ack is queued through the output dispatcher, not written to the store directly.
        _tod.queueAckToMsgStore(msg, _store);
    }

    protected void ackInDoubtResolver(DispatcherMessage msg)
      throws InDoubtException
    {
        HashMap<String, String> information = new HashMap<String, String>();
        information.put("TRIG_NAME", _trigger.getUniqueId());
        information.put("TRIG_DISP_NAME", _triggerName);
        //set expiration time for deletion
        Header hdr = msg.getHeader("EXP_TIME");
        // "EXP_TIME" is set by preProcess. Without it the resolver gets no expiry time.
        if (hdr != null)
           information.put("EXP_TIME", hdr.getValue());
        _inDoubtResolver.markComplete(msg, information);
    }

}
