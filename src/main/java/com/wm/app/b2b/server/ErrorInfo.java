/*
 * Stores the fields of one formatted service error in a fixed-layout FixedData record.
 * ErrorInfo_schema lists fourteen keys, each paired with an int ID field, and each getter or
 * setter reads or writes the slot for its ID. ErrorManager builds these records, and
 * getNestedErrorInfo links one record to the record of a wrapped cause, forming a chain.
 */
package com.wm.app.b2b.server;

import com.wm.data.FixedData;
import com.wm.data.IData;

public class ErrorInfo extends FixedData {

    /**
     * These IDs are assigned by nextID() in declaration order when an instance is built, after the
     * superclass constructor has received the schema. The order here follows the key order in
     * ErrorInfo_schema, so keep the two orders in step when adding or moving a field.
     */
    int ERROR_MSG = nextID();

    int ERROR_TYPE = nextID();

    int ERROR_DUMP = nextID();

    int SERVICE = nextID();

    int USER = nextID();

    int TIME = nextID();

    int CALLSTACK = nextID();

    int PIPELINE = nextID();

    int LOCAL_ERROR = nextID();

    int TID = nextID();

    int SSNID = nextID();

    int ERRORINFO = nextID();

    int DETAILS = nextID();

    int MSGID = nextID();

    public static com.wm.app.b2b.server.ErrorInfo create() {
        return new com.wm.app.b2b.server.ErrorInfo();
    }

    /**
     * A new array is built on every call, so a caller that changes it affects no other instance.
     */
    public static Object[][] ErrorInfo_schema() {
        return (new Object[][]{{"error", null}, {"errorType", null},
                {"errorDump", null}, {"service", null}, {"user", null},
                {"time", null}, {"callStack", null}, {"pipeline", null},
                {"localizedError", null}, {"threadID", null}, {"ssnid", null},
                {"nestedErrorInfo", null}, {"errorDetails", null},
                {"errorMsgID", null}});
    }

    public ErrorInfo() {
        super(ErrorInfo_schema());
    }

    /**
     * For subclasses, the base keys go first in the merge call, ahead of the subclass's own
     * sc_schema entries.
     */
    protected ErrorInfo(Object[][] sc_schema) {
        super(merge(ErrorInfo_schema(), sc_schema));
    }

    public String getErrorMsg() {
        return (String) get(ERROR_MSG);
    }

    public String getErrorType() {
        return (String) get(ERROR_TYPE);
    }

    public String getErrorDump() {
        return (String) get(ERROR_DUMP);
    }

    public String getService() {
        return (String) get(SERVICE);
    }

    public String getUser() {
        return (String) get(USER);
    }

    public String getTime() {
        return (String) get(TIME);
    }

    public IData[] getCallStack() {
        return (IData[]) get(CALLSTACK);
    }

    public IData getPipeline() {
        return (IData) get(PIPELINE);
    }

    public String getLocalizedMsg() {
        return (String) get(LOCAL_ERROR);
    }

    public String getTID() {
        return (String) get(TID);
    }

    public String getSSNID() {
        return (String) get(SSNID);
    }

    /**
     * The cast throws ClassCastException if a value of another type was stored in this slot.
     */
    public com.wm.app.b2b.server.ErrorInfo getNestedErrorInfo() {
        return (com.wm.app.b2b.server.ErrorInfo) get(ERRORINFO);
    }

    public IData getErrorDetails() {
        return (IData) get(DETAILS);
    }

    public String getErrorMsgID() {
        return (String) get(MSGID);
    }

    public void setErrorMsg(String s) {
        set(ERROR_MSG, s);
    }

    public void setErrorType(String s) {
        set(ERROR_TYPE, s);
    }

    public void setErrorDump(String s) {
        set(ERROR_DUMP, s);
    }

    public void setService(String s) {
        set(SERVICE, s);
    }

    public void setUser(String s) {
        set(USER, s);
    }

    public void setTime(String s) {
        set(TIME, s);
    }

    public void setCallStack(IData[] s) {
        set(CALLSTACK, s);
    }

    public void setPipeline(IData p) {
        set(PIPELINE, p);
    }

    public void setLocalizedMsg(String s) {
        set(LOCAL_ERROR, s);
    }

    public void setTID(String s) {
        set(TID, s);
    }

    public void setSSNID(String s) {
        set(SSNID, s);
    }

    public void setNestedErrorInfo(com.wm.app.b2b.server.ErrorInfo e) {
        set(ERRORINFO, e);
    }

    public void setErrorDetails(IData p) {
        set(DETAILS, p);
    }

    public void setErrorMsgID(String s) {
        set(MSGID, s);
    }
}
