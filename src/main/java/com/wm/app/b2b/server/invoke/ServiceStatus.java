package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.data.IData;
import com.wm.lang.flow.FlowState;

/**
 * During service invocation in the chain of invoke processors one could
 * use ServiceStatus to communicate some stateful information or objects.
 * Currently this can be used to get an exception, start time etc.
 *
 */
public class ServiceStatus {

    /**
     * Only STATUS_SUCCESS and STATUS_FAIL are named; a fresh or cleaned status holds 0, which is
     * neither.
     */
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAIL = -1;
    int _status;
    Exception _exception;
    long _startTime;
    FlowState _savedFlowState;    // save FlowState object from pipeline
    /**
     * When set, the access check is made against the initial caller carried over by the transport,
     * not only the current user.
     */
    boolean _needAccessCheck; // default is "false". In case of trasnport webmethods.invoke, the initial caller is always
    // transferred, we need to perform the access check against the initial caller confronted with the previous information.
    AuditRuntimeInfo _auditRuntimeInfo = new AuditRuntimeInfo();
    /*
     * Used to determine if the ServiceStatus is for a top level service 
     * or service invoked during the course of another service.  Sometimes
     * this additional data helps us make better decisions.
     */
    boolean _topLevelService;

    /*
     * Used by SOAPInvoke to determine if the SOAPInvoke top level service
     * was called as an intermediary such as in the jms-soap transport or a
     * soap trigger. Sometimes this additional data helps us make better decisions
     */
    boolean _topLevelSoapService;

    /*
     * Used by SOAPInvoke to store the return value of a service inside a single
     * SOAP service invocation via SOAPInvoke.
     */
    IData _returnValue;

    /*
     * ServiceHandlers may call services back into the server through an internal 
     * interface and performance would be better if these calls were allowed to 
     * go directly to the service invocation chain rather than go through the
     * entire ns.service(...) invocation.
     */
    boolean _inReinvoke;


    /**
     * All fields start at their Java defaults: status 0, no exception, start time 0, every flag
     * false.
     */
    ServiceStatus() {
    }

    /**
     * A null exception leaves the status at 0, because setException ignores null.
     */
    ServiceStatus(Exception exception) {
        this();
        setException(exception);
    }


    /**
     * Returns the status of the service.
     * suocess or fail etc.
     *
     * @return STATUS_FAIL if fail
     * @see #STATUS_FAIL
     * @see #STATUS_SUCCESS
     */
    public int getStatus() {
        return _status;
    }

    /**
     * Sets the status of the service.
     *
     * @param status -
     * @see #STATUS_FAIL
     * @see #STATUS_SUCCESS
     */
    public void setStatus(int status) {
        _status = status;
    }


    /**
     * Get the exception thrown in the execution of the most recent
     * processor in the chain if any. If successful it is null.
     *
     * @return - Exception.
     */
    public Exception getException() {
        return _exception;
    }

    /**
     * Remember the exception in the executuion of the most recent
     * processor in the chain.
     *
     * @param exception -
     */
    public void setException(Exception exception) {
        // Null is ignored, so a recorded failure can only be cleared through cleanExceptionState,
        // never by passing null here.
        if (null != exception) {
            // Recording any exception also forces the status to STATUS_FAIL, so the two stay
            // consistent.
            _status = STATUS_FAIL;
            _exception = exception;
        }
    }

    /**
     * Reset the status and exception.
     *
     */
    public void cleanExceptionState() {
        // Returns to the neutral status 0 rather than STATUS_SUCCESS.
        _status = 0;
        _exception = null;
    }


    /**
     * Return the start time of the service invocation in milliseconds.
     *
     * @return - the service start time
     * @see System#currentTimeMillis()
     */
    public long getStartTime() {
        return _startTime;
    }


    /**
     * Remember the start time of the service invocation.
     *
     * @param startTime the start time of the service invocation.
     */
    public void setStartTime(long startTime) {
        _startTime = startTime;
    }


    /**
     * Return if the service needs to check access to the service.
     *
     * @return if the service needs to check access to the service.
     */
    public boolean getNeedAccessCheck() {
        return _needAccessCheck;
    }

    /**
     * Remember if the service needs to check access to the service.
     */
    public void setNeedAccessCheck(boolean needAccessCheck) {
        _needAccessCheck = needAccessCheck;
    }

    /**
     * Return the FlowState object saved in the pipeline.
     *
     * @return - FlowState object
     * @see FlowState
     */
    public FlowState getSavedFlowState() {
        return _savedFlowState;
    }

    /**
     * Save the FlowState object in the pipeline
     *
     * @param savedFlowState
     * @see FlowState
     */
    public void setSavedFlowState(FlowState savedFlowState) {
        _savedFlowState = savedFlowState;
    }

    /**
     * Get auditable information held in the state.
     *
     * @return the auditable information
     */
    public AuditRuntimeInfo getAuditRuntimeInfo() {
        return _auditRuntimeInfo;
    }

    /**
     * Set auditable information in the state.
     *
     * @param auditInfo
     */
    public void setAuditRuntimeInfo(AuditRuntimeInfo auditInfo) {
        // Copies the values into the instance this object owns rather than replacing the
        // reference, so any reference to that instance obtained earlier sees the new values.
        _auditRuntimeInfo.SetFromAuditRuntimeInfo(auditInfo);
    }

    public boolean isTopService() {
        return _topLevelService;
    }

    /**
     * Set for a service called directly rather than from inside another service;
     * StatisticsProcessor counts service threads only when this is true.
     */
    public void setTopService(boolean b) {
        _topLevelService = b;
    }

    public boolean isTopSoapService() {
        return _topLevelSoapService;
    }

    public void setTopSoapService(boolean b) {
        _topLevelSoapService = b;
    }


    public IData getReturnValue() {
        return _returnValue;
    }


    public void setReturnValue(IData d) {
        _returnValue = d;
    }

    public boolean isInReinvoke() {
        return _inReinvoke;
    }

    /**
     * Marks a call that came back into the server from a service handler and goes straight to the
     * invocation chain.
     */
    public void setInReinvoke(boolean b) {
        _inReinvoke = b;
    }

}
