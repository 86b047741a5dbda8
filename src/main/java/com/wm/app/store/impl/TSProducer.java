/*
 * Producer handle on an endpoint, built on TSCommon, which supplies the _status, _parent and
 * _msgListener fields used here. init registers the producer with its parent, and close removes it
 * before the common close runs. Status 2 counts as started, 3 as stopped and 4 as closed for the
 * checks in this class.
 */
package com.wm.app.store.impl;

import com.wm.app.store.IMessageListener;
import com.wm.app.store.IProducer;
import com.wm.app.store.TSClosedException;
import com.wm.app.store.TSException;
import com.wm.app.store.TSStoppedException;
import com.wm.data.IData;
import com.wm.txn.ITransaction;
import com.wm.util.BasisRuntimeException;

import java.io.IOException;

public class TSProducer extends TSCommon implements IProducer {

    private static final String EXCP001 = "BAT.0000.0026";
    private static final String EXCP002 = "BAT.0000.0033";
    private static final String EXCP003 = "BAT.0000.0034";

    public TSProducer(TSEndPoint endpoint, IData container, String id) throws TSException
    {
	super(endpoint, container, id);
    }

    public TSProducer(TSEndPoint endpoint, IData container, String id,
       byte ackmode, boolean transacted, long acktimeout, long histlife) throws TSException
    {
       super(endpoint, container, id, ackmode, transacted, acktimeout, histlife);
    }

    public TSProducer(TSProducer producer) throws TSException
    {
       super(producer);
    }

    /**
     * Adds this producer to the parent; the transaction argument is not used.
     */
    protected void init(ITransaction txn) throws TSException
    {
	_parent.addProducer(this);
    }

    /**
     * Copies through the copy constructor. A TSException there is rethrown unchecked as
     * BasisRuntimeException, because clone may only declare CloneNotSupportedException.
     */
    public Object clone() throws CloneNotSupportedException
    {
	Object o = null;

	try {
	    o = new TSProducer(this);
	} catch (TSException e) {
	    // This should never happen if the clone is correctly derived from
	    // a valid object.  If it does, there is an underlying logic problem
	    // elsewhere.
	    throw new BasisRuntimeException(e);
	}
	return o;
    }

    /**
     * Refuses a second start while _status is 2; otherwise delegates to the inherited start().
     */
    public void startAll() throws TSException
    {
	if(_status == 2) {
	    String[] parms = new String[] { "Producer", getId() };
	    throw new TSException(EXCP002, parms, "{2} {3} is already started.");
	}

	start();
    }
    /**
     * Without a listener set on this producer, the parent's default producer listener is returned.
     */
    public IMessageListener getDefaultListener() {
	if (_msgListener == null) {
	    return _parent.getDefaultProducerListener();
	}

	return _msgListener;
    }

    void checkStatus() throws TSException {
	checkStatus(false);

    }
    /**
     * Closed (4) always throws TSClosedException. Stopped (3) throws TSStoppedException only when
     * chkcloseonly is false, and other codes pass.
     */
    void checkStatus(boolean chkcloseonly) throws TSException {
	if (_status == 4) {
	    String[] parms = new String[] { getId(), "Producer" };
	    throw new TSClosedException(EXCP001, parms,
				"{2} {3} has been closed");
	}

	if (chkcloseonly) {
	    return;
	}

	if (_status == 3) {
	    String[] parms = new String[] { getId(), "Producer" };
	    throw new TSStoppedException(EXCP003, parms,
				"{2} {3} has been stopped");
	}
    }
    public String getType() { return "Producer"; }

    /**
     * A second close throws a plain TSException; otherwise the parent drops this producer before
     * the shared close logic runs.
     */
    public void close() throws TSException {

	if (_status == 4) {
	    String[] parms = new String[] { getId(), "Producer" };
	    throw new TSException(EXCP001, parms,
				"{2} {3} has been closed");
	}

	_parent.removeProducer(this);
	super.close();
    }
    /**
     * Closes a producer that is still open at garbage collection, discarding any exception.
     */
    protected void finalize() throws IOException {
	try {
	    if (_status != 4)
	    {
		close();
	    }
	} catch (Exception e) {
	}
    }
}
