/*
 * Holds the delivery state of one stored message as keyed entries in a MemData map. The entries
 * are ID, SEQ, STATUS, DELIVERY and the PERSIST_TIME, ACK_TIME and DELIVERY_TIME timestamps, plus
 * optional MESSAGE, EXCEPTION and ERRORINFO objects. Status codes are 1 ACTIVE, 2 PENDING_ACK, 3
 * REJECTED, 4 ACKNOWLEDGED and 5 PURGED. setStatus checks each requested code against the current
 * one before storing it. Every accessor opens a fresh cursor, finds its key, reads or writes the
 * entry and destroys the cursor, and the numeric getters return -1 when the key is missing.
 */
package com.wm.app.store.impl;

import com.wm.app.store.IMessageState;
import com.wm.app.store.TSException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.data.MemData;
import com.wm.util.data.Objects;

public class TSMessageState extends MemData implements IMessageState {
    /**
     * Message key for every rejected status change; the two-element parms array carries the
     * current and requested state names.
     */
    private static final String EXCP001 = "BAT.0000.0025";

    public TSMessageState() { }

    /**
     * Starts the state as ACTIVE with zero deliveries and the current time as persist time. The
     * ack and delivery times are written as 0L so they are stored as Long, which the Long cast in
     * getLong requires.
     */
    public TSMessageState(String id, long seq) {
	IDataCursor c;

	c = getCursor();
	c.insertAfter("ID", id);
	c.insertAfter("SEQ", seq);
	c.insertAfter("STATUS", 1);
	c.insertAfter("DELIVERY", 0);
	c.insertAfter("PERSIST_TIME", System.currentTimeMillis());
	c.insertAfter("ACK_TIME", 0L);
	c.insertAfter("DELIVERY_TIME", 0L);
	c.destroy();
    }

    public static IData create() {
	return new TSMessageState();
    }

    public MemData newInstance() {
	return new TSMessageState();
    }

    public boolean equals(Object o) {
	if((o instanceof IData) == false)
	    return false;

	return Objects.dataCompare(this, (IData) o);
    }

    /**
     * Throws TSException unless the change from the current code to s is allowed. From ACTIVE only
     * PENDING_ACK or PURGED pass; from PENDING_ACK any value passes; from ACKNOWLEDGED, PURGED
     * passes, and REJECTED passes only when transacted is true. Example: current 4, s = 3,
     * transacted false throws with parms {ACKNOWLEDGED, REJECTED}.
     */
    void setStatus(int s, boolean transacted) throws TSException {

        // Set state to requested state if valid

	switch(getStatus()) {
	    case 1:	// if last state was ACTIVE
		if((s == 2) || (s == 5))
		{
		    // valid transition
		} else {
		    String[] parms = new String[] { "ACTIVE", getStatusDesc(s) };
		    throw new TSException(EXCP001, parms,
			    "illegal state change request from {2} to {3}");
		}
		break;
	    case 2:	// if last state was PENDING_ACK
		// No check here: whatever code is requested gets stored.
		break;
	    case 3:		// if last state was REJECTED
		// Only PURGED is accepted. Control then reaches the ACKNOWLEDGED case, whose PURGED test
		// also passes, so the status is set.
		if(s == 5) {
		    // change to purged state

		} else {
		    String[] parms = new String[] { "REJECT", getStatusDesc(s) };
		    throw new TSException(EXCP001, parms,
			    "illegal state change request from {2} to {3}");

		}

	    case 4:	// if last state was ACKNOWLEDGED
		if((transacted && (s == 3)) // transactions can change ACK to REJECT
		    || (s == 5)) 			// always OK to change to PURGED,
		{
		    // valid transition
		} else {
		    String[] parms = new String[] { "ACKNOWLEDGED", getStatusDesc(s) };
		    throw new TSException(EXCP001, parms,
			    "illegal state change request from {2} to {3}");
		}
		break;
	    case 5:	// if last state was PURGED

		// Purged is a logical state only, should never be "set"
		// if it is then it should always result in an error condition
		String[] parms = new String[] { "PURGED", getStatusDesc(s) };
		throw new TSException(EXCP001, parms,
			"illegal state change request from {2} to {3}");

	    default:
		// unknown current state is always an error
		String[] parms2 = new String[] { "UNKNOWN", getStatusDesc(s) };
		throw new TSException(EXCP001, parms2,
			"illegal state change request from {2} to {3}");

	} // end switch from state

    // Reached only when a case above accepted the change; the existing STATUS entry is
    // overwritten.
    setInt("STATUS", s);
       // set state to new state (above if eliminated risk of invalid states)
    }

