/*
 * Declares what a dispatcher manager offers: factories that are set or added for each kind of
 * component, getters that build or return their products, the transport factory and transports,
 * two message-arrival latches and a persistence manager. DispatcherManager is the implementation
 * here, created once per code path through its static create.
 */
package com.wm.app.b2b.server.dispatcher.frameworks;

import com.wm.app.b2b.server.dispatcher.comms.BaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.TransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoderFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IPersistenceManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumer;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumerFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalScheduler;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalTask;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalTaskFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisher;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisherFactory;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.util.sync.LatchedSemaphore;

import java.util.Enumeration;

public interface IDispatcherManager
{
	/**
	 * Initializes/reinitializes this dispatcher manager.
	 * Default initialization is passed through a helper class
	 * called DispatcherManagerHelper.
	 *
	 * @throws CommException
	 */
	public abstract void init() throws CommException;

	/**
	 * Returns the code path of this dispatcher manager
	 * 
	 * @return The code path.
	 */
	public abstract String getCodePath();

	/**
	 * Adds another inbound factory. In DispatcherManager a null factory throws
	 * NullPointerException.
	 */
	public abstract void addInboundDispatcherFactory(IInboundDispatcherFactory factory);

	/**
	 * Enumerates the inbound dispatchers, built from the added factories on first use.
	 */
	public abstract Enumeration getInboundDispatchers() throws CommException;

	public abstract void setOutboundDispatcherFactory(IOutboundDispatcherFactory factory);

	/**
	 * Returns one dispatcher, created from the factory on the first call and cached.
	 */
	public abstract IOutboundDispatcher getOutboundDispatcher() throws CommException;

	public abstract void setDmConsumerFactory(IDmConsumerFactory factory);

	/**
	 * Returns a new consumer for the given trigger and input control on each call.
	 */
	public abstract IDmConsumer getDmConsumer(Trigger trigger, TriggerInputControl tic) throws CommException;

	public abstract void setAsyncPublisherFactory(IAsyncPublisherFactory factory);

	public abstract IAsyncPublisher getAsyncPublisher() throws CommException;

	public abstract void setAsyncPosPublisherFactory(IAsyncPublisherFactory factory);

	/**
	 * Counterpart of getAsyncPublisher for the factory given to setAsyncPosPublisherFactory.
	 */
	public abstract IAsyncPublisher getAsyncPosPublisher() throws CommException;

	public abstract void addTriggerOutputDispatcherFactory(ITriggerOutputDispatcherFactory factory);

	/**
	 * Enumerates the trigger output dispatchers, built once from the added factories.
	 */
	public abstract Enumeration getTriggerOutputDispatchers() throws CommException;

	public abstract IDmRetrievalScheduler getDmRetrievalScheduler();

	/**
	 * Null is allowed and leaves the manager without a scheduler.
	 */
	public abstract void setDmRetrievalScheduler(IDmRetrievalScheduler scheduler);

	public abstract void setDmRetrievalTaskFactory(IDmRetrievalTaskFactory factory);

	/**
	 * Creates a new retrieval task on each call.
	 */
	public abstract IDmRetrievalTask createDmRetrievalTask(String name,TriggerInputControl tic) throws CommException;

	public abstract void setDispatcherMessageCoderFactory(IDispatcherMessageCoderFactory factory);

	/**
	 * In DispatcherManager the coder is created once, and it and its id are registered.
	 */
	public abstract IDispatcherMessageCoder getDispatcherMessageCoder() throws CommException;

	public abstract void setTransportFactory(TransportFactory factory);

	public abstract TransportFactory getTransportFactory();

	/**
	 * The key must not be null.
	 */
	public abstract BaseTransport getTransport(String key) throws CommException;

	/**
	 * The two boolean values select two distinct latches.
	 */
	public abstract LatchedSemaphore getMessageArrivalLatch(boolean internal);

	public abstract void setPersistenceManager(IPersistenceManager persistenceManager)
						throws CommException;

	/**
	 * Returns whatever was last set, which may be null.
	 */
	public abstract IPersistenceManager getPersistenceManager() throws CommException;

}
