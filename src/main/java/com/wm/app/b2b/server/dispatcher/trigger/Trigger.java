/*
 * Binds a trigger node's conditions to the services they call, and routes each incoming message to
 * the first condition that accepts it. Simple conditions, and join type 3, call their service at
 * once with the message as the pipeline. AND and XOR joins keep per-activation state and documents
 * through JoinDBUtil, keyed by the trigger's full name plus the message's activation value. The
 * class also mirrors its enabled flags into a ProcessingState and writes run-time setting changes
 * into a cloned copy of its node data, which it saves to the package store. It starts, stops,
 * suspends and resumes the UM or DES listener, and pauses retrieval around hot deployments of the
 * services it depends on.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerException;

import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ISUnrecoverableRuntimeException;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageStore;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.dispatcher.BrokerEventCoder;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.JoinDBUtil;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.comms.TransportFactory;
import com.wm.app.b2b.server.dispatcher.des.trigger.DESListener;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMChannelFilterPair;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMListener;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.DESConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessageCoder;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.dispatcher.wmmessaging.TriggerStatTracker;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.invoke.HotDeploymentLifecycleHandler;
import com.wm.app.b2b.server.invoke.HotDeploymentManager;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSBrokerLocalTrigger;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.Filter;
import com.wm.msg.Hint;
import com.wm.msg.ICondition;
import com.wm.msg.IMessage;
import com.wm.msg.JoinCondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The Trigger class represents a trigger which specifies the service to
 * invoke when documents of certain types are received. The class contains a
 * list of conditions which are evaluated to determine which service to
 * invoke.<br><br>
 *
 * Conditions can be a simple condition, which invokes its service directly,
 * or a join condition, which joins several documents before invoking its service.
 *
 * @see com.wm.app.b2b.server.dispatcher.trigger.TriggerManager
 *
 */
public class Trigger extends NSBrokerLocalTrigger implements HotDeploymentLifecycleHandler
{
    
    /**
     * JOIN_MESSAGE_CACHE_CONTEXT specified the cache value for join message cache
     */
    
    public static final String JOIN_MESSAGE_CACHE_CONTEXT = "JoinMessageCache";
    
    /**
     * JOIN_TRIGGER_STATE_CONTEXT specified the cahce value for join trigger state.
     */
    public static final String JOIN_TRIGGER_STATE_CONTEXT = "JoinTriggerState";
    
    /**
     * STATE specifies the variable holding the trigger state.
     */
    public final static String STATE = "state";
    
    /**
     * NAME specifies the variable holding the name of the trigger. 
     */
    public final static String NAME = "name";
    
    /**
     * TIMESTAMP specifies the variable holding the timestamp that specifies
     * when the trigger was started.
     */
    public final static String TIMESTAMP = "timestamp";
    
    /**
     * TIMEOUT specifies the variable holding a timeout value for triggers.
     */
    public final static String TIMEOUT = "timeout";
    
    /**
     * SERVERID specifies the variable holding the server ID.
     */
    public final static String SERVERID = "serverid";

    /**
     * VIRTUALDOCUMENT specifies that virtual document was created.
     */
    public final static String VIRTUALDOCUMENT = "virtualdoc";
    
    /**
     * PENDING_STATE specifies to pending state.
     */
    public final static int PENDING_STATE = 1;
    
    /**
     * PROCESSING_SATE specifies to processing state.
     */
    public final static int PROCESSING_STATE = 2;
    
    /**
     * COMPLETE_STATE specifies to complete state.
     */
    public final static int COMPLETE_STATE = 3;
    
    /**
     * FINISH_STATE specifies to finished state.
     */
    public final static int FINISH_STATE = 4;
    
    /**
     * _rt maintains the current configuration.
     */

    private static RuntimeConfiguration _rt = DispatchFacade.getRuntimeConfiguration();
    /**
     * Kinds of failure recorded with setLastError; ALIAS_DOES_NOT_EXIST makes both display methods
     * return an empty string instead of falling back to the default alias.
     */
    public enum ErrorType { RUNTIME, ALIAS_DOES_NOT_EXIST, PDT_DOES_NOT_EXIST, INVALID };
    /**
     * Null means no recorded error; resetError puts it back to null together with _lastError.
     */
    private ErrorType _errorType = null;

    /**
     * One statistics tracker per trigger instance, created with the object and returned unchanged
     * by getTriggerStats.
     */
    private TriggerStatTracker _triggerStats = new TriggerStatTracker();

    /**
     * While this is null every isXxxTrigger check returns false, and the display methods fall back
     * to the runtime configuration's default alias.
     */
    private ConnectionAlias _alias = null;
    
    /**
     * Returns the ConnectionAlias used by this Trigger, or null if none is set.
     * @return ConnectionAlias
     */
    public ConnectionAlias getConnectionAlias() {
        return _alias;
    }

    /**
     * Returns the name of the ConnectionAlias used by this Trigger, or null
     * if none is set.
     * @return String
     */
    public String getConnectionAliasName() {
        // Guard so that triggers without an assigned alias report null rather than failing on the
        // dereference.
        if (_alias == null)
            return null;

        return _alias.getName();
    }

    /**
     * Sets the ConnectionAlias used by this Trigger.
     * @param alias
     */
    public void setConnectionAlias(ConnectionAlias alias) {
        _alias = alias;
    }

    /**
     * True for both BROKER and LOCAL alias types, so callers treat the two the same way; false
     * when no alias is set.
     */
    public boolean isBrokerLocalTrigger() {
        return (_alias != null) &&
               (_alias.getType().equals(ConnectionAlias.TYPE.BROKER) ||
               _alias.getType().equals(ConnectionAlias.TYPE.LOCAL));
    }

    public boolean isUMTrigger() {
        return (_alias != null) &&
               (_alias.getType().equals(ConnectionAlias.TYPE.UM));
    }

    public boolean isDESTrigger() {
        return (_alias != null) &&
               (_alias.getType().equals(ConnectionAlias.TYPE.DES));
    }

    
    public boolean isLocalTrigger() {
        return (_alias != null) &&
               (_alias.getType().equals(ConnectionAlias.TYPE.LOCAL));
    }

    public boolean isBrokerTrigger() {
        return (_alias != null) &&
               (_alias.getType().equals(ConnectionAlias.TYPE.BROKER));
    }
    
    /**
     * Strip the value for the messaging type for presentation in the UI
     * @return
     */
    public String getTypeDisplayValue() {
        // if the type is null, try to show the default alias type.
        String value =null;
        ConnectionAlias defaultAlias;
        // Three outcomes when no alias is set: an empty string if the recorded error says the
        // alias is missing, the default alias's type name, or "LOCAL" when there is no default
        // alias; an explicit alias always shows its own type.
        if (_alias == null) {
            //if alias does not exist then just say nothing
            if (getErrorType() != null && getErrorType().equals(ErrorType.ALIAS_DOES_NOT_EXIST)) {
                value = "";
            } else {
                try {
                    // The default alias lookup can throw MessagingSubsystemException; that case
                    // shows "UNKNOWN" and logs the exception instead of passing it to the UI
                    // caller.
                    defaultAlias = _rt.getDefaultConnectionAlias();
                    value = ( (defaultAlias == null) ? "LOCAL" :defaultAlias.getType().name());
                } catch(MessagingSubsystemException mse) {
                    value = "UNKNOWN";
                    JournalLogger.logError(9998, 153, mse);
                }
            }
        } else {
            value = _alias.getType().name();
        }
        return value;
    }

    /**
     * Mirrors getTypeDisplayValue but shows alias names; it starts from an empty string, so a null
     * default alias also yields "".
     */
    public String getConnectionAliasDisplayValue() {
        // if the alias is null, try to show the default alias name.
        String value = "";
        ConnectionAlias defaultAlias;
        if (_alias == null) {
            //if alias does not exist then just say nothing
            if (getErrorType() != null && getErrorType().equals(ErrorType.ALIAS_DOES_NOT_EXIST)) {
                value = "";
            } else {
                try {
                    defaultAlias = _rt.getDefaultConnectionAlias();
                    // A '*' is appended to the default alias name, so for a default alias named
                    // myAlias the UI shows "myAlias*", while an explicitly assigned alias is shown
                    // without it.
                    value = ( (defaultAlias == null) ? "" :defaultAlias.getName() + "*");
                } catch(MessagingSubsystemException mse) {
                    value = "UNKNOWN";
                    JournalLogger.logError(9998, 153, mse);
                }
            }
        } else {
            value = _alias.getName();
        }
        return value;
    }

    /**
     * Created once at class load and shared by every Trigger instance; getUMMessageCoder returns
     * this same coder.
     */
    private static MessageCoder _umCoder = MessageCoder.createMessageCoder();

    /**
     * Returns the MessageCoder that can be used to read/create UMMessages.
     * @return MessageCoder
     */
    public MessageCoder getUMMessageCoder() {
        return _umCoder;
    }


    /**
     * Deep copy of the data last passed to setFromData; the persist methods edit it while holding
     * its monitor and then write it through updateNode. It stays null until setFromData has run.
     */
    private IData nodeData;
    /**
     * Created on first use by getSession and reused for the life of the trigger.
     */
    private Session session;

    //temporary name of the service used to monitor the resouces
    private NSName tempResourceMonitoringSvcName = null;


    /**
     * The namespace is passed to the superclass constructor and then set again through
     * setNamespace after construction.
     */
    public static Trigger getInstance(Namespace ns, IData data) {
        Trigger t = new Trigger(ns, data);
        t.setNamespace(ns);
        return t;
    }

    public static Trigger getInstance() {
        return getInstance(null, null);
    }

