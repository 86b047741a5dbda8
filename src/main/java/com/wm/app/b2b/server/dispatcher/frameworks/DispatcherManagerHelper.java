/*
 * Installs the default set of components on a dispatcher manager, chosen by its code path. init
 * reads the path and handles DEFAULT and EXACTLY_ONCE. For either one it first sets the message
 * coder, retrieval scheduler and transport factory, then the inbound, outbound, publisher, trigger
 * output and consumer factories. Any other path leaves the manager without factories. The
 * package-private set methods forward to the manager.
 */
package com.wm.app.b2b.server.dispatcher.frameworks;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.BrokerEventCoder;
import com.wm.app.b2b.server.dispatcher.BrokerPollingInboundDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DefaultConsumerFactory;
import com.wm.app.b2b.server.dispatcher.DefaultInboundDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.DefaultOutboundDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.ExactlyOnceConsumerFactory;
import com.wm.app.b2b.server.dispatcher.InboundDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.OutboundPosSimpleQueueDocReaderFactory;
import com.wm.app.b2b.server.dispatcher.OutboundSimpleQueueDocReaderFactory;
import com.wm.app.b2b.server.dispatcher.VolatileConsumerFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoderFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumerFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalScheduler;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalTaskFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisherFactory;
import com.wm.app.b2b.server.dispatcher.trigger.control.ExactlyOnceTriggerOutputDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.trigger.control.PersistentTriggerOutputDispatcherFactory;
import com.wm.app.b2b.server.dispatcher.trigger.control.Timer;
import com.wm.app.b2b.server.dispatcher.trigger.control.TimerTaskFactory;
import com.wm.app.b2b.server.dispatcher.trigger.control.VolatileTriggerOutputDispatcherFactory;

public final class DispatcherManagerHelper
{
	/**
	 * Off by default and never changed here; when true, progress lines go to standard output.
	 */
	private boolean _debug = false;

	/**
	 * The only code paths init configures, compared with case-sensitive equals.
	 */
	public static final String CODE_PATH_DEFAULT_NAME = "DEFAULT";
	public static final String CODE_PATH_EXACTLY_ONCE_NAME = "EXACTLY_ONCE";

	/**
	 * Manager being configured, assigned at the start of init.
	 */
	IDispatcherManager _dm;
	
	/**
	 * Protected constructor on a final class, so only same-package code such as
	 * DispatcherManager.init can create one.
	 */
	protected DispatcherManagerHelper()
	{
	}
	
