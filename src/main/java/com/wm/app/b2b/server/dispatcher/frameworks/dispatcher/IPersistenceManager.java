/*
 * Contract over the message stores behind the dispatcher: a default store, a trigger store and a
 * resubmit store, with init, setTriggerStore and setResubmitStore each taking an IData. It hands
 * out producers and simple queues for writing, creates and deletes per-trigger message stores
 * keyed by a queue ID and a local flag, reports each store's settings as strings, and lists or
 * deletes rejected messages. Setup, teardown and resubmit calls signal failure with
 * PersistenceException, while the rejected-message calls declare plain Exception.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.store.IProducer;
import com.wm.app.store.ISimpleQueue;
import com.wm.data.IData;

public interface IPersistenceManager
{
	public void init(IData srv) throws PersistenceException;

	public void shutDown() throws PersistenceException;

	public void shutDownTriggerStores() throws PersistenceException;

	public void setTriggerStore(IData srv) throws PersistenceException;

	public void startAll() throws PersistenceException;

	public IProducer getDefaultOutboundProducer();

	IProducer getPublishOnSuccessProducer();

	/**
	 * Returns Object, so a caller must cast the result to the store type it expects.
	 */
	public Object createTriggerMsgStore(String qid, boolean isLocal) throws PersistenceException;

	public void deleteTriggerMsgStore(String qid, boolean isLocal) throws PersistenceException;

	public IData getDefaultStore();

	public IData getTriggerStore();

	public String getDefaultStoreDBGroup();

	public String getDefaultStoreLogGroup();

	public String getDefaultStoreDBSize();

	public String getDefaultStoreLogSize();

	public String getDefaultStoreProdMsgHistoryTime();

	public String getDefaultStoreLocalProdMsgHistoryTime();

	public String getDefaultStoreConsMsgHistoryTime();
	
	public String getDefaultStoreLocalConsMsgHistoryTime();

	public String getTriggerStoreDBGroup();

	public String getTriggerStoreLogGroup();

	public String getTriggerStoreDBSize();

	public String getTriggerStoreLogSize();

	public String getTriggerStoreConsMsgHistoryTime();

	public IData[] getDefaultStoreRejectedMsgs() throws Exception;

	public IData[] getTriggerStoreRejectedMsgs() throws Exception;

	/**
	 * The storeID picks which store the listed message IDs are deleted from.
	 */
	public void deleteRejectedMsgs(String storeID, String[] msgIDs) throws Exception;

	public void setResubmitStore(IData srv) throws PersistenceException;

	//takes an array of msgIDs and an array of timestamps, and persists one or other or both if necessary
	public void persistResubmitData(String[] msgIDs, long[] newTS, Object[] msg) throws PersistenceException;

	public ISimpleQueue getPosSimpleQueue();

	public ISimpleQueue getDefaultSimpleQueue();

	public ISimpleQueue getDefaultRetrySimpleQueue();
}
