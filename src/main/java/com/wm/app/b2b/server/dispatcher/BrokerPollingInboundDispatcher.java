package com.wm.app.b2b.server.dispatcher;

import COM.activesw.api.client.BrokerClientPoll;
import COM.activesw.api.client.BrokerException;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.ControlledBrokerTransport;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumer;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalScheduler;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.control.ControlException;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Singleton inbound dispatcher that polls the broker clients of active trigger input controls on
 * one daemon thread and hands ready consumers to the inbound thread pool.
 */
public class BrokerPollingInboundDispatcher implements IInboundDispatcher {

	private static final boolean _debug = false;

	/**
	 * The poll list is rebuilt at most this often, in milliseconds, beyond refreshes after
	 * transport errors.
	 */
	public static long CHECK_INTERVAL = 30 * 1000;

	/* a pointer to static singleton */
	private final ControlledInboundSvcThreadPool _inboundThreadPool = ControlledInboundSvcThreadPool
			.getInstance();

	private BrokerTransportFactory _btf;

	private InboundBrokerDocStrategy _ibdStrategy;

	private IDispatcherManager _dm;

	private Thread _runnerThread;

	private static BrokerPollingInboundDispatcher _inboundBrokerDocDispatcher;

	private boolean _keepRunning;

	public void setDocRetrievalScheduler(IDmRetrievalScheduler scheduler) {
		throw new UnsupportedOperationException();
	}

	public void init() {
	}

	public void shutdown() {
	}

	/**
	 * Registration failures with the server controller are only logged, so construction still
	 * succeeds.
	 */
	private BrokerPollingInboundDispatcher(IDispatcherManager dm)
			throws CommException {
		_dm = dm;
		_btf = (BrokerTransportFactory) _dm.getTransportFactory();
		_ibdStrategy = InboundBrokerDocStrategy.getInstance();

		ServerController controller = ServerController.getInstance();
		try {
			controller.register(InboundBrokerDocStrategy.getInstance());
			if (Configurator.isBrokerConfigured()) {
				InboundThreadPoolStrategy itpms = InboundThreadPoolStrategy
						.getInstance();
				itpms.register(ControlledInboundSvcThreadPool.getInstance());
				controller.register(itpms);
			}
		} catch (ControlException ce) {
			JournalLogger.logDebug(63, 98, NAME, ce.toString());
		}

	}

	private static final String NAME = "Broker Polling Inbound Dispatcher";

	/*
	 * no other way to generate one inbound dispatcher
	 */
	public static BrokerPollingInboundDispatcher getDefault(
			IDispatcherManager dm) throws CommException {
		// The check is not synchronized, so concurrent first calls could each build an instance.
		if (_inboundBrokerDocDispatcher == null) {
			_inboundBrokerDocDispatcher = new BrokerPollingInboundDispatcher(dm);
		}
		return _inboundBrokerDocDispatcher;
	}

	class PollingDaemon implements Runnable {
		public void run() {
			try { /**
					 * if the daemon is gone, that's bad....
					 */
				BrokerSensor brokerSensor = _btf.getBrokerSensor();

				// Starting capacity estimate for the poll list; later refreshes reuse the previous
				// list length.
				int listSize = 5;

				BrokerClientPoll[] pollArray = null;

				long currentTime = System.currentTimeMillis();

				long nextPollTime = currentTime + CHECK_INTERVAL;

				try {
					// get the initial set
					pollArray = refreshConsumerList(listSize);
				} catch (Throwable e) {
					Server.logError(e);
				}
				while (_keepRunning) {
					try {
						// Blocks while the broker is disconnected so the loop does not spin on a
						// dead connection.
						brokerSensor.waitIfNotConnected();
						currentTime = System.currentTimeMillis();
						/* List refresh interval has expired, refresh the list */
						if (currentTime >= nextPollTime) {
							/*
							 * pass in the previous size as the current
							 * estimate. also minimizes reallocation
							 */
							pollArray = refreshConsumerList((pollArray != null) ? pollArray.length
									: listSize);
							/*
							 * reset the interval after refreshing the list, not
							 * before
							 */
							nextPollTime = currentTime + CHECK_INTERVAL;
						}
						/* will happen if list is empty (size == 0) */
						if (pollArray == null) {
							try {
								// Nothing to poll; a short sleep avoids a busy loop until the next
								// refresh.
								Thread.sleep(2000);
							} catch (Exception e) {
							}
							continue;
						}
						listSize = pollArray.length;
						BrokerClientPoll[] ret = null;
						try {
							// Waits up to 10 seconds for any client to have events ready.
							ret = ControlledBrokerTransport.poll(pollArray,
									10000);
						} catch (EndpointUnavailableException be) {
							/*
							 * Broker is down, wait and try again
							 * just in case Broker comes back up
							 */
							if (_keepRunning) {
								try {
									Thread.sleep(brokerSensor
											.getBrokerPollingInterval());
								} catch (InterruptedException e) {
								}
							}
						} catch (TransportException te) {
							// refresh the list to pick up a new client instance
							pollArray = refreshConsumerList(listSize);
							continue;
						}
						catch (Exception e)	{ // if the transport throws some sort of an unchecked exception
							Server.logError(e);
						}
						// After a timeout, logged failure, or broker-down wait, ret is null and
						// the cycle restarts.
						if (ret == null || ret.length == 0) {
							continue;
						} else {
							for (int i = 0; i < ret.length; i++) {
								TriggerInputControl tic = (TriggerInputControl) ret[i]
										.getData();
								try {
									IDmConsumer consumer = tic
											.prepareToExecute();
									if (consumer != null) {
										/*
										 * suspend the consumer so we don't
										 * grab the same ICS again on the
										 * next poll cycle
										 */
										ret[i].setSuspend(true);
										_inboundThreadPool
												.runTarget(consumer);
									}
									/*
									 * prime the client to consume more
									 * messages later
									 */
									int currentToRead = tic.getMax();
									// The client is always primed with at least one message, even
									// when the control reports no maximum.
									ret[i].getBrokerClient().prime(
											currentToRead > 0 ? currentToRead
													: 1);
								} catch (BrokerException be) {
									if (BrokerTransport.isBrokerUnavailable(be)) {
										if (_keepRunning) {
											try {
												Thread
														.sleep(brokerSensor
																.getBrokerPollingInterval());
											} catch (InterruptedException e) {
											}
										}
									}
								} catch (Throwable t) {
									JournalLogger
											.logDebug(
													62,
													98,
													null, t.toString());
								}
							}
						}
					} catch (Throwable thr) {
						/*
						 * if the daemon is gone, that's bad....this keeps us
						 * alive
						 */
						Server.logError(thr);
						try {
							// Backs off 15 seconds after an unexpected error so the loop survives
							// without flooding the log.
							Thread.sleep(15000);
						} catch (Exception e) {
						}
					}
				} /* while */
			} // try
			catch (Throwable thr) {
				Server.logError(thr);
			}
		} // run

