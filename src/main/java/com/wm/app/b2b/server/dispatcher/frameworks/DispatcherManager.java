/*
 * Keeps one set of dispatching components per named code path and lets any of those components
 * find its owning manager again. A manager is built only through create, which runs
 * DispatcherManagerHelper to install factories, then lists it and keys it by code path in a static
 * registry. Most setters store a factory and also add it to that registry. Getters build their
 * products from those factories, mostly once and cached, and register the products too, so
 * getDispatcherManager accepts a code path or any registered object. Most getters throw
 * IllegalStateException when their factory was never set.
 */
package com.wm.app.b2b.server.dispatcher.frameworks;

import com.wm.app.b2b.server.dispatcher.comms.BaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.TransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoderFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IPersistenceManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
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
import java.util.Hashtable;
import java.util.Vector;

public class DispatcherManager implements IDispatcherManager
{
	//
	//constants
	//
	public static final String ERROR_INVALID_STATE_TEXT = "invalid state.  dispatcher manager not properly initialized";
	
	//
	//static data
	//
	private static final Hashtable _registry = new Hashtable();
	/**
	 * Managers in creation order, as returned by list(); the registry above maps code paths and
	 * every registered component to the manager that owns it.
	 */
	private static final Vector _list = new Vector();
	
	//
	//member data
	//
	private String _codePath;
	
	/**
	 * The dispatcher is built from the factory on the first getOutboundDispatcher call and kept
	 * from then on.
	 */
	private IOutboundDispatcherFactory _outboundDispatcherFactory;
	private IOutboundDispatcher _outboundDispatcher;
	
	/**
	 * Consumers are not cached; each getDmConsumer call asks this factory for a new one.
	 */
	private IDmConsumerFactory _consumerFactory;
	
	/**
	 * The general and the Pos publisher slots work the same way: each publisher is created from
	 * its factory once and then reused.
	 */
	private IAsyncPublisherFactory _asyncPublisherFactory;
	private IAsyncPublisher _asyncPublisher;
	private IAsyncPublisherFactory _asyncPosPublisherFactory;
	private IAsyncPublisher _asyncPosPublisher;
	
	/**
	 * Factory lists grow in call order; each dispatcher list is filled from its factory list only
	 * while it is still empty.
	 */
	private Vector _triggerOutputDispatcherFactories = new Vector();
	private Vector _triggerOutputDispatchers = new Vector();
	
	private Vector _inboundDispatcherFactories = new Vector();
	private Vector _inboundDispatchers = new Vector();
	
	/**
	 * May stay null; nothing here requires a scheduler.
	 */
	private IDmRetrievalScheduler _dmRetrievalScheduler;
	private IDmRetrievalTaskFactory _dmRetrievalTaskFactory;
	
	private IDispatcherMessageCoderFactory _dispatcherMessageCoderFactory;
	private IDispatcherMessageCoder _dispatcherMessageCoder;
	
	private TransportFactory _transportFactory;
	
	/**
	 * Two latches chosen by getMessageArrivalLatch; both are created with the manager and never
	 * replaced.
	 */
	private LatchedSemaphore _messageAvailable = new LatchedSemaphore();
	private LatchedSemaphore _messageAvailableLocal = new LatchedSemaphore();

	/**
	 * Helper from the most recent init call.
	 */
	private DispatcherManagerHelper _helper;
	
	/**
	 * Held as given, null included, and never put in the registry.
	 */
	private IPersistenceManager _persistenceManager;
	
	//
	//static methods
	//
	public static IDispatcherManager create(String codePath) throws CommException
	{
		// The code path is checked before init runs, so a second create for the same path fails
		// without configuring anything; remove must drop the old manager first.
		if (_registry.containsKey(codePath))
		{
			throw new CommException("code path already initialized.  remove first");
		}
		
		// init runs before the manager is listed or keyed by its code path, so during init
		// getDispatcherManager(codePath) cannot find it yet, though components registered by the
		// setters already map to it.
		IDispatcherManager current = new DispatcherManager(codePath);
		current.init();
		_list.add(current);
		_registry.put(codePath, current);
		return current;
	}

