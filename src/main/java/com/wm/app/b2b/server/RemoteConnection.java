/*
 * Tracks one connection to a remote server alias for a user, deciding expiry from either its own
 * idle timeout or the bound session's timeout. It lazily creates and reuses one client context of
 * each kind, and update resets the idle clock that isExpired measures. getIData and setIData
 * round-trip alias, username, timeout and session only; lastCall, alive and the contexts are not
 * carried.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.client.BaseContext;
import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.TContext;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;

import java.io.Serializable;

public class RemoteConnection implements IDataCodable, Serializable {
    static final long serialVersionUID = -1;
    String alias;
    double timeout;
    Context wc;
    TContext tc;
    long lastCall;
    boolean alive = true;
    String username;
    Session session;
    private boolean allowRedir = true;

    public RemoteConnection() {
    }

    public RemoteConnection(String alias, String username, float timeout, Session session, boolean allowRedir) {
        this.alias = alias;
        this.username = username;
        this.session = session;
        this.allowRedir = allowRedir;
        setTimeout(timeout);
        lastCall = System.currentTimeMillis();
    }


    public String getAlias() {
        return (alias);
    }


    public String getUsername() {
        return (username);
    }


    // timeout is given in minutes and kept in milliseconds
    public void setTimeout(float timeout) {
        this.timeout = 60000.0F*timeout;
    }


    /**
     * The session's check comes first: once its positive timeout has elapsed since its last
     * access, the connection counts as expired even if its own clock is fresh. Otherwise the own
     * timeout applies, and zero or less disables it. Example: setTimeout(1) gives 60000 ms, so
     * 60000 ms after lastCall the test 60000 >= 60000 is true.
     */
    public boolean isExpired() {
        if (session != null && session.getTimeout() > 0 &&
            System.currentTimeMillis()-session.getLast() >=
                session.getTimeout())
            return (true);
        return (timeout > 0 && System.currentTimeMillis()-lastCall >= timeout);
    }


    public void update() {
        lastCall = System.currentTimeMillis();
    }


    // disconnects both contexts in the background
    public void kill() {
        RemoteConnection rc = this;

        ThreadManager.runTarget(new Runnable() {
            public void run() {
                boolean killed = false;

                try {
                    if (rc.wc != null) {
                        // killed turns true only when the plain context was connected beforehand,
                        // so the debug entry is logged only then; the TContext's state plays no
                        // part. Exceptions from either disconnect are swallowed, and alive is
                        // still cleared afterwards.
                        if (rc.wc.isConnected())
                            killed = true;
                        rc.wc.disconnect();
                    }
                    if (rc.tc != null)
                        rc.tc.disconnect();
                } catch (Exception ignore) {}
                if (killed) {
                    if (rc.username == null)
                        JournalLogger.logDebug(7, 61, alias);
                    else
                        JournalLogger.logDebug(2, 61, alias, username);
                }
                rc.alive = false;
            }
        });
    }


    public boolean isAlive() {
        return (alive);
    }


    /**
     * gd picks the TContext over the plain Context. Each is created on first request and then
     * reused, and allowRedir is applied again on every call.
     */
    public BaseContext getContext(boolean gd) {
        if (gd) {
            if (tc == null)
                tc = new TContext();
            tc.setAllowRedir(allowRedir);
            return (tc);
        }
        if (wc == null)
            wc = new Context();
        wc.setAllowRedir(allowRedir);
        return (wc);
    }


    public void setUser(String userName) {
        this.username = userName;
    }


    public void setSession(Session userSession) {
        this.session = userSession;
    }


    public String toString() {
        return ("{" + alias + "," + username + "," + alive + "," +
               timeout + "," + lastCall + "}");
    }


    public void setIData(IData idata) {
        if (idata == null)
            return;
        IDataCursor cur = idata.getCursor();
        if (cur.first("alias"))
            alias = (String) cur.getValue();
        if (cur.first("username"))
            username = (String) cur.getValue();
        // The string is taken as milliseconds, matching getIData, which writes the already
        // converted field, so no minute conversion happens here. A non-numeric value throws
        // NumberFormatException.
        if (cur.first("timeout"))
            timeout = Double.parseDouble((String) cur.getValue());
        if (cur.first("session")) {
            Values v = (Values) cur.getValue();
            if (v != null) {
                // A new Session is filled from the stored values rather than sharing the decoded
                // object.
                session = new Session(null);
                session.copyFrom(v);
            }
        }
        cur.destroy();
    }


    public IData getIData() {
        IData idata = IDataFactory.create();
        IDataCursor cur = idata.getCursor();
        cur.insertAfter("alias", alias);
        cur.insertAfter("username", getUsername());
        cur.insertAfter("timeout", Double.toString(timeout));
        if (session != null) {
            SessionValues sessVals = new SessionValues(session);
            Values v = sessVals.getValues();
            // The $rcSession entry is removed before storing, so the encoded session values omit
            // it.
            v.remove("$rcSession");
            cur.insertAfter("session", v);
        }
        cur.destroy();
        return (idata);
    }
}
