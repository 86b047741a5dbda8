/*
 * Declares the operations a shared store component exposes to the store implementation classes:
 * its id and type, default listener, acknowledgement timeout, history lifetime and sequence-check
 * settings, activity counting, state and startability checks, registration of message stores and
 * exceptions, parameter access through a caller-supplied shared cursor, and event notification
 * with listeners. Every member is abstract, so behaviour and any required call order come entirely
 * from the implementing class.
 */
package com.wm.app.store.impl;

import com.wm.app.store.IEndPoint;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.INotifyListener;
import com.wm.app.store.ITSFactory;
import com.wm.app.store.TSException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.util.pool.PooledThread;

public interface ITSCommon {
    public abstract String getId();
    
    public abstract void _rejectMessage(TSMessageState msgState, ITransaction txn) throws TSException;
    
    public abstract void removeMsgStore(TSMessageStore msgStore);
    
    public abstract IMessageListener getDefaultListener();
    
    public abstract long getDefaultAckTimeout();
    
    public abstract long getDefaultMsgHistLifetime();
    
    public abstract boolean getDefaultMsgSeqCheck();
    
    public abstract PooledThread getPooledThread();

    public abstract boolean isThreadPoolEnabled() throws TSException;
    
    /**
     * Both validators return void, so the only outcome a caller can observe is whether a
     * TSException is thrown.
     */
    public abstract void validateTimeout(long timeout) throws TSException;
    
    public abstract void validateSeqNumber(long seqNumber, boolean seqCheck) throws TSException;
    
    public abstract void _notifyRejectHandler() throws TSException;
    
    public abstract void decrActivity();
    
    public abstract void incrActivity();
    
    public abstract void checkState() throws TSException;
    
    public abstract void addMsgStore(TSMessageStore msgStore);
    
    public abstract void addException(IData exception);
    
    public abstract String getType();
    
    /**
     * The no-argument form and the boolean form are separate abstract methods, so each
     * implementation decides how they relate.
     */
    public abstract boolean isStartable() throws TSException;
    
    public abstract boolean isStartable(boolean flag) throws TSException;
    
    public abstract IEndPoint getEndpoint()throws TSException;
    
    public abstract ITSFactory getFactory() throws TSException;
    
    public abstract Object getParm(IDataSharedCursor cursor, String s) throws TSException;
    
    public abstract void setParm(IDataSharedCursor cursor, String s, Object object) throws TSException;
    
    public abstract void registerNotify(Object object, INotifyListener inotifylistener) throws TSException;
    
    public abstract void notifyEvent(Object object) throws TSException;
}