	public void init(IDispatcherManager dm) throws CommException
	{
		// Any Exception in the steps below stops configuration at that step and is only logged.
		// The manager can therefore be left partly configured while DispatcherManager.create still
		// returns it.
		try
		{
			_dm = dm;
			String codePath = _dm.getCodePath();
			if (codePath.equals(CODE_PATH_DEFAULT_NAME))
			{			
				// The coder factory is set first, and setting it also tries to create the coder at
				// once.
				setDispatcherMessageCoderFactory(new BrokerEventCoder());
				// The scheduler must be set before the null check below, which chooses the inbound
				// factory from it.
				setDmRetrievalScheduler(new Timer());
				_dm.setTransportFactory(CommsFactory.getFactory("BROKERTRANSPORTFACTORY"));

				//
				//inbound dispatcher
				//
				if (_dm.getDmRetrievalScheduler() == null)
				{
					_dm.addInboundDispatcherFactory(new BrokerPollingInboundDispatcherFactory());
				}
				else
				{
					_dm.addInboundDispatcherFactory(new InboundDispatcherFactory());
				}
				_dm.addInboundDispatcherFactory(new DefaultInboundDispatcherFactory());
		
				setOutboundDispatcherFactory(new DefaultOutboundDispatcherFactory());
				setDmRetrievalTaskFactory(new TimerTaskFactory());
		
				setAsyncPublisherFactory(new OutboundSimpleQueueDocReaderFactory());
				setAsyncPosPublisherFactory(new OutboundPosSimpleQueueDocReaderFactory());
		
				// The persistent trigger output factory is always added first, and the inbound
				// queuing setting then chooses the consumer.
				_dm.addTriggerOutputDispatcherFactory(new PersistentTriggerOutputDispatcherFactory());
		
				// Read once, when init runs; the factories chosen here stay even if the setting
				// changes later.
				if (Configurator.isInboundQueuingOn())
				{
					setDmConsumerFactory(new DefaultConsumerFactory());
				}
				else
				{
					//without inbound queuing, triggers also get a volatile output dispatcher and consumer
					_dm.addTriggerOutputDispatcherFactory(new VolatileTriggerOutputDispatcherFactory());
					
					setDmConsumerFactory(new VolatileConsumerFactory());
				}
			}
			else if (codePath.equals(CODE_PATH_EXACTLY_ONCE_NAME))
			{
				// Same setup as DEFAULT up to the trigger output factories.
				setDispatcherMessageCoderFactory(new BrokerEventCoder());
				setDmRetrievalScheduler(new Timer());
				_dm.setTransportFactory(CommsFactory.getFactory("BROKERTRANSPORTFACTORY"));

				//
				//inbound dispatcher
				//
				if (_debug)
					System.out.println("DispatcherManagerHelper----> the retrievalScheduler=="+_dm.getDmRetrievalScheduler());

				if (_dm.getDmRetrievalScheduler() == null)
				{
					_dm.addInboundDispatcherFactory(new BrokerPollingInboundDispatcherFactory());
				}
				else
				{
					_dm.addInboundDispatcherFactory(new InboundDispatcherFactory());
				}
				_dm.addInboundDispatcherFactory(new DefaultInboundDispatcherFactory());
		
				setOutboundDispatcherFactory(new DefaultOutboundDispatcherFactory());
				setDmRetrievalTaskFactory(new TimerTaskFactory());
		
				setAsyncPublisherFactory(new OutboundSimpleQueueDocReaderFactory());
				setAsyncPosPublisherFactory(new OutboundPosSimpleQueueDocReaderFactory());

				// The exactly-once output factory follows the persistent one, and the exactly-once
				// consumer is used whatever the inbound queuing setting is.
				_dm.addTriggerOutputDispatcherFactory(new PersistentTriggerOutputDispatcherFactory());
				_dm.addTriggerOutputDispatcherFactory(new ExactlyOnceTriggerOutputDispatcherFactory());
				setDmConsumerFactory(new ExactlyOnceConsumerFactory());
			}
		}
		catch (Exception e)
		{
			Server.logError(e);
		}
		
		// Runs even after a logged failure, because the catch does not return.
		if (_debug)
			System.out.println("codepath: " + _dm.getCodePath() + " initialized");
	}
	
	
	/**
	 * These helpers forward to the manager with no checks of their own, so its null checks and
	 * registration apply.
	 */
	void setDispatcherMessageCoderFactory(IDispatcherMessageCoderFactory factory)
	{
		_dm.setDispatcherMessageCoderFactory(factory);
	}
	
	void setDmRetrievalScheduler(IDmRetrievalScheduler factory)
	{
		_dm.setDmRetrievalScheduler(factory);
	}
	
	void setOutboundDispatcherFactory(IOutboundDispatcherFactory factory)
	{
		_dm.setOutboundDispatcherFactory(factory);
	}
	
	void setDmRetrievalTaskFactory(IDmRetrievalTaskFactory factory)
	{
		_dm.setDmRetrievalTaskFactory(factory);
	}
	
	void setAsyncPublisherFactory(IAsyncPublisherFactory factory)
	{
		_dm.setAsyncPublisherFactory(factory);
	}
	
	void setAsyncPosPublisherFactory(IAsyncPublisherFactory factory)
	{
		_dm.setAsyncPosPublisherFactory(factory);
	}
	
	void setDmConsumerFactory(IDmConsumerFactory factory)
	{
		_dm.setDmConsumerFactory(factory);
	}
}