	public static IDispatcherManager getDispatcherManager(Object managedObject) throws CommException
	{
		// Keys compare by equals and hashCode, so a code path string or any object passed to
		// registerObject works as a lookup key.
		IDispatcherManager dm = (IDispatcherManager)_registry.get(managedObject);
		if (dm == null)
		{
			throw new CommException(ERROR_INVALID_STATE_TEXT);
		}
		
		return dm;
	}
	
	public static Enumeration list()
	{
		return _list.elements();
	}
	
	public static void remove(IDispatcherManager dm)
	{
		// Drops every key whose value is this exact instance, its code path included, so that path
		// can be passed to create again.
		Enumeration e = _registry.keys();
		while (e.hasMoreElements())
		{
			Object key = e.nextElement();
			Object value = _registry.get(key);
			if (value == dm)
			{
				_registry.remove(key);
			}
		}
		
		_list.remove(dm);
	}
	
	private static void registerObject(IDispatcherManager dm, Object managedObject)
	{
		// Nulls are skipped rather than stored, since Hashtable rejects null keys and values.
		if ((dm == null) || (managedObject == null))
		{
			return;
		}
		
		// An object already owned by another manager is rebound here, so the last manager to
		// register an object owns it.
		if (_registry.containsKey(managedObject))
		{
			_registry.remove(managedObject);
		}		
		_registry.put(managedObject, dm);
	}	
	
