/*
 * Guards a newly accepted socket connection until its peer proves it is an administrator. The
 * constructor starts a TimeChecker thread that waits out the registration time-out. Meanwhile
 * handleMessage checks the user presented in each message header and sets the authenticated flag,
 * which both threads share. When the wait ends, the connection goes into the ConnectionManager
 * pool if the flag is set and is disconnected otherwise.
 */
package com.wm.app.b2b.server.comm.revinvoke;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.comm.WmMessageChecker;
import com.wm.app.b2b.server.comm.util.ConnectionManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.ILink;
import com.wm.io.comm.IMessage;
import com.wm.lang.ns.NSName;
import com.wm.security.ssl.wmChainVerifier;
import com.wm.util.JournalLogger;
import com.wm.util.text.UUID;

public class RegistrationSocketHandler
	implements
	com.wm.io.comm.IMessageHandler
{

	private static final boolean log = false;

	private static final int REVINV0107 = 107;


	/**
	 * Built once in the static block and shared by every instance; it holds the single key "reply"
	 * with value "ok" and is sent back as the data of a successful registration.
	 */
	static com.wm.data.IData _replyData;

        static {
            _replyData = com.wm.data.IDataFactory.create();
            IDataCursor cr = _replyData.getCursor();
            cr.insertAfter("reply", "ok");
            cr.destroy();
        }

	private com.wm.io.comm.IMessageHandler _realHandler;	

	/**
	 * Synchronized because handleMessage sets the flag on the messaging thread while TimeChecker
	 * reads it on its own thread.
	 */
	private synchronized boolean isAuthenticated() {
		return _isAuthenticated;
	}

	private synchronized void setAuthenticated(boolean auth) {
		_isAuthenticated = auth;
	}

	private boolean _isAuthenticated = false;

	/**
	 * Milliseconds; the constructor always replaces this default with its timeOut argument.
	 */
	private long _timeOut = 30000;

        /**
         * SocketConnection object
         */
        private com.wm.driver.comm.b2b.socket.SocketConnection _conn;

	boolean _requireCerts;

	wmChainVerifier _verifier;

	private ConnectionManager _connMgr;

	public RegistrationSocketHandler(
		com.wm.app.b2b.server.comm.util.ConnectionManager connMgr,
		com.wm.driver.comm.b2b.socket.SocketConnection conn,
		com.wm.io.comm.IMessageHandler realHandler,	
		wmChainVerifier verifier,
		boolean requireCerts,
		long timeOut) {
		_connMgr = connMgr;
		_realHandler = realHandler;
		_conn = conn;
		_verifier = verifier;
		_requireCerts = requireCerts;

		_timeOut = timeOut;
		
		// Starting here means the registration window opens when the handler is built, not when
		// the first message arrives.
		TimeChecker t = new TimeChecker();
		t.start();
	}

	/**
	 * Waits for the registration time out; then keeps the connection
	 * if it was authenticated, otherwise disconnects it.
	 */
	class TimeChecker extends Thread {

		@Override
		public void run() {
		
			long start  = System.currentTimeMillis();
			long sleepTime = 0;
			long wakeup  = 0;

			// Elapsed time is measured again after each wake-up, so an early wake-up sleeps only
			// the remainder. For example, with a time-out of 30000 and a wake-up at 12000, the
			// next sleep is 18000. An interrupt ends the wait at once and goes straight to the
			// decision.
			while (true) {

				if (sleepTime >= _timeOut)
					break;
				
				try {
					Thread.sleep((_timeOut - sleepTime));
				} 
				catch (InterruptedException ie) {
					break;
				}

				wakeup = System.currentTimeMillis();
				sleepTime = wakeup - start;
			}
			
            // The decision is made only once, after the wait; failures from disconnect are
            // ignored.
            if ( isAuthenticated() ) {
                JournalLogger.logDebugPlus( 2, REVINV0107, 79 );
                _connMgr.addConnection( _conn );
            }
            else {
                try {
                    _conn.disconnect();
                }
                catch ( Exception e ) {
                }
            }
        }
    };

    /**
     * Authenticates the registering user; only administrators are accepted
     * and answered with an "ok" reply.
     */
    @Override
    public void handleMessage(ILink link, IMessage msg) {

        String cmd = null;
	    IData out = null;
		NSName svcName = null;
		Session context = null;
		boolean isInvokeDirective = true;
		InvokeState response = InvokeState.getCurrentState();
		WmMessage replyMsg = null;
        WmMessage requestMsg = null;

		try {
                   // A message that is not a WmMessage is dropped without any reply.
                   requestMsg = (WmMessage)msg;
                }
                catch ( java.lang.ClassCastException cce ) {
                   return;
                }               

		try {

			 User u = WmMessageChecker.getPresentedUser(requestMsg.getHeader(), _verifier, _requireCerts);

             // A user outside Administrators gets no reply here, and the connection stays open
             // until TimeChecker closes it.
             if ( com.wm.app.b2b.server.ACLManager.allow("Administrators", u) ) {
                 setAuthenticated( true );
                 // The request message is reused as the reply, so its header goes back unchanged.
                 requestMsg.setData( _replyData );
                 ( (WmLink) link).send( requestMsg );
             }

		} catch(AccessException e) {
			
			// tell client the request failed before shutting down;
			// send the client the error document.
			try {
                // A denied user gets the error document, and the connection is closed at once
                // rather than at the time-out. Errors while building or sending the reply are
                // ignored.
                requestMsg.setData(ServiceManager.handleError(e).getIData());
			} catch (Exception ee) {
			}
			try {
                ( (WmLink) link).send( requestMsg );
                _conn.disconnect();
			} catch (Exception eee) {
			}			


        } catch(Throwable e) {
		  
            // Error information already recorded on the current InvokeState takes priority. Only
            // without it is the error logged and a new error document built.
            out = InvokeState.getCurrentErrorInfo();
            if(out == null) {
                Server.logError(e);
                out = ServiceManager.handleError(e, cmd).getIData();
            }

            // requestMsg is null here only when a null message was passed in.
            if(requestMsg != null) { // reuse message header
                replyMsg = requestMsg;
                replyMsg.setData(out);
            } else {
                replyMsg = WmMessage.createMessage(UUID.generate(), 
                                                   "wm.server:error", 
                                                   null, 
                                                   out, 
                                                   3, 
                                                   null);
            }

            try {
                ((WmLink)link).send(replyMsg);
            } catch(Exception ex) {
                // nothing to do here
            }

        }

	}
}