    /**
     * Gives the state name used in error messages; any code outside 1 to 5 maps to UNKNOWN.
     */
    String getStatusDesc(int status) {
	String desc = null;
	switch(status) {
	    case 1:
		desc = "ACTIVE";
		break;
	    case 2:
		desc = "PENDING_ACK";
		break;
	    case 3:
		desc = "REJECTED";
		break;
	    case 4:
		desc = "ACKNOWLEDGED";
		break;
	    case 5:
		desc = "PURGED";
		break;
	    default:
		desc = "UNKNOWN";
		break;

	}
	return desc;
    }
    /**
     * Returns -1 for an instance from the no-argument constructor, since STATUS was never written;
     * setStatus on such an instance throws through its default case.
     */
    public int getStatus() {
	return getInt("STATUS");
    }

    public boolean isActive() {
	return getStatus() == 1;
    }
    public boolean isAcknowledged() {
	return getStatus() == 4;
    }
    public boolean isPendingAck() {
	return getStatus() == 2;
    }
    public boolean isRejected() {
	return getStatus() == 3;
    }
    public boolean isPurged() {
	return getStatus() == 5;
    }

    public long getMsgSequence() {
	return getLong("SEQ");
    }

    /**
     * If DELIVERY is missing, getInt yields -1 and the stored count becomes 0.
     */
    void incrDeliveryCount() {
	int c = getInt("DELIVERY");
	setInt("DELIVERY", ++c);
    }
    public int getDeliveryCount() {
	return getInt("DELIVERY");
    }

    public long getTimePersisted() {
	return getLong("PERSIST_TIME");
    }

    void setTimeLastDelivery() {
	setLong("DELIVERY_TIME", System.currentTimeMillis());
    }

    void removeMessage() {
	removeObject("MESSAGE");
    }

    Object getMessage() {
	return getObject("MESSAGE");
    }

    void setMessage(Object msg) {
	setObject("MESSAGE", msg);
    }

    void removeException() {
	removeObject("EXCEPTION");
    }

    public Exception getException() {
	return (Exception)getObject("EXCEPTION");
    }

    void setException(Exception except) {
	setObject("EXCEPTION", except);
    }

    public long getTimeLastDelivery() {
	return getLong("DELIVERY_TIME");
    }

    void setTimeAckNack() {
	setLong("ACK_TIME", System.currentTimeMillis());
    }

    public long getTimeAckNack() {
	return getLong("ACK_TIME");
    }

    public void setErrorInfo(Object err){

	setObject("ERRORINFO", err);
    }

    public Object getErrorInfo()
    {
	return getObject("ERRORINFO");

    }

    /**
     * Returns null when no ID entry exists, as after the no-argument constructor.
     */
    public String getMsgId() {
	return (String) getObject("ID");
    }

////////////////////////////////////////////////////////////////////////////
    private Object getObject(String key) {
        Object o = null;
        IDataCursor cursor = getCursor();
        if(cursor.first(key)) {
            o = cursor.getValue();
        }
        cursor.destroy();

        return(o);
    }
    /**
     * Replaces the first entry with this key, or inserts a new entry when none exists; setLong and
     * setInt follow the same pattern.
     */
    private void setObject(String key, Object o) {
	IDataCursor cursor = getCursor();
	if (cursor.first(key)) {
	    cursor.setValue(o);
	} else {
	    cursor.insertAfter(key, o);
	}

	cursor.destroy();
    }
    private void removeObject(String key) {
	IDataCursor cursor = getCursor();
	if (cursor.first(key)) {
	    cursor.delete();
	}

	cursor.destroy();
    }
    private void setLong(String key, long l) {
	IDataCursor cursor = getCursor();
	if (cursor.first(key)) {
	    cursor.setValue(l);
	} else {
	    cursor.insertAfter(key, l);
	}

	cursor.destroy();
    }
    /**
     * A stored -1 cannot be told apart from a missing key. The value must be a Long: the unboxing
     * cast throws ClassCastException on an Integer.
     */
    private long getLong(String key) {
	long l = -1;
	IDataCursor cursor = getCursor();
	if (cursor.first(key)) {
	    l = (Long) cursor.getValue();
	}

	cursor.destroy();

	return(l);
    }
    private void setInt(String key, int i) {
	IDataCursor cursor = getCursor();
	if (cursor.first(key)) {
	    cursor.setValue(i);
	} else {
	    cursor.insertAfter(key, i);
	}

	cursor.destroy();
    }
    /**
     * Same -1 missing-key result as getLong; the value must be an Integer.
     */
    private int getInt(String key) {
	int i = -1;
	IDataCursor cursor = getCursor();
	if (cursor.first(key)) {
	    i = (Integer) cursor.getValue();
	}

	cursor.destroy();

	return(i);
    }

}