    public static Trigger getInstance(IData data) {
        return getInstance(null, data);
    }

    /**
     * Builds a trigger with no namespace or data, then sets package, name and conditions directly,
     * for callers that have no stored node description.
     */
    public static Trigger getInstance(NSPackage pkg, NSName name, ICondition[] conditions) {
        Trigger t = getInstance(null, null);
        t.setPackage(pkg);
        t.setNSName(name);
        t.setConditions(conditions);
        return t;
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    ////////////////////////////////////////////////////////////////////////

    protected TriggerManager manager;
    /**
     * Created in init and replaceable through setProcessingState; it holds the message store, the
     * delivery and execute flags and any batch acknowledgement helper.
     */
    protected ProcessingState processState;

    private Object andJoinLock = new Object();

    /**
     * Private so that instances come only from the getInstance factories; init runs right after
     * the superclass has processed the data.
     */
    private Trigger(Namespace ns, IData data) {
        super(ns, data);
        init();
    }
    
    /**
     * The initialized flag makes repeated calls harmless, so the ProcessingState is built only
     * once per instance.
     */
    protected void init() {
        if (initialized)
            return;

        super.init();
        // The ProcessingState is created after super.init so it can copy the enabled flags that
        // the superclass has already set up.
        processState = new ProcessingState(this);
        processState.setDeliveryEnabled(getDeliveryEnabled());
        processState.setExecuteEnabled(getExecuteEnabled());

        initialized = true;
    }
    
    /**
     * Strips executeUser from the nested "trigger" record for Broker and local triggers; UM and
     * DES triggers keep it. Because deepClone uses this data, a cloned Broker or local trigger
     * also has no executeUser.
     */
    public IData getAsData() {
        IData data = super.getAsData();
        
        // remove the execute user from Broker and local triggers
        if(data != null && _alias != null  && isBrokerLocalTrigger()){
            IDataCursor  ic = data.getCursor();
            IData triggerData = IDataUtil.getIData(ic,"trigger");
            if(triggerData != null){
                ic = triggerData.getCursor();
                String s = IDataUtil.getString(ic,"executeUser");
                if(s != null){
                    IDataUtil.remove(ic, "executeUser");
                }    
            }
        }
        return data;
    }
    
    /**
     * Each enabled-flag setter updates the superclass field and the ProcessingState together, so
     * the two never disagree after a call.
     */
    public void setDeliveryEnabled(boolean flag) {
        super.setDeliveryEnabled(flag);
        processState.setDeliveryEnabled(flag);
    }

    public void setExecuteEnabled(boolean flag) {
        super.setExecuteEnabled(flag);
        processState.setExecuteEnabled(flag);
    }

    public void setManager(TriggerManager manager) {
        this.manager = manager;
    }

    /**
     * A temporary override set by overrideResourceMonitoringSvcName takes precedence over the
     * configured service until resetResourceMonitoringSvcName clears it.
     */
    public NSName getResourceMonitoringSvcName() {
        if (tempResourceMonitoringSvcName != null) {
            return tempResourceMonitoringSvcName;
        } else {
            return super.getResourceMonitoringSvcName();
        }
    }

    //support temporary resource monitoring service that needs to be overridden by another monitor svc.
    public void overrideResourceMonitoringSvcName(NSName tempResourceMonitoringSvcName) {
        // register and setFromData read getResourceMonitoringSvcName, so an override set before
        // either call is included in the hot-deployment node names they register.
        this.tempResourceMonitoringSvcName = tempResourceMonitoringSvcName;
    }

    public void resetResourceMonitoringSvcName() {
        this.tempResourceMonitoringSvcName = null;
    }

    /**
     * Returns true as soon as one condition is satisfied; the loop stops there, and false is
     * returned when there are no conditions or none match.
     */
    boolean hasInterest(IMessage msg) throws InvalidDocumentException, CommException {
        boolean result = false;
        for (int i=0; i < conditions.length && result == false; i++) {
		    // Decode the message data into IData before evaluating the condition.
            if(!(String.class).isInstance(((DispatcherMessage)msg).getCoderId())){
                // A coder id that is not a String selects BrokerEventCoder; a String id names the
                // DispatcherManager whose coder decodes the message. The message is decoded into
                // IData on each pass, before each condition is tested.
                BrokerEventCoder.decodeToIData((DispatcherMessage)msg, false);
            } else {
            	IDispatcherMessageCoder coder = 
            		DispatcherManager.getDispatcherManager(((DispatcherMessage)msg).getCoderId()).getDispatcherMessageCoder();
            	coder.decodeToIData((DispatcherMessage)msg, false); 
            }
            // Conditions are compared using the Broker transport's collation locale, which is an
            // empty locale when no Broker transport is available.
            if (conditions[i].isSatisfied(msg, getBrokerCollationLocale())) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Returns the service of the first satisfied condition in array order, or null when none
     * matches; unlike hasInterest it calls isSatisfied without a locale.
     */
    public NSName resolveServiceName(IMessage msg) {
        NSName result = null;
        for(int i=0; i<this.conditions.length; i++) {
	        if (conditions[i].isSatisfied(msg)) {
                result = conditions[i].getServiceName();
                break;
            }
        }
        
        return result;
    }

    /**
     * Conditions are tried in order, and the first one that accepts the message and reaches a
     * service call or join handler ends the loop. A condition accepts the message either through
     * its filter hints or by being satisfied; the return value tells whether any condition
     * accepted it.
     */
    public boolean processMessage(IMessage msg) throws Exception {
        boolean result = false;
        boolean svcInvokedOrDrop = false;
       
        for (int i = 0; i < conditions.length; i++) {
            result = false;

            /*
             * The match criterion for simple trigger conditions should now include message type checks.
             */
            
            List<MessageTypeFilterPair> messageTypeFilterPairs = conditions[i].getMessageTypeFilterPairs();
            // Only filter pairs whose message type equals the incoming type are checked; the hints
            // can accept the message without evaluating the condition itself.
            for(MessageTypeFilterPair messageTypeFilterPair : messageTypeFilterPairs) {
                
                if(!messageTypeFilterPair.getMessageType().equals(msg.getType())) {
                    continue;
                }
                
                Filter filter = messageTypeFilterPair.getFilter();
                // A filter carrying the DeadLetterQueue hint accepts any message of its type
                // outright.
                if(filter.processHint(Hint.DeadLetterQueue_TRUE)) {
                    result = true;
                    break;
                }
                
                // When the filter does not carry the IncludeDeliver hint, a message whose envelope
                // already carries a destId is accepted; see checkIfDelivered.
                if(!filter.processHint(Hint.IncludeDeliver_TRUE)) {
                    if(checkIfDelivered(msg)) {
                        result = true;
                        break;
                    }
                }
            }
            
            //if the filters did not already accept the message, evaluate the condition.
            if(!result) {
                // Full evaluation runs only when no filter hint accepted the message; result is
                // reset at the top of each iteration, so a previous condition's outcome never
                // carries over.
                result = conditions[i].isSatisfied(msg, getBrokerCollationLocale());
            }
            
            if (result)  {
                // A simple condition receives a pipeline with one entry, named after the message
                // type, that holds the message data.
                if ("simple".equals(conditions[i].getType())) {
                    invokeService(conditions[i], createPipeline(msg));
                    svcInvokedOrDrop = true;
                } else if ("join".equals(conditions[i].getType())) {
                    // Join type 1 goes through the AND-join store, type 2 through the XOR-join
                    // state machine, and type 3 calls its service directly like a simple
                    // condition.
                    switch (((JoinCondition) conditions[i]).getJoinType()) {
                        case 1: 
                        {
                            processANDJoin(conditions[i], msg);
                            svcInvokedOrDrop = true;
                            break;
                        }
                        case 2:
                        {
                            processXORJoin(conditions[i], msg);
                            svcInvokedOrDrop = true;
                            break;
                        }
                        case 3: invokeService(conditions[i], createPipeline(msg));
                            svcInvokedOrDrop = true;
                            break;
                            
                        // An unknown join type counts as no match, so the loop goes on to the next
                        // condition.
                        default: result = false;
                    }
                }
                
                //process any one condition that satisfy incoming message type
                if(svcInvokedOrDrop)
                    break;
            }
        }
        
        // Debug log when no condition took the message; getActivationKey is called here and throws
        // CommException for a DispatcherMessage whose envelope lacks an activation value.
        if (!result) {
            JournalLogger.logDebug(61, 98, new Object[] { getNSName(), msg.getType(), getActivationKey(msg) });
        }
        
        return result;
    }

    /**
     * For a message of type a.b:doc the pipeline holds one key "a.b:doc" whose value is the
     * message's IData.
     */
    private IData createPipeline(IMessage msg) {
        IData inputs = IDataFactory.create();
        IDataCursor inputsCr = inputs.getCursor();
		inputsCr.insertAfter(msg.getType(), (IData)msg.getData());
        inputsCr.destroy();
        return inputs;
    }

    /**
     * Resolves the service in the namespace first and throws UnknownServiceException if it is
     * absent. When there is no default InvokeManager the method returns without calling anything
     * and without an error.
     */
    private void invokeService(ICondition condition, IData inputs) throws Exception {
        InvokeManager invokeManager = InvokeManager.getDefault();
        NSName svc = condition.getServiceName();
        BaseService bsvc = Namespace.getService(svc);
        if (bsvc == null) {
            throw new UnknownServiceException(UnknownServiceExceptionBundle.class,
                    UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", svc.toString());
        }
        if (invokeManager != null) {
            AuditRuntimeInfo ari = AuditRuntimeInfo.createAuditRuntimeInfo(this, bsvc);
            try {
                invokeManager.invoke(svc, inputs, ari);
            } catch (Exception re) {
                // A failure is wrapped as unrecoverable only when audit logging also failed for
                // this call and TriggerManager judges that the trigger must be suspended;
                // otherwise the original exception is rethrown unchanged.
                if (ari.getAuditLoggingError() != null && TriggerManager.isSuspensionRequired(re, bsvc)) {
                    throw new ISUnrecoverableRuntimeException(re, ari.getAuditLoggingError());
                } else {
                    throw re;
                }
            }
        }
    }

    /**
     * Only triggers with at least one join condition keep join state, so the method returns at
     * once for all others. For join triggers the state stored for this message's activation ends
     * up as FINISH_STATE, which lets the next XOR message start a new cycle.
     */
    public void rejectMessage(IMessage msg) throws Exception {
        Values state = null;
        String key = null;
        boolean isJoinTrigger = false;

        if (conditions != null) {
            for (int i = 0; i < conditions.length; i++) {
                if ("join".equals(conditions[i].getType())) {
                    isJoinTrigger = true;
                    break;
                }
            }
        }

        if (!isJoinTrigger) return;

        try {
            // A message without an activation value has no join state to reject, so that
            // CommException ends the method silently.
            key = getTriggerStateKey(msg);
        } catch (CommException ce) {
            return;
        }

        // Makes sure a state record exists for the key before it is read and overwritten below.
        this.checkForState(key);

        state = null;

        if (JoinDBUtil.triggerStateExists(key))
            state = JoinDBUtil.getTriggerState(key);

        if (state != null) {
            int status = state.getInt(STATE);
            if (status == PROCESSING_STATE) {
                JoinDBUtil.getTriggerDoc(key);
            }
        }

        setStateFinished(key);
    }
    
    /**
     * Writes a freshly created state, with a new timestamp and timeout, whose status is
     * FINISH_STATE, replacing whatever was stored under the key.
     */
    private void setStateFinished(String key) throws Exception {
        Values state = createTriggerState();
        state.put(STATE, FINISH_STATE);
        JoinDBUtil.putTriggerState(key, null, state);
    }

    /**
     * XOR join: within one activation, only the first message of any listed type calls the
     * service, and later ones are dropped until the state is finished or times out. Returns true
     * when the service was called or the activation is already being handled.
     */
    private boolean processXORJoin(ICondition condition, IMessage msg) throws Exception {

        boolean inProcess = false;
        boolean invokeSvc = false;
        Values state = null;
        String key = getTriggerStateKey(msg);
        
        try {
            // A missing state is stored with status 0, which the next step treats the same as
            // FINISH_STATE and so starts a new cycle.
            state = JoinDBUtil.getTriggerState(key);

            // if there is no state, create one
            if (state == null) {
                state = createTriggerState();
                JoinDBUtil.insertTriggerState(key, null, state);
            }
        } catch (Exception e) {
            throw e;
        }
        
        int status = state.getInt(STATE);

        // Start of a cycle: the incoming message id is stored as VIRTUALDOCUMENT, so a redelivery
        // of the same message can be recognised later.
        if (status == FINISH_STATE || status == 0) {
            state = createTriggerState();
            state.put(STATE, PROCESSING_STATE);
            state.put(VIRTUALDOCUMENT, msg.getMsgID());
            invokeSvc = true;
        } else if (status == PROCESSING_STATE) {

            // While processing, only a message with the same id as the recorded one (a redelivery)
            // calls the service again; any other document for the activation is logged and
            // dropped.
            String vdocid = state.getString(VIRTUALDOCUMENT);
            inProcess = true;

            if (vdocid != null && vdocid.equals(msg.getMsgID())) {
                JournalLogger.logDebug(3, 106, "XOR", key);
                invokeSvc = true;
            } else {
                JournalLogger.logDebug(8, 106, key, msg.getType());
            }

        } else if (status == PENDING_STATE) {
            // A pending state blocks the message until it times out; before the timeout, neither
            // flag is set and the method returns false.
            if (isTriggerTimedOut(state)) {
                String activationKey = getActivationKey(msg);
                String triggerName = getNSName().getFullName();

                JournalLogger.logDebug(10, 106, new String[] { activationKey, triggerName });

                state = createTriggerState();
                state.put(STATE, PROCESSING_STATE);
                state.put(msg.getType(), msg.getMsgID());
                state.put(VIRTUALDOCUMENT, msg.getMsgID());
                JoinDBUtil.deleteTriggerDoc(key);
                invokeSvc = true;
            }
        } else if (status == COMPLETE_STATE) {
            // A completed activation swallows further messages until its timeout passes, and then
            // a new cycle starts with this message and the stored documents are deleted.
            if (!isTriggerTimedOut(state)) {
                inProcess = true;
                JournalLogger.logDebug(5, 106, key, msg.getType());
            } else {
                String activationKey = getActivationKey(msg);
                String triggerName = getNSName().getFullName();
               
                JournalLogger.logDebug(10, 106, new String[] { activationKey, triggerName });

                state = createTriggerState();
                state.put(STATE, PROCESSING_STATE);
                state.put(msg.getType(), msg.getMsgID());
                state.put(VIRTUALDOCUMENT, msg.getMsgID());
                JoinDBUtil.deleteTriggerDoc(key);
                invokeSvc = true;
            }
        }
        
        // State is written as PROCESSING before the service runs. The method then deletes stored
        // documents, rereads the state and marks it COMPLETE; if the service throws, the state is
        // left as PROCESSING.
        if (invokeSvc) {
            JoinDBUtil.putTriggerState(key, msg.getType(), state);
            invokeService(condition, createPipeline(msg));
            JoinDBUtil.deleteTriggerDoc(key);
            
            // If the state has disappeared by the time the service returns, COMPLETE is not
            // written and inProcess keeps the value computed above.
            state = JoinDBUtil.getTriggerState(key);
            
            if (state != null) {
                state.put(STATE, COMPLETE_STATE);
                JoinDBUtil.putTriggerState(key, msg.getType(), state);
                inProcess = false;
            }
        }
        
        return (invokeSvc || inProcess);
    }

    /**
     * Decoding uses the same coder selection as hasInterest, and the activation value is read from
     * the message's _env record. UMMessage supplies its activation id directly, and any other
     * message type yields null.
     */
    private String getActivationKey(IMessage msg) throws Exception {
        // extract the "activation" key from the document.
        String activation = null;
        
        if (msg instanceof DispatcherMessage) {
            IData data = null;
            if(!(String.class).isInstance(((DispatcherMessage)msg).getCoderId())){
                data = BrokerEventCoder.decodeToIData((DispatcherMessage)msg, true);
            } else {
            	IDispatcherMessageCoder coder = 
            		DispatcherManager.getDispatcherManager(((DispatcherMessage)msg).getCoderId()).getDispatcherMessageCoder();
            	data = coder.decodeToIData((DispatcherMessage)msg, true); 
            }
            IDataCursor cursor = data.getCursor();
            IData envelope = (IData) IDataUtil.get(cursor, "_env");
            cursor.destroy();
            cursor = envelope.getCursor();
            activation = (String) IDataUtil.get(cursor, "activation");
            cursor.destroy();   
            // A DispatcherMessage without an activation value cannot be correlated for a join, so
            // it is rejected with CommException.
            if (activation == null) {
                JournalLogger.logDebug(9, 106, msg.getType());
                throw new CommException(DispatchExceptionBundle.class,
                                        DispatchExceptionBundle.JOIN_NULL_ACTIVATION, "", msg.getType());
            }
        } else if (msg instanceof UMMessage) {
            activation = ((UMMessage)msg).getActivationID();
        }

        return activation;
    }
    
    /**
     * For trigger folder:myTrigger and activation abc the key is "folder:myTrigger:abc", so states
     * of different triggers never collide.
     */
    private String getTriggerStateKey(IMessage msg) throws Exception  {
        String activation = getActivationKey(msg);
        String triggerName = getNSName().getFullName();
        return triggerName + ":" + activation;
    }
    
    /**
     * A fresh state has status 0, the trigger name, the current time as TIMESTAMP and the
     * configured join timeout, which isTriggerTimedOut later reads; SERVERID records the audit
     * server id.
     */
    private Values createTriggerState() {
        Values state = new Values();
        state.put(STATE, 0);
        state.put(NAME, getNSName().getFullName());
        state.put(TIMESTAMP, System.currentTimeMillis());
        state.put(TIMEOUT, getJoinTimeout());
        state.put(SERVERID, AuditLogManager.getAuditServerId());

        return state;
    }

    /**
     * Hands a freshly created state to JoinDBUtil.addTriggerState for the key.
     */
    private void checkForState(String key) throws Exception {
        Values newState = createTriggerState();
        JoinDBUtil.addTriggerState(key, null, newState);
    }

    /**
     * AND join: each message's document is stored under the activation key until every document
     * type of the join is present, and then the service runs once with all of them. Returns true
     * when the document was stored or found to be a duplicate, and false when no state was found
     * or the join is already processing.
     */
    private boolean processANDJoin(ICondition condition, IMessage msg) throws Exception {
        int numDocs = ((JoinCondition) condition).getDocumentArray().length;
        String key = getTriggerStateKey(msg);
        Values state = null;
        int status = -1;
        boolean isSuccess = false;

        // Insert the initial state only if none exists yet for this key.
        state = createTriggerState();

        // Insertion succeeds only for the first message of an activation; otherwise the existing
        // state is read back, and that read may return null.
        if (JoinDBUtil.insertInitialTriggerState(key, msg.getType(), state)) {
            logAND("Processing first AND-Join message.", key, msg.getType(), null);
        } else {
            // The following can return a null State
            logAND("Processing AND-Join message.", key, msg.getType(), null);
            state = JoinDBUtil.getTriggerState(key);
            // An expired activation is discarded and restarted with the current message as its
            // first document.
            if (state != null && isTriggerTimedOut(state)) {
                JournalLogger.logDebug(10, 106,
                                       new String[] { getActivationKey(msg), getNSName().getFullName() });
                JoinDBUtil.deleteTriggerState(key);
                state = createTriggerState();
                JoinDBUtil.insertInitialTriggerState(key, msg.getType(), state);
            }
        }

        // Without a state the message is only logged, and the method returns false.
        if (state == null) {
            JournalLogger.logCritical(9999, 98,
                            "AND-JOIN: No state found for key: " + key + ". Rejecting message.");
            
        }  else {
            // we finally got a state object.
            status = state.getInt("state");
            Values doc = new Values();
            doc.put(msg.getType(), msg.getValues());
            int triggerDocCount = -1;

            // Documents that arrive while the joined service is running are logged and not stored.
            if (status == PROCESSING_STATE) {
                JournalLogger.logDebug(6, 106,
                                       new String[] { getActivationKey(msg), msg.getType() });
            } else if (status == -1) {
                JournalLogger.logCritical(998, 153,
                        "AND-JOIN: Internal error: status not properly initialized for key " + key + ", msgType "+ msg.getType());
            } else {
                // A unique-constraint violation means a document of this type is already stored
                // for the key; triggerDocCount then stays -1, so this message cannot complete the
                // join.
                try {
                    JoinDBUtil.insertTriggerDoc(key, msg.getType(), doc);
                    triggerDocCount = JoinDBUtil.triggerDocCount(key);
                } catch (SQLIntegrityConstraintViolationException e) {
                    // A document of the same type already stored for this key is ignored.
                }

                logAND("Insert document (" + triggerDocCount + " of " + numDocs + ").", key, msg.getType(), doc);

                // For a join of A, B and C: after A and B the count is 2 of 3 and the method just
                // stores; when C arrives the count reaches 3 and the service is called.
                if (triggerDocCount >= numDocs) {
                    Values documents = JoinDBUtil.getTriggerDocs(key, msg.getType(), ((JoinCondition) condition).getDocumentArray());
                    // The state is marked PROCESSING before the service runs, so parallel arrivals
                    // are turned away, and it is deleted only after the service returns, so the
                    // next message for this activation starts a new join.
                    if (documents != null) {
                        state.put(STATE, PROCESSING_STATE);
                        JoinDBUtil.updateTriggerState(key, msg.getType(), state);
                        logAND("Ready to invoke service.", key, msg.getType(), null);
                        IMessage jmsg = createJoinMessage(condition, documents);
                        invokeService(condition, (IData) jmsg.getData());
                        JoinDBUtil.deleteTriggerState(key);
                    }
                }

                isSuccess = true;
            }
        }

        return isSuccess;
    }

    /**
     * Writes one debug line with the thread id, key and type, and the document when one is given.
     */
    private void logAND(String logMsg, String key, String msgType, Values doc) {
        StringBuffer sb = new StringBuffer();
        sb.append("AND-JOIN: " + logMsg + " [key: " + key + "(" + Thread.currentThread().getId() + "), msgType " + msgType);

        if (doc != null)
            sb.append(", document: " + doc);

        sb.append("]");

        JournalLogger.logDebugPlus(2, 998, 153,
                sb.toString());
    }

    /**
     * Waits up to three seconds until the status changes from 0
     * to something else (i.e. PROCESSING_STATE, COMPLETE_STATE, FINISH_STATE, etc.)
     *
     * @param key
     * @return
     * @throws SQLException
     */
    private int waitForStatusChange(String key) throws SQLException {
        int status = 0;
        long currentTime = System.currentTimeMillis();
        long finalTime = currentTime + 3000;
        while (currentTime < finalTime) {

            try {
                Thread.sleep((long) 100);
            } catch (InterruptedException e) {
            }

            status = JoinDBUtil.getTriggerState(key).getInt(STATE);

            if (status != 0) {
                break;
            }

            currentTime = System.currentTimeMillis();
        }

        return status;
    }

    /**
     * A timeout of -1 never expires. With timestamp 1000 and timeout 500, the check at time 1600
     * gives 1600 - 1500 = 100 >= 0 and reports expiry, while at time 1499 it gives -1 and does
     * not.
     */
    private boolean isTriggerTimedOut(Values state) {
        long timeout = state.getLong(TIMEOUT);
        if (timeout == -1) return false;
        long stime = state.getLong(TIMESTAMP);
        long ttl = System.currentTimeMillis() - (stime + timeout);
        return (ttl >= 0);
    }

    private int lastDoc(Values docs, String key, Values state, ICondition condition) throws Exception {
        String[] doctypes = ((JoinCondition) condition).getDocumentArray();
        int remaining = doctypes.length;

        for (int i = 0; i < doctypes.length; i++) {
            Object id = null;

            try {
                id = docs.get(doctypes[i]);
            } catch (Exception e) {
            }

            if (id != null) {
                remaining--;
            }
        }

        return remaining;
    }

    /**
     * Builds a message of type "join" whose data has one entry per join document type, in the
     * condition's order; types missing from docs are left out.
     */
    private IMessage createJoinMessage(ICondition condition, Values docs) {
        IData data = IDataFactory.create();
        IData header = IDataFactory.create();
        DispatcherMessage result =
                new DispatcherMessage(header, "join", data, null);
        IDataCursor cursor = ((IData) result.getData()).getCursor();
        String[] doctypes = ((JoinCondition) condition).getDocumentArray();

        for (int i = 0; i < doctypes.length; i++) {
            Values val = docs.getValues(doctypes[i]);
            if (val != null) {
                DispatcherMessage message = new DispatcherMessage(null);
                message.setValues(val);
                IData msgidata = (IData) message.getData();
                IDataUtil.put(cursor, doctypes[i], msgidata);
            }
        }

        cursor.destroy();
        return result;
    }

    /**
     * The message store lives in the ProcessingState, so replacing that object through
     * setProcessingState also replaces the store.
     */
    public Object getMessageStore() {
        return processState.messageStore;
    }

    public void setMessageStore(Object messageStore) {
        processState.messageStore = messageStore;
    }

    public ProcessingState getProcessingState() {
        return processState;
    }

    public void setProcessingState(ProcessingState ps) {
        processState = ps;
    }

    /**
     * Synchronized so that concurrent callers share one session. The session is kept alive and
     * marked reusable for trigger service calls; if creation fails the error is logged and null is
     * returned, and the next call tries again.
     */
    public synchronized Session getSession() {

        if (session == null) {
            try {
                SessionManager ssnMgr = SessionManager.create();
                session = ssnMgr.createContext(Long.MAX_VALUE, getNSName().getFullName());
                session.setKeepSession();
                session.setTriggerSessionType(Session.TriggerSessionType.Reusable);
                iContext ic = iContext.getDefault();
                session.setIContext(ic);
            } catch (Exception e) {
                JournalLogger.logCritical(9998, 98, e);
            }
        }

        return session;
    }

    /**
     * Does nothing without a manager, and always returns true. With a manager, it subscribes to
     * hot-deployment events for every condition service, the resource monitoring service and the
     * resolver service before registering with the manager; the set removes duplicate names.
     */
    @Override
    public boolean register() {
        if (manager != null) {
            //on trigger registration register for the hot deployment event.
            Set<String> nodeNames = new HashSet<String>();
            ICondition[] conds = getConditions();
            if (conds != null) {
                for (ICondition c : conds) {
                    if (c.getServiceName() != null) {
                        nodeNames.add(c.getServiceName().toString());
                    }
                }
            }
            
            // Add the resource monitoring service to the notification node list.
            NSName resMSvc  = getResourceMonitoringSvcName();
            if(resMSvc != null) {
                nodeNames.add(resMSvc.toString());
            }
            
            // Add the dynamic resolver service to the notification node list.
        	NSName dResSvc  = this.getResolverServiceName(); 	
        	if(dResSvc != null) {
        		nodeNames.add(dResSvc.toString());
        	}
            
            if (nodeNames.size() > 0) {
                HotDeploymentManager.getInstance().registerHotDeploymentListener(nodeNames, this);
                JournalLogger.logDebugPlus(2, 403, 134, getName());
            }
            
            manager.registerTrigger(this);       
        }
        
        return true;
    }
    
	/**
	 * Both unsubscribe methods only delegate to an existing listener and do nothing when it is
	 * null.
	 */
	public void unsubscribe()
	{
		if(_umListener != null)
		{
			_umListener.unsubscribe();
		}
	}

	public void unsubscribeDESTrigger()
	{
		if(_desListener != null)
		{
			_desListener.unsubscribe();
		}
	}


    /**
     * Removes the hot-deployment listener and the manager registration when a manager is set;
     * always returns true.
     */
    public boolean unregister() {
        if (manager != null) {
            //on trigger unregistration unregister from the hot deployment event.
            HotDeploymentManager.getInstance().unRegisterHotDeploymentListener(this);
                JournalLogger.logDebugPlus(2, 404, 134, getName());
            manager.unregisterTrigger(this);
        }
        return true;
    }

    /**
     * The copy is rebuilt through PackageManager from getAsData, so it is a new node and not a
     * field-by-field clone; any exception is swallowed and null is returned.
     */
    public Object deepClone() {
        Trigger newTrigger = null;
        
        try {
            IData data = getAsData();
            newTrigger = (Trigger)PackageManager.createNode((com.wm.app.b2b.server.Package)getPackage(), getNSName(), Values.use(data));
        } catch (Exception e) {
        }
        
        return newTrigger;
    }

    /**
     * Update all fields from Values object
     * @param vals
     */
    public void setValues(Values vals) {
        // Null input leaves the trigger unchanged.
        if (vals != null) {
            setFromData(vals.getIData());
        }
    }

    /**
     * Applies new node data and then brings dependent state in line: enabled flags, batch
     * acknowledgement, ordering mode, the nodeData copy and the hot-deployment subscription.
     */
    public void setFromData(IData data) {

        super.setFromData(data);
        processState.setDeliveryEnabled(getDeliveryEnabled());
        processState.setExecuteEnabled(getExecuteEnabled());

        // set batch ack settings
        if (isBatchTransportAck()) {
            // A new TriggerBatchACK is created only when batch transport acknowledgement is on;
            // otherwise the existing one in the ProcessingState is left as it is.
            processState.setTriggerBatchACK(new TriggerBatchACK(getNSName().getFullName(),
                    getTransportAckSize()));
        }

        // Ordering mode is forced to match concurrency: a concurrent trigger gets mode 0 and a
        // serial one mode 1, whatever the incoming data says.
        if (allowsConcurrent()) {
            if (getOrderingMode() != 0) {
                setOrderingMode(0);
            }
        } else {
            if (getOrderingMode() != 1) {
                setOrderingMode(1);
            }
        }
        
        try {
            // This copy is what the persist methods edit; if cloning fails the error is logged and
            // the previous copy stays in place.
            nodeData = IDataUtil.deepClone(data);
        } catch (IOException ioe) {
            Server.logError(ioe);
        }
        
        // If the manager already holds a trigger under this name, that registered instance is
        // re-subscribed to hot deployments using the service names from this object's new
        // conditions.
        TriggerManager tm = TriggerManager.getDefault();
        if (tm != null) {
            Trigger t = tm.getTrigger(this.getName());
            if (t != null) {
                //deregister and register the hot deployment event consumer.
                Set<String> nodeNames = new HashSet<String>();
                HotDeploymentManager.getInstance().unRegisterHotDeploymentListener(t);
                JournalLogger.logDebugPlus(2, 404, 134, getName());
                ICondition[] conditions = getConditions();
                if (conditions != null) {
                    for (ICondition condition : conditions) {
                        if (condition.getServiceName() != null) {
                            nodeNames.add(condition.getServiceName().toString());
                        }
                    }
                }

                // Add the resource monitoring service to the notification node list.
                NSName resMSvc  = getResourceMonitoringSvcName();
                if(resMSvc != null) {
                    nodeNames.add(resMSvc.toString());
                }
                
                // Add the dynamic resolver service to the notification node list.
            	NSName dResSvc  = this.getResolverServiceName(); 	
            	if(dResSvc != null) {
            		nodeNames.add(dResSvc.toString());
            	}
                
                if (nodeNames.size() > 0) {
                    HotDeploymentManager.getInstance().registerHotDeploymentListener(nodeNames, t);
                    JournalLogger.logDebugPlus(2, 403, 134, getName());
                }
            }
        }
    }

    /**
     * Two triggers are the same if they have the same NSName instance.
     *
     * @param o The Trigger instance to compare with.
     * @return True if both triggers have the same NSName instance or --IF-- this is the same trigger.
     */
    public boolean equals(Object o) {
        // Two triggers are equal only when their NSName references are the same object; equal full
        // names held in different NSName objects do not count.
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Trigger trigger = (Trigger)o;
        if(getNSName() ==  trigger.getNSName()) {
            return true;
        }

        return false;
    }

    /**
     * @return Based on trigger fullName.
     */
    public int hashCode() {
       // Hashes the full name string, so triggers with identical NSName references, which equals
       // requires, get the same hash.
       return getNSName().getFullName().hashCode();
    }
    
    /**
     * A rename or move is applied by unregistering, reapplying the enabled flags so the
     * ProcessingState is in step again, and registering under the new name.
     */
    public boolean nodeChanged(NSName oldName, NSName newName) {
        boolean ret = super.nodeChanged(oldName, newName);

        this.unregister();
        //re-initialize enabled state flags
        this.setExecuteEnabled(getExecuteEnabled());
        this.setDeliveryEnabled(getDeliveryEnabled());
        
        this.register();

        return ret;
    }

    /**
     * Falls back to an empty Locale when the Broker transport factory is missing, has another
     * type, or has no default transport.
     */
    protected Locale getBrokerCollationLocale()
    {
      TransportFactory tf = CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
      if((tf==null) || !(tf instanceof BrokerTransportFactory))
        return new Locale("","");

      BrokerTransportFactory btf = (BrokerTransportFactory)tf;
      BrokerTransport bt = btf.getDefaultTransport();
      if(bt!=null)
        return bt.getBrokerCollationLocale();
      else
        return new Locale("","");
    }

    /*
     * Update persistent state for suspending document retrieval from the messaging provider.
     */
    protected void persistRetrievalSuspended(boolean suspendFlag) throws Exception {

        // nothing to do if the flag is unchanged
        if (suspendFlag == isRetrievalSuspended()) {
            return;
        }

        // Work happens only when the flag actually changes. Edits are made under the nodeData
        // monitor so that the persist methods do not interleave, and the data must contain a
        // "trigger" record or an exception is thrown.
        synchronized (nodeData) {
            IDataCursor dc = nodeData.getCursor();
            if (!dc.first("trigger")) {
                throw new Exception("Internal error. Trigger's nodedata not formatted properly.");
            }

            IData localInfo = (IData) dc.getValue();
            dc.destroy();
            dc = localInfo.getCursor();
            // Stored as the string "true" or "false"; only the saved node description changes
            // here, not the in-memory suspension state.
            IDataUtil.put(dc, "retrievalSuspended", String.valueOf(suspendFlag));
            dc.destroy();

            // Saves the edited copy to the package store while the lock is still held.
            updateNode();
        }

    }

    /*
     * Update persistent state for suspending document processing.
     */
    protected void persistProcessingSuspended(boolean suspendFlag) throws Exception {

        // nothing to do if the flag is unchanged
        if (suspendFlag == isProcessingSuspended()) {
            return;
        }

        synchronized (nodeData) {
            IDataCursor dc = nodeData.getCursor();
            if (!dc.first("trigger")) {
                throw new Exception("Internal error. Trigger's nodedata not formatted properly.");
            }

            IData localInfo = (IData) dc.getValue();
            dc.destroy();
            dc = localInfo.getCursor();
            IDataUtil.put(dc, "processingSuspended", String.valueOf(suspendFlag));
            dc.destroy();

            updateNode();
        }

    }

    /*
     * Update persistent state for run-time properties such as queue capacity and refill levels.
     *
     * No validation check for the input values is performed.
     */
    public void persistRunTimeProperties(String queueCapacity, String queueRefillLevel, String maxExecutionThreads) throws NSException {
        // Each argument is written only when it is non-null and non-empty, so passing null or ""
        // leaves that stored property unchanged.
        synchronized (nodeData) {
            IDataCursor dc = nodeData.getCursor();
            if (!dc.first("trigger")) {
                throw new NSException("Internal error. Trigger's nodedata not formatted properly.");
            }

            IData localInfo = (IData) dc.getValue();
            dc.destroy();
            dc = localInfo.getCursor();

            if (queueCapacity != null && queueCapacity.length() > 0) {
                IDataUtil.put(dc, "docsPrefetchMax", queueCapacity);
            }
            if (queueRefillLevel != null && queueRefillLevel.length() > 0) {
                IDataUtil.put(dc, "docsPrefetchMin", queueRefillLevel);
            }
            if (maxExecutionThreads != null && maxExecutionThreads.length() > 0) {
                IDataUtil.put(dc, "maxConcurrentThreads", maxExecutionThreads);
            }

            dc.destroy();

            updateNode();
        }

    }

    /**
     * Persists the processing mode and the maximum number of execution threads.
     *
     */
    public void persistProcessingMode(String isConcurrent, String maxExecutionThreads) throws NSException {
        synchronized (nodeData) {
            IDataCursor dc = nodeData.getCursor();
            if (!dc.first("trigger")) {
                throw new NSException("Internal error. Trigger's nodedata not formatted properly.");
            }

            IData localInfo = (IData) dc.getValue();
            dc.destroy();
            dc = localInfo.getCursor();

            // update 'concurrent' property of the trigger. 
            if (isConcurrent != null && (isConcurrent.equalsIgnoreCase("true") || isConcurrent.equalsIgnoreCase("false"))) {
                // Only "true" or "false", in any letter case, are saved; other values for
                // concurrent are ignored while maxConcurrentThreads is still written.
                IDataUtil.put(dc, "concurrent", isConcurrent);
            }

            // update 'maxConcurrentThreads' property of the trigger. 
            if (maxExecutionThreads != null && maxExecutionThreads.length() > 0) {
                IDataUtil.put(dc, "maxConcurrentThreads", maxExecutionThreads);
            }

            dc.destroy();

            updateNode();
        }
    }

    /*
     * Helper method to update the trigger node with new content on persistent store.
     */
    private void updateNode() {
        // The package is looked up again by name so that the write goes to the store of the
        // currently loaded package.
        com.wm.app.b2b.server.Package pkg = PackageManager
                .getPackage(getPackage().getName());
        PackageStore pkgStore = pkg.getStore();

        pkgStore.updateDescription(getNSName(), nodeData);
    }
    
    /**
	 * Helper method to check if a message has been
	 * already delivered to a destination based on presence of 'destId' key
	 * in message envelope.
	 * 
	 * @param message
	 * @return
	 */
    private boolean checkIfDelivered(IMessage message) {
        
        // Returns true when the top-level _env record contains a non-null destId; a message
        // without _env, or with a null destId, counts as not delivered.
        boolean isDelivered = false;
        IData data = (IData)message.getData();
        IDataCursor cursor = data.getCursor();
        String key = null;
        IData envData = null;
        
        // Scans the keys in order and stops at the first _env entry.
        while(cursor.next()) {
            key = cursor.getKey();
            if(key.equals("_env")) {
                envData = (IData)cursor.getValue();
                break;
            }
        }
        
        if(envData != null) {
            IDataCursor envCursor = envData.getCursor();
            String envKey = null;
            while(envCursor.next()) {
                envKey = envCursor.getKey();
                if(envKey.equals("destId")) {
                    Object destId = envCursor.getValue();
                    if(destId != null) {
                        isDelivered = true;
                    }
                }
            }
        }
        return isDelivered;
    }

    public String getName() {
        return getNSName().getFullName();
    }

    public boolean isEnabled() {
        return true;
    }

    public String findAliasName()
        throws CommException
    {
        // Returns null when there are no conditions. Every subscribed message type must name a
        // publishable document; otherwise CommException or InvalidDocumentException is thrown.
        ICondition[] conditions = getConditions();
        if ((conditions == null) || (conditions.length == 0)) {
            return null;
        }



        String aliasName = null;
        if (conditions == null) {
            return aliasName;
        }

        // for each condition, find the name of the pub record associated with the
        // subscription entry in the trigger condition
        for (ICondition condition : conditions) {
            List list = condition.getMessageTypes();
            for (Object obj : list) {
                String msgType = (String) obj;
                // find the pub record
                NSName pdt = NSName.create(msgType);
                if (pdt == null) {
                    throw new CommException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "publishable document type");
                }
                // The type must resolve to an NSRecord in the current namespace; an
                // InvalidDocumentException is logged before it is thrown.
                NSNode node = Namespace.current().getNode(pdt);
                if ((node == null) || (!(node instanceof NSRecord))) {
                    String pdtName = (pdt == null? "NULL" : pdt.getFullName());
                    InvalidDocumentException e = new InvalidDocumentException(DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD, "", pdtName);
                    Server.logError(e);
                    throw e;
                }

                // find the broker event type name from the pub record
                EventDescription ed = ((NSRecord)node).getEventDescription();
                if (ed == null) {
                    throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.NOT_PUB_RECORD, "", pdt.toString());
                }

                // find the name of the connection alias for this event type
                String currentAliasName = ed.getConnectionAliasName();
                if ((aliasName == null) || (! aliasName.equals(currentAliasName))) {
                    
                }
                // Each document overwrites aliasName, so the result is the alias of the last
                // message type of the last condition.
                aliasName = currentAliasName;
            }
        }
        // When every document type lacks an alias name, a fixed placeholder string is returned
        // instead of null.
        if (aliasName == null) {
            aliasName = "snull";
        }
        return aliasName;

    }

    /**
     * Maps each subscription entry to its UM channel, filter and document name, with the same
     * lookups and exceptions as findAliasName. Returns null when there are no conditions.
     */
    public List<UMChannelFilterPair> findUMChannelFilterPairs()
        throws CommException
    {
        ICondition[] conditions = getConditions();
        if ((conditions == null) || (conditions.length == 0)) {
            return null;
        }
        List<UMChannelFilterPair> list = new ArrayList<UMChannelFilterPair>();
        if (conditions == null) {
            return list;
        }

        // for each condition, find the name of the pub record associated with the
        // subscription entry in the trigger condition
        for (ICondition condition : conditions) {
            List<MessageTypeFilterPair> l = condition.getSubscriptionEntryFilterPairs();

            for (MessageTypeFilterPair mtfp : l) {

                String msgType = mtfp.getMessageType();
                // find the pub record
                NSName pdt = NSName.create(msgType);
                if (pdt == null) {
                    throw new CommException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "publishable document type");
                }
                NSNode node = Namespace.current().getNode(pdt);
                if ((node == null) || (!(node instanceof NSRecord))) {
                    String pdtName = (pdt == null? "NULL" : pdt.getFullName());
                    InvalidDocumentException e = new InvalidDocumentException(DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD, "", pdtName);
                    Server.logError(e);
                    throw e;
                }
                // find the broker event type name from the pub record
                EventDescription ed = ((NSRecord)node).getEventDescription();
                // The Broker event type name serves as the UM channel name, so a record without
                // one is treated as not publishable.
                if (ed == null || ed.getBrokerEventTypeName() == null) {
                    throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.NOT_PUB_RECORD, "", pdt.toString());
                }

                Name channelName = ed.getBrokerEventTypeName();

                // if we do not find the channel name in UM platform, something went wrong ...
                if ( channelName == null){
                    throw new MessagingSubsystemException (new Exception(
                                "pdt " + node.getNSName().getFullName() +
                                    " is not in sync with UM. Event Type Name = " + ed.getBrokerEventTypeName().toString()));
                }

                //filter can be specified for each mtfp so give equivalent UM mtfp here
                String umFilter = mtfp.getUMFilter();
                // The UM form of the filter is taken from each pair, so two entries on the same
                // channel with different filters give separate pairs.
                UMChannelFilterPair entry = new UMChannelFilterPair(channelName.toString(), umFilter, pdt.getFullName().toString());

                // Entries are added only if the list does not already hold an equal one, as judged
                // by UMChannelFilterPair.equals.
                if(!list.contains(entry)) {
                    list.add(entry);
                }
            }
        }

        return list;

    }