		/**
		 * returns null if there are no active entries to poll
		 * 
		 */
		protected BrokerClientPoll[] refreshConsumerList(int listSize) {
			// Returns null, not an empty array, when nothing is active; the run loop depends on
			// that to sleep.
			ArrayList activeList = new ArrayList(listSize);
			try {
				Enumeration e = _ibdStrategy.list();
				while (e.hasMoreElements()) {
					TriggerInputControl tic = (TriggerInputControl) e
							.nextElement();
					if (tic.isSuspended()) {
						continue;
					}
					ControlledBrokerTransport transport = (ControlledBrokerTransport) _btf
							.getTransport(tic.getClientId());
					/* skip if there's no transport or broker client */
					if (transport == null
							|| transport.getBrokerClient() == null) {
						continue;
					}
					/*
					 * need to get or set the client poll
					 */
					BrokerClientPoll poll = transport.getBrokerClientPoll();

					if (poll == null) {
						try {
							// A poll that cannot be created is skipped and retried on the next
							// refresh.
							int initialConsumerPrimeCount = 1;
							poll = new BrokerClientPoll(
									transport.getBrokerClient(),
									initialConsumerPrimeCount, tic);
							transport.setBrokerClientPoll(poll);
						} catch (BrokerException e1) {
							continue;
						}
					}
					if (poll != null) {
						/*
						 * just in case the broker client in the transport
						 * changes from one used at creation just set it
						 */
						try {
							poll.setBrokerClient(transport.getBrokerClient());
						} catch (Exception ex) {
							JournalLogger.logDebug(62, 98,
									NAME, ex.toString());

						}
						// Every transport placed in the list is resumed, so polled controls are
						// active again.
						transport.resume();
						activeList.add(poll);
					}
				} // while
			} catch (ControlException e) {
			}

			BrokerClientPoll[] array = null;
			if (!activeList.isEmpty()) {
				array = new BrokerClientPoll[activeList.size()];
				activeList.toArray(array);
			}
			return array;
		}

	} // PollerDaemon

	/**
	 * Each call starts a new daemon thread; the flag is shared, so stop ends all of them.
	 */
	public synchronized void start() throws CommException {
		_keepRunning = true;
		Runnable runLoop = new PollingDaemon();
		_runnerThread = new Thread(runLoop);
		String name = "Trigger Input Control Poller Daemon";
		_runnerThread.setName(name);
		_runnerThread.setDaemon(true);
		_runnerThread.start();
	}

	public synchronized boolean isActive() {
		return _keepRunning;
	}

	/**
	 * Interrupting cuts short any sleep so the loop sees the cleared flag promptly; all errors
	 * during stop are swallowed.
	 */
	public synchronized void stop() {
		try {
			/* signal and interrupt the poller */
			_keepRunning = false;
			if (_runnerThread != null) {
				_runnerThread.interrupt();
			}

			ServerController controller = ServerController.getInstance();
			controller.unregister(InboundBrokerDocStrategy.getInstance());
			controller.unregister(InboundThreadPoolStrategy.getInstance());
		} catch (Throwable e) {
		}
	}
}