	//
	//constructor
	//
	private DispatcherManager(String codePath) throws CommException
	{
		// Private, so instances come only from create, which also registers them.
		_codePath = codePath;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#init()
	 */
	public void init() throws CommException
	{
		// Each call uses a fresh helper. Calling init again replaces the single-valued factories
		// but appends to the inbound and trigger output factory lists, and products that are
		// already cached stay.
		_helper = new DispatcherManagerHelper();

		_helper.init(this);
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#getCodePath()
	 */
	public String getCodePath()
	{
		return _codePath;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#addInboundDispatcherFactory(com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcherFactory)
	 */
	public void addInboundDispatcherFactory(IInboundDispatcherFactory factory)
	{
		if (factory == null)
		{
			throw new NullPointerException();
		}
		
		// Appended, not replaced. A factory added after getInboundDispatchers has filled its list
		// is never used, because that list is built only while empty.
		_inboundDispatcherFactories.add(factory);
		registerObject(this, factory);
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#getInboundDispatchers()
	 */
	public Enumeration getInboundDispatchers() throws CommException
	{
		// Built on the first call, with one dispatcher per factory in insertion order. For
		// example, the DEFAULT path adds two factories, which gives two dispatchers. Later calls
		// enumerate those same instances.
		if (_inboundDispatchers.isEmpty())
		{
			if (_inboundDispatcherFactories.isEmpty())
			{
				// With no factory added this throws the unchecked IllegalStateException, not
				// CommException.
				throw new IllegalStateException(ERROR_INVALID_STATE_TEXT);
			}
			
			Enumeration e = _inboundDispatcherFactories.elements();
			while (e.hasMoreElements())
			{
				IInboundDispatcherFactory f = (IInboundDispatcherFactory)e.nextElement();
				IInboundDispatcher d = f.create();
				registerObject(this, d);
				_inboundDispatchers.add(d);
			}
		}
		
		return _inboundDispatchers.elements();
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#setOutboundDispatcherFactory(com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcherFactory)
	 */
	public void setOutboundDispatcherFactory(IOutboundDispatcherFactory factory)
	{
		if (factory == null)
		{
			throw new NullPointerException();
		}
		
		_outboundDispatcherFactory = factory;
		registerObject(this, factory);
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#getOutboundDispatcher()
	 */
	public synchronized IOutboundDispatcher getOutboundDispatcher() throws CommException
	{
		// Synchronized so concurrent first calls share one dispatcher; setting another factory
		// afterwards does not replace it.
		if (_outboundDispatcher == null)
		{
			if (_outboundDispatcherFactory == null)
			{
				throw new IllegalStateException(ERROR_INVALID_STATE_TEXT);
			}
			
			_outboundDispatcher = _outboundDispatcherFactory.create();
			registerObject(this, _outboundDispatcher);
		}

		return _outboundDispatcher;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#setDmConsumerFactory(com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumerFactory)
	 */
	public void setDmConsumerFactory(IDmConsumerFactory factory)
	{
		if (factory == null)
		{
			throw new NullPointerException();
		}
		
		_consumerFactory = factory;
		registerObject(this, factory);
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#getDmConsumer(com.wm.app.b2b.server.dispatcher.trigger.Trigger, com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl)
	 */
	public IDmConsumer getDmConsumer(Trigger trigger, TriggerInputControl tic) throws CommException
	{
		if (_consumerFactory == null)
		{
			throw new IllegalStateException(ERROR_INVALID_STATE_TEXT);
		}

		// Creates a new consumer per call; nothing is cached or registered.
		return _consumerFactory.create(trigger, tic);
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#setAsyncPublisherFactory(com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisherFactory)
	 */
	public void setAsyncPublisherFactory(IAsyncPublisherFactory factory)
	{
		if (factory == null)
		{
			throw new NullPointerException();
		}
		
		_asyncPublisherFactory = factory;
		registerObject(this, factory);
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#getAsyncPublisher()
	 */
	public synchronized IAsyncPublisher getAsyncPublisher() throws CommException
	{
		// Synchronized lazy creation, as in getOutboundDispatcher; a later factory change does not
		// replace an existing publisher.
		if (_asyncPublisher == null)
		{
			if (_asyncPublisherFactory == null)
			{
				throw new IllegalStateException(ERROR_INVALID_STATE_TEXT);
			}
			
			_asyncPublisher = _asyncPublisherFactory.create();
			registerObject(this, _asyncPublisher);
		}
		
		return _asyncPublisher;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#setAsyncPosPublisherFactory(com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisherFactory)
	 */
	public void setAsyncPosPublisherFactory(IAsyncPublisherFactory factory)
	{
		if (factory == null)
		{
			throw new NullPointerException();
		}
		
		_asyncPosPublisherFactory = factory;
		registerObject(this, factory);
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#getAsyncPosPublisher()
	 */
	public IAsyncPublisher getAsyncPosPublisher() throws CommException
	{
		// Same lazy create-then-register pattern as getAsyncPublisher, for the second publisher
		// slot.
		if (_asyncPosPublisher == null)
		{
			if (_asyncPosPublisherFactory == null)
			{
				throw new IllegalStateException(ERROR_INVALID_STATE_TEXT);
			}
			
			_asyncPosPublisher = _asyncPosPublisherFactory.create();
			registerObject(this, _asyncPosPublisher);
		}
		
		return _asyncPosPublisher;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#addTriggerOutputDispatcherFactory(com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcherFactory)
	 */
	public void addTriggerOutputDispatcherFactory(ITriggerOutputDispatcherFactory factory)
	{
		if (factory == null)
		{
			throw new NullPointerException();
		}
		
		_triggerOutputDispatcherFactories.add(factory);
		registerObject(this, factory);
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#getTriggerOutputDispatchers()
	 */
	public Enumeration getTriggerOutputDispatchers() throws CommException
	{
		// Built once from the factories in insertion order, like getInboundDispatchers; in the
		// EXACTLY_ONCE path this yields the persistent dispatcher, then the exactly-once one.
		if (_triggerOutputDispatchers.isEmpty())
		{
			if (_triggerOutputDispatcherFactories.isEmpty())
			{
				throw new IllegalStateException(ERROR_INVALID_STATE_TEXT);
			}
			
			Enumeration e = _triggerOutputDispatcherFactories.elements();
			while (e.hasMoreElements())
			{
				ITriggerOutputDispatcherFactory f = (ITriggerOutputDispatcherFactory)e.nextElement();
				ITriggerOutputDispatcher d = f.create();
				registerObject(this, d);
				_triggerOutputDispatchers.add(d);
			}
		}
		
		return _triggerOutputDispatchers.elements();
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#getDmRetrievalScheduler()
	 */
	public IDmRetrievalScheduler getDmRetrievalScheduler()
	{
		// Returns null when no scheduler is set; DispatcherManagerHelper relies on this to pick
		// the inbound dispatcher factory.
		return _dmRetrievalScheduler;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#setDmRetrievalScheduler(com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalScheduler)
	 */
	public void setDmRetrievalScheduler(IDmRetrievalScheduler scheduler)
	{
		// Null is accepted and clears the scheduler; only a non-null scheduler is registered.
		_dmRetrievalScheduler = scheduler;
		if (scheduler != null)
		{
			registerObject(this, scheduler);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#setDmRetrievalTaskFactory(com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalTaskFactory)
	 */
	public void setDmRetrievalTaskFactory(IDmRetrievalTaskFactory factory)
	{
		if (factory == null)
		{
			throw new NullPointerException();
		}
		
		_dmRetrievalTaskFactory = factory;
		registerObject(this, factory);
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#createDmRetrievalTask(java.lang.String, com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl)
	 */
	public IDmRetrievalTask createDmRetrievalTask(String name, TriggerInputControl tic) throws CommException
	{
		if (_dmRetrievalTaskFactory == null)
		{
			throw new IllegalStateException(ERROR_INVALID_STATE_TEXT);
		}
		
		// Each call creates a new task from the factory.
		return _dmRetrievalTaskFactory.create(name, tic);
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#setDispatcherMessageCoderFactory(com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoderFactory)
	 */
	public void setDispatcherMessageCoderFactory(IDispatcherMessageCoderFactory factory)
	{
		if (factory == null)
		{
			throw new NullPointerException();
		}
		
		_dispatcherMessageCoderFactory = factory;
		registerObject(this, _dispatcherMessageCoderFactory);
		try
		{
			// Tries to build the coder right away. The coder is created only if none exists yet,
			// so a factory set later does not replace an existing coder.
			getDispatcherMessageCoder();
		}
		catch (Exception e)
		{
			//ignored; creation is retried on the next getDispatcherMessageCoder()
		}
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#getDispatcherMessageCoder()
	 */
	public IDispatcherMessageCoder getDispatcherMessageCoder() throws CommException
	{
		// Expects a coder factory to have been set. Both the coder and its coder id become
		// registry keys, so getDispatcherManager resolves either one.
		if (_dispatcherMessageCoder == null)
		{
			_dispatcherMessageCoder = _dispatcherMessageCoderFactory.create();
			registerObject(this, _dispatcherMessageCoder);
			registerObject(this, _dispatcherMessageCoder.getCoderId());
		}
		
		return _dispatcherMessageCoder;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#getTransportFactory()
	 */
	public TransportFactory getTransportFactory()
	{
		if (_transportFactory == null)
		{
			// Unchecked, unlike the CommException this class otherwise uses for lookup failures.
			throw new IllegalStateException(ERROR_INVALID_STATE_TEXT);
		}
		
		return _transportFactory;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#setTransportFactory(com.wm.app.b2b.server.dispatcher.comms.TransportFactory)
	 */
	public void setTransportFactory(TransportFactory factory)
	{
		if (factory == null)
		{
			throw new NullPointerException();
		}
		
		_transportFactory = factory;
		registerObject(this, _transportFactory);
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#getTransport(java.lang.String)
	 */
	public BaseTransport getTransport(String key) throws CommException
	{
		// The key must be non-null; it is passed straight to the transport factory.
		if (key == null)
		{
			throw new NullPointerException();
		}
		
		if (_transportFactory == null)
		{
			throw new IllegalStateException(ERROR_INVALID_STATE_TEXT);
		}
		
		BaseTransport transport = _transportFactory.getTransport(key);
		// Every transport handed out is registered, so its manager can be found from the
		// transport.
		registerObject(this, transport);
		return transport;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager#getMessageArrivalLatch(boolean)
	 */
	public LatchedSemaphore getMessageArrivalLatch(boolean local)
	{
		// true selects one latch and false the other; the same two instances are returned for the
		// manager's whole life.
		if (local)
		{
			return _messageAvailableLocal;
		}
		else
		{
			return _messageAvailable;
		}
	}
	
	//
	// IDispatcherManager interface methods
	//
	public void setPersistenceManager(IPersistenceManager persistenceManager)
							throws CommException
	{
		// Plain field assignment with no null check and no registration.
		_persistenceManager = persistenceManager;
	}

	public IPersistenceManager getPersistenceManager() throws CommException	
	{
		return _persistenceManager;
	}
	
	
}