    /**
     * Returns the channel names of all subscription entries, with the same lookups and exceptions
     * as findUMChannelFilterPairs; returns null both when there are no conditions and when no
     * channel was found.
     */
    public String[] findUMChannels()
        throws CommException     
    {
        ICondition[] conditions = getConditions();
        if ((conditions == null) || (conditions.length == 0)) {
            return null;
        }
        ArrayList<String> channelArray = new ArrayList<String>();
        String[] channels = null;
        if (conditions == null) {
            return channels;
        }
        // for each condition, find the name of the pub record associated with the
        // subscription entry in the trigger condition
        for (ICondition condition : conditions) {
            List<String> list = condition.getSubscriptionEntries();
            for (String msgType : list) {
                // find the pub record
                NSName pdt = NSName.create(msgType);
                if (pdt == null) {
                   throw new CommException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "publishable document type");
                }
                NSNode node = Namespace.current().getNode(pdt);
                if ((node == null) || (!(node instanceof NSRecord))) {
                     String pdtName = (pdt == null? "NULL" : pdt.getFullName());
                     InvalidDocumentException e = new InvalidDocumentException(DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD, "", pdtName);
                     Server.logError(e);
                     throw e;
                }

                // find the broker event type name from the pub record
                EventDescription ed = ((NSRecord)node).getEventDescription();
                if (ed == null || ed.getBrokerEventTypeName() == null) {
                    throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.NOT_PUB_RECORD, "", pdt.toString());
                }

                Name channelName = ed.getBrokerEventTypeName();

                // if we do not find the channel name in UM platform, something went wrong ...
                if ( channelName == null){
                       throw new MessagingSubsystemException (new Exception(
                                "pdt " + node.getNSName().getFullName() +
                                    " is not in sync with UM. Event Type Name = " + ed.getBrokerEventTypeName().toString()));
                }

                String edName = ed.getBrokerEventTypeName().toString();
 
                // No duplicate check here, so a channel subscribed by two conditions appears twice
                // in the array.
                channelArray.add(edName);
            }
        }
        
        if(!channelArray.isEmpty()) {
            channels = channelArray.toArray(new String[channelArray.size()]);
        }

        return channels;
    }

    // UM related stuff

    private UMListener _umListener = null;
    /**
     * Each listener reference is assigned by its start method just before the thread pool runs it,
     * and stays assigned after a stop; the isXxxConsumerStarted methods ask the listener whether
     * it is still running.
     */
    private DESListener _desListener = null;

    /**
     * Last failure recorded for this trigger together with its ErrorType; the start methods set it
     * on failure and clear it through resetError on success.
     */
    private Throwable _lastError = null;
    public Throwable getLastError() {
        return _lastError;
    }
    public void resetError() {
        _lastError = null;
        _errorType = null;
    }
    /**
     * Both values are set in one call so the error and its type always describe the same failure.
     */
    public void setLastError(Throwable lastError, ErrorType errorType) {
        _lastError = lastError;
        _errorType = errorType;
    }
    public ErrorType getErrorType() {
        return _errorType;
    }
    public TriggerStatTracker getTriggerStats() {
        return _triggerStats;
    }
    public void setErrorType(ErrorType errorType) {
        _errorType = errorType;
    }
    /**
     * True only when a UM listener exists and reports that it is running.
     */
    public boolean isUMConsumerStarted() {
        if ((_umListener !=null) &&
            (_umListener.isRunning())) {
            return true;
        }
        return false;
    }

    public boolean isDESConsumerStarted() {
         if ((_desListener != null) &&
             (_desListener.isRunning())) {
             return true;
         }
         return false;
     }

    /**
     * Both prepare methods only delegate to an existing listener, and do nothing otherwise.
     */
    public void prepareToStopUMTrigger() {
        if (_umListener != null) {
            _umListener.prepareToStop();
        }
    }

    public void prepareToStopDESTrigger() {
        if (_desListener != null) {
            _desListener.prepareToStop();
        }
    }



    /**
     * Passes 1000 to the listener's stop when forced and 3000 otherwise; without a listener only
     * the debug line is written.
     */
    public void stopUMTrigger(boolean force){
        JournalLogger.logDebugPlus(2, 998, 153,"[WM.UM.TRIGGER.01] Stopping UM trigger: force=" + force + ", hasListener=" + (_umListener!=null) + ", name=" + getName());
        if (_umListener != null) {
            // force an immediate stop
            if(force) {
                _umListener.stop(1000);
            // delay the stop to allow in-progress messages to complete
            } else {
                _umListener.stop(3000);
            }
        }
    }

    public void stopDESTrigger(boolean force) {
        stopDESTrigger(force, false);
    }
    
    /**
     * Same timing as stopUMTrigger; deleteSubscription is passed through to the DES listener.
     */
    public void stopDESTrigger(boolean force, boolean deleteSubscription){
        JournalLogger.logDebugPlus(2, 998, 153,"[WM.DES.TRIGGER.01] Stopping DES trigger: force=" + force + ", hasListener=" + (_desListener!=null) + ", name=" + getName());

        if (_desListener != null) {
            // force an immediate stop
            if(force) {
                _desListener.stop(1000, deleteSubscription);
            // delay the stop to allow in-progress messages to complete
            } else {
                _desListener.stop(3000, deleteSubscription);
            }
        }
    }

    /**
     * Does nothing unless the alias is both connected and enabled. Otherwise it refuses to start
     * while a previous listener is neither stopped nor stopping, then creates a listener and hands
     * it to the thread pool.
     */
    void startUMTrigger(UMConnectionAlias alias, ControlledTriggerSvcThreadPool threadPool) 
            throws Exception
    {
        JournalLogger.logDebugPlus(2,
                                   998,
                                   153,
                                   "[WMM.UM.TRIGGER.01] Starting UM trigger: isConnected=" + alias.isConnected() + ", isEnabled=" + alias.isEnabled() + ", hasListener=" + (_umListener!=null) + ", name=" + getName());

        if((alias.isConnected()) && (alias.isEnabled())) {

            if ((_umListener != null) && (! _umListener.isStoppedOrStopping())) {
                MessagingSubsystemException mse = new MessagingSubsystemException(MessagingBundle.TRIGGER_ALREADY_RUNNING, getName());
                throw mse;
            }

            try {
                // On success the recorded error is cleared; any Exception is recorded as RUNTIME
                // and rethrown as it is.
                _umListener = new UMListener(alias, this, threadPool);
                threadPool.runTarget(_umListener);
                resetError();
                JournalLogger.logInfo(66, 153, getName());
            }
            catch(Exception ex) {
                setLastError(ex, ErrorType.RUNTIME);
                throw ex;
            }
            catch(Throwable t) {
                // Errors that are not Exceptions are recorded, logged and rethrown wrapped in an
                // Exception carrying the trigger context.
                setLastError(t, ErrorType.RUNTIME);
                t.printStackTrace();
                Server.logError(t);
                throw new Exception("Trigger.startTrigger: " + t);
            }
        }
    }

    /**
     * Same flow as startUMTrigger, with one extra rule: a DES trigger must be concurrent, and a
     * serial one fails with a recorded RUNTIME error before any listener is created.
     */
    void startDESTrigger(DESConnectionAlias alias, ControlledTriggerSvcThreadPool threadPool) 
            throws Exception
    {
    
        JournalLogger.logDebugPlus(2,
                                   998,
                                   153,
                                   "[WMM.DES.TRIGGER.01] Starting DES trigger: isConnected=" + alias.isConnected() + ", isEnabled=" + alias.isEnabled() + ", hasListener=" + (_desListener!=null) + ", name=" + getName());

        if((alias.isConnected()) && (alias.isEnabled())) {
            if (!isConcurrent) {
                MessagingSubsystemException me = new MessagingSubsystemException(MessagingBundle.INVALID_TRIGGER_GENERIC_ERROR,
                                                                                 new String[]{getName(), "DES triggers do not support serial processing mode in this release."});
                setLastError(me, ErrorType.RUNTIME);
                throw me;
            }

            if ((_desListener != null) && (!_desListener.isStoppedOrStopping())) {
                throw new MessagingSubsystemException(MessagingBundle.TRIGGER_ALREADY_RUNNING, getName());
              }
            try {
                _desListener = new DESListener(alias, this, threadPool);
                threadPool.runTarget(_desListener);
                 resetError();
                 JournalLogger.logInfo(66, 153, getName());
               } catch(Exception ex) {
                setLastError(ex, ErrorType.RUNTIME);
                throw ex;
             } catch(Throwable t) {
                setLastError(t, ErrorType.RUNTIME);
                t.printStackTrace();
                Server.logError(t);
                throw new Exception("Trigger.startDESTrigger: " + t);
            }
        }
    }

    /*
     * Is the UM consumer interface suspended for stopped/suspended?
     */
    boolean isUMTriggerRetrievalSuspended() {
        // Assumes a UM listener was created by startUMTrigger; the DES and processing variants
        // below make the same assumption about their listeners.
        return _umListener.isRetrievalSuspended();
    }

    /*
     * Is the DES consumer interface suspended for stopped/suspended?
     */
    boolean isDESTriggerRetrievalSuspended() {
        return _desListener.isRetrievalSuspended();
    }

    /*
     * Suspend the consumer interface to the messaging provider.
     */
    void suspendUMTriggerRetrieval() throws MessagingSubsystemException {
        // The suspend and resume methods delegate to an existing listener and do nothing when it
        // is null.
        if (_umListener != null) {
            _umListener.suspendRetrieval();
        }
    }

    void suspendDESTriggerRetrieval() throws MessagingSubsystemException {
        if (_desListener != null) {
            _desListener.suspendRetrieval();
        }
    }

    void resumeUMTriggerRetrieval() throws MessagingSubsystemException {
        if (_umListener != null) {
            _umListener.resumeRetrieval();
        }
    }

    void resumeDESTriggerRetrieval() throws MessagingSubsystemException {
        if (_desListener != null) {
            _desListener.resumeRetrieval();
        }
    }

    /*
     * Is the UM consumer interface processing document for stopped/suspended for processing?
     */
    boolean isUMTriggerProcessingSuspended() {
        return _umListener.isProcessingSuspended();
    }

    /*
     * Is the DES consumer interface processing document for stopped/suspended for processing?
     */
  boolean isDESTriggerProcessingSuspended() {
        return _desListener.isProcessingSuspended();
    }

  /*
   * Suspend processing an already-received message.
   */
    void suspendUMTriggerProcessing() {
        if (_umListener != null)  {
            _umListener.suspendProcessing();
        }
    }

  /*
   * Suspend processing an already-received message.
   */
   void suspendDESTriggerProcessing() {
       if (_desListener != null)  {
           _desListener.suspendProcessing();
       }
   }

  /*
   * Resume processing an existing queue of received messages.
   */
    void resumeUMTriggerProcessing() {
        if (_umListener != null)
            _umListener.resumeProcessing();
    }

  /*
   * Resume processing an existing queue of received messages.
   */
  void resumeDESTriggerProcessing() {
      if (_desListener != null)
          _desListener.resumeProcessing();
  }

    /**
     * The active and queue-size getters report 0 when there is no listener.
     */
    int getUMTriggerActive(){
        int active = 0;
        if (_umListener != null){
            active = _umListener.getActive();
        }
        return active;
   }


    int getDESTriggerActive(){
        int active = 0;
        if (_desListener != null){
            active = _desListener.getActive();
        }
        return active;
    }


    /**
     * Chooses the listener matching the alias type; Broker and local triggers, and triggers
     * without an alias, report "NA".
     */
    String getMessagingTriggerSate(){
        if (isUMTrigger()) {
          return getUMTriggerState();
        } else if (isDESTrigger()) {
            return getDESTriggerState();
        } else {
            return "NA";
        }
    }
    
    /**
     * "NA" also covers a UM trigger whose listener has not been created yet.
     */
    String getUMTriggerState(){
         String state = "NA";
         if (_umListener != null){
             state = _umListener.getState();
         }
         return state;
    }
    

    String getDESTriggerState(){
        String state = "NA";
        if (_desListener != null){
            state = _desListener.getState();
        }
        return state;
    }

    int getUMTriggerQueueSize()
    {
        int size = 0;
        if (_umListener != null)
        {
            size = _umListener.getQueueSize();
        }
        return size;
    }

    int getDESTriggerQueueSize()
    {
        int size = 0;
        if (_desListener != null)
        {
            size = _desListener.getQueueSize();
        }
        return size;
    }

    /**
     * True when any condition subscribes to exactly this document name; a null name or no
     * conditions gives false.
     */
    public boolean hasDependency(String publishableRecordName) {
        ICondition[] c = this.getConditions();
        if(c != null && publishableRecordName != null) {
           for(ICondition condition : c) {
                List<String> list = condition.getSubscriptionEntries();
                if(list.contains(publishableRecordName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the UM listener supports throttling; calls on DES or Broker triggers have no effect.
     */
    public void setThrottledQueueCapacity(int percentage) {
        if(_umListener != null) {
            _umListener.setThrottledQueueCapacity(percentage);
        }
    }
    
    /**
     * Retrieves the additional principal names for this trigger
     * for logins to the UM dispatchers, using the trigger's UM alias.
     * 
     * @return String[] containing, in order,
     * [default host ID, trigger ID, trigger host ID, default client ID],
     * or an empty array if the trigger has no UM alias
     */
    public String[] getAdditionalPrincipals() {
        // Only a UM alias produces principals; any other alias type, or none, gives an empty
        // array.
        if (_alias != null && _alias instanceof UMConnectionAlias) {
            return getAdditionalPrincipals((UMConnectionAlias)_alias);
        }
        return new String[0];
    }
    
    /**
     * Retrieves the additional principal names for this trigger
     * for logins to the UM dispatchers.
     *
     * @return String[] containing, in order,
     * [default host ID, trigger ID, trigger host ID, default client ID],
     * or an empty array if alias is null
     */
    public String[] getAdditionalPrincipals(UMConnectionAlias alias) {
        if(alias == null){
            return new String[0];
        }
        
        String triggerID        = createPrincipleTriggerString(alias);
        String triggerHostID    = createPrincipleTriggerHostString();
        
        String defaultID = alias.getDefaultClientID();
        String defaultHostID = alias.getDefaultHostID();
      
        // The order is fixed as default host id, trigger id, trigger host id, default client id,
        // and callers depend on it.
        return new String[] {defaultHostID, triggerID, triggerHostID, defaultID};
        
    }
    
    /**
     * Creates a String of the form alias prefix_<Trigger Name> if a prefix
     * exists or otherwise simply <Trigger name>. The trigger name is
     * encoded, see encodedName(String).
     *
     * @return
     */
    public String createPrincipleTriggerString() {
        if (_alias != null && _alias instanceof UMConnectionAlias) {
            return createPrincipleTriggerString((UMConnectionAlias)_alias);
        }
        return null;
    }

    /**
     * With prefix "p" and trigger "f:t" this gives "p_f_t"; an empty or null prefix leaves only
     * the encoded trigger name.
     */
    private String createPrincipleTriggerString(UMConnectionAlias alias) {
        String nameStr = (alias.getPrefix() != null && alias.getPrefix().length()>=1) ? alias.getPrefix()+"_"+getName() : getName();
        return encodedName(nameStr);
    }

    /**
     * Creates a String of the form <Host ID>_<Trigger Name>. The
     * trigger name is encoded, see encodedName(String).
     *
     * @return
     */
    private String createPrincipleTriggerHostString() {
        // Uses the configured host id as prefix in the same way, so host "h" and trigger "f:t"
        // give "h_f_t".
        String hostID = Configurator.getHostId();
        String nameStr = (hostID != null && hostID.length()>=1) ? hostID+"_"+getName() : getName();
        return encodedName(nameStr);
    }

    /**
     * encodeName replaces disallowed characters in principal names for
     * trigger usage.
     *
     * @param nameStr
     * @return the original string, but with a '_' in place of any illegal
     * characters (':', '.')
     */
    private String encodedName(String nameStr) {
        // The first pass counts the ':' and '.' characters; each one is replaced by '_' at the
        // same position, so "f.a:t" becomes "f_a_t".
        char[] dArray,sArray = nameStr.toCharArray();

        int count = 0;
        for (int i =0; i < sArray.length; i++) {
            if (sArray[i] == ':' || sArray[i] == '.') {
                count++;
            }
        }

        dArray = new char[sArray.length+count];
        int index = 0;
        for (int j = 0; j < sArray.length; j++) {
            if (sArray[j] == ':' || sArray[j] == '.') {
                dArray[j+index] = '_';
            } else {
                dArray[j+index] = sArray[j];
            }
        }
        return new String(dArray).trim();
    }

    /*
     * Set while document retrieval is suspended for a hot deployment.
     */
    private boolean suspendOnHotDeploy = false;
    
    /*
     * (non-Javadoc)
     * @see com.wm.app.b2b.server.invoke.HotDeploymentLifecycleHandler#hotDeploymentStarted()
     */
    public void hotDeploymentStarted() {
        // Retrieval is suspended only if the user has not already suspended it, and the method
        // waits until the volatile queue count reaches 0. suspendOnHotDeploy is set before
        // retrieval is suspended, so hotDeploymentEnded resumes it even if a later step fails.
        // Failures are only logged.
        try {
           TriggerFacade facade = new TriggerFacade(getName());

           // Only trigger suspension when the user has not suspended the trigger yet.
           if (!facade.isRetrievalSuspendedTemp()) {
               // The flag is set before suspending, so the end and cancel handlers resume
               // retrieval even if a later step here throws.
               suspendOnHotDeploy = true;
               facade.setRetrievalSuspended(true, true);
               checkEvents(facade, "true");// trigger Broker event handling
               notifyTriggerResourceMonitor(getName(), "true", "false");

               JournalLogger.logDebugPlus(2, 400, 134, getName());

               // wait until the volatile queue has drained
               while( facade.getTriggerRunTimeStatus().getVolatileQueueCount() > 0) {
                   Thread.sleep(100);
               }
           }
            
        } catch (Exception e) {
            JournalLogger.logDebugPlus(2, 405, 134,
                   "Start::" + e.getMessage(), getName());
        }
    }

    /*
     * (non-Javadoc)
     * @see com.wm.app.b2b.server.invoke.HotDeploymentLifecycleHandler#hotDeploymentEnded()
     */
    public void hotDeploymentEnded() {
        // Returns at once when hotDeploymentStarted did not suspend the trigger, so a suspension
        // set by the user stays in place.
        if (!suspendOnHotDeploy) {
            return;
        }
        try {
            TriggerFacade facade = new TriggerFacade(getName());
            // Retrieval is resumed only when hotDeploymentStarted suspended it.
            facade.setRetrievalSuspended(false, true);
            checkEvents(facade, "false");
            notifyTriggerResourceMonitor(getName(), "false", "false");
            JournalLogger.logDebugPlus(2, 401, 134, getName());
            // The flag is cleared only after every step has succeeded; if a step throws, it stays
            // set and a later end or cancel call tries the resume again.
            suspendOnHotDeploy = false;
            
        } catch (Exception e) {
            JournalLogger.logDebugPlus(2, 405, 134,
                   "End::" + e.getMessage(), getName());
        }   
    }

    /*
     * (non-Javadoc)
     * @see com.wm.app.b2b.server.invoke.HotDeploymentLifecycleHandler#hotDeploymentCancelled()
     */
    public void hotDeploymentCancelled() {
        // Same as hotDeploymentEnded; the two differ only in the log message id.
        if (!suspendOnHotDeploy) {
            return;
        }
        try {        
            TriggerFacade facade = new TriggerFacade(getName());
            facade.setRetrievalSuspended(false, true);
            checkEvents(facade, "false");
            notifyTriggerResourceMonitor(getName(), "false", "false");
            JournalLogger.logDebugPlus(2, 402, 134, getName());
            suspendOnHotDeploy = false;
            
        } catch (Exception e) {
            JournalLogger.logDebugPlus(2, 405, 134,
                   "Cancel::" + e.getMessage(), getName());
        }   
    }
    
    
    /**
     * Only Broker and local triggers are affected. Suspending cancels any blocking event retrieval
     * on the Broker client and marks the transport as suspended, and resuming just clears that
     * mark.
     */
    private void checkEvents(TriggerFacade facade, String retrievalSuspend) {
        if (facade.isBrokerLocalTrigger()) {
                
                BrokerTransportFactory btf = 
                    (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
                
                // Uniquely resolve the brokerClientId for the Trigger instance.
                NSName triggerNSName = NSName.create(facade.getTriggerName());
                // The Broker client id is resolved from the trigger name so that the transport
                // belonging to this trigger is changed and no other.
                String brokerClientId = btf.resolveTriggerName(triggerNSName);

                BrokerTransport brokerTransport = (BrokerTransport) btf.getTransport(brokerClientId);
                
                BrokerClient bClient = brokerTransport.getBrokerClient();
                if ("true".equals(retrievalSuspend)) {
                    // The cancel and the flag update are done under the client's monitor; a
                    // BrokerException from the cancel is ignored, and the flag is still set.
                    synchronized (bClient) {
                            try {
                                bClient.cancelGetEvents();
                            } catch (BrokerException be) {
                            }
                            brokerTransport.setGet_events_suspended(true);
                    }
                } else {
                    brokerTransport.setGet_events_suspended(false);
                }                
            }
    }
    
    /**
     * Notify TriggerResourceMonitor regarding retrievalStatus
     * and proccessing status to determine if this trigger must be removed from
     * the TRM so we dont generate alerts when the trigger 
     * state is temporarily changed due to hot deploy
     */
    private void notifyTriggerResourceMonitor(String triggerName, String retrievalSuspend, String processingSuspend) {
        
    	//If TRM has not been started then no point removing from TRM
        if (!TriggerResourceMonitor.isInitialized()) return;
        
        // Returns early when the monitor has not been initialized or watches no triggers.
        TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
       
        //if TRM not monitoring any triggers, no point removing this trigger from TRM
        if (trm.size() < 1) return;
        
        //If no more suspend events left for trigger, remove from TRM
        if ("false".equals(retrievalSuspend) && "false".equals(processingSuspend)) {
            // When neither retrieval nor processing is reported suspended, the trigger is removed
            // from the monitor.
            trm.removeTrigger(triggerName);  
        } else {
            //depending on if a resume event just happened, determine if this trigger should be removed from TRM
            if ("false".equals(retrievalSuspend) || "false".equals(processingSuspend)) {
                // if retrieval ok or processing ok
                try {
                    // After only one of the two flags is reported as resumed, the trigger is
                    // removed only if neither retrieval nor processing is still temporarily
                    // suspended; failures are logged.
                    TriggerFacade facade = new TriggerFacade(triggerName);
                     // If processing isnt temporarily suspended
                     // AND retrieval isnt temporarily suspended
                    if (!facade.isProcessingSuspendedTemp()&& !facade.isRetrievalSuspendedTemp()) {
                    trm.removeTrigger(triggerName);
                   }
                 } catch (Exception ex) {
                     JournalLogger.logError(9998, 98, ex);
                 }
            }
        }
    }
    
}
