/*
 * Runs a subclass's work on a thread from ThreadManager while carrying over the caller's invoke
 * context. The constructor clones the current InvokeState and replaces HTTP protocol info with an
 * in-memory copy. start hands the object to ThreadManager, and run names the thread, installs the
 * cloned state or the session user, sets the session and calls execute. Any exception from execute
 * is stored for getException instead of propagating, so callers must check it.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.HashMap;
import java.util.Set;

/**
 * Abstract Integration Server Thread.
 * Defines the Integration Server thread semantics for subclasses.
 */

public abstract class AbstractISThread implements Runnable {

    private Session session;
    private InvokeState state;
    protected Exception e;

    public AbstractISThread(Session session) {
        this.session = session;
        // Without a current state, state stays null and run falls back to setting only the
        // session's user.
        if (InvokeState.getCurrentState() != null) {
            //set state as a clone of the current state
            state = (InvokeState)InvokeState.getCurrentState().clone();
            ProtocolInfoIf pi = state.getProtocolInfoIf();
            //HTTPState might get closed once we are out of NS
            //execution (thus flushing the http stream). Creating a temp state
            //holding the data in memory
            if (pi instanceof HTTPState) {
                // Properties are copied now, while the HTTP state is still open, so the worker can
                // read them after the original closes.
                TmpProtocolInfoIf tmp = new TmpProtocolInfoIf(pi);
                state.setProtocolInfoIf(tmp);
            }
        }
    }

    protected abstract String getThreadName();
    protected abstract void execute() throws Exception;

    protected Exception getException(){
        return e;
    }
    public void start(){
        ThreadManager.runTarget(this);
    }

    @Override
    public void run(){
        String threadName = null;
        Thread myThread = Thread.currentThread();
        if(session != null){
            if(session.getUser() != null){
                // The name comes from the user name, else the session ID, else the current time in
                // milliseconds.
                threadName = session.getUser().getName();
           } else if(session.getSessionID() != null){
                threadName = session.getSessionID();
           }
        }

        try{
            if (threadName == null){
                threadName = Long.toString(System.currentTimeMillis());
            }
        }catch (Exception e){
            threadName = "ThreadName";
        }
        // For user U and subclass name T the thread is named "IS <U#T>".
        myThread.setName("IS <" + threadName + "#" + getThreadName() + ">");

        if(state != null){
            InvokeState.setCurrentState(state);
        }else if(session != null && session.getUser() != null){
            InvokeState.setCurrentUser(session.getUser());
        }
        // The session is installed even when it is null.
        InvokeState.setCurrentSession(session);
        try {
            execute();
        }catch (Exception e) {
            // Not rethrown; it is kept for getException.
            this.e = e;
        }
    }


    /**
     * HTTPState backed by a map snapshot, so reads and writes never touch the original connection.
     */
    class TmpProtocolInfoIf extends HTTPState {
        HashMap<String, Object> data = new HashMap<String, Object>();

        TmpProtocolInfoIf(ProtocolInfoIf state) {
            String [] list = state.getProtocolPropertyList();
            for (String key: list) {
                data.put(key, state.getProtocolProperty(key));
            }
        }

        @Override
        public Object getProtocolProperty(String name) {
            return data.get(name);
        }

        @Override
        public String[] getProtocolPropertyList() {
            // Returns null rather than an empty array when no properties are held.
            String [] retval = null;
            Set s = data.keySet();
            int size = s.size();
            if (size > 0) {
                retval = new String[size];
                s.toArray(retval);
            }
            return retval;
        }

        @Override
        public IData getResponseProtocolProperties() {
            IData retval = IDataFactory.create();
            IDataCursor cur = retval.getCursor();
            String [] keys = getProtocolPropertyList();
            // the property list is null when no properties are held
            if (keys != null) {
                for (String key: keys) {
                    cur.insertAfter(key, data.get(key));
                }
            }
            cur.destroy();
            return retval;
        }

        @Override
        public boolean setProtocolProperty(String name, String value) {
            // Stores the value only in the local map and reports success every time.
            data.put(name, value);
            return true;
        }
    }

}
