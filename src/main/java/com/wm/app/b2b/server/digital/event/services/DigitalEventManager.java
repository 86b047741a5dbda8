/*
 * Bridges document types in the namespace to an event type system reached through OSGi service
 * trackers. A lazily created singleton opens trackers for the type factory, repositories and
 * routing services, and builds the shared DESUtil that does the type creation, storage, encoding
 * and decoding. The static submit path turns a publishable record into event types, stores them,
 * then checks the DES connection alias to build either a success or a not-connected result. When
 * the stored provider name no longer matches the encoded record name, the record is renamed,
 * re-registered and rewritten to its package. close clears the singleton so the next instance()
 * call rebuilds everything.
 */
package com.wm.app.b2b.server.digital.event.services;

import com.zallador.events.Event;
import com.zallador.events.routing.EventRouting;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.InterestList;
import com.zallador.events.type.EventType;
import com.zallador.events.type.repository.AnnotationTypeRepository;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;
import com.zallador.is.osgi.OSGiServiceHelper;
import com.wm.app.b2b.broker.conv.RecordContext;
import com.wm.app.b2b.broker.conv.TypeCoderException;
import com.wm.app.b2b.broker.sync.SyncException;
import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.broker.sync.resources.SyncBundle;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.digital.event.services.resources.DigitalEventMessageBundle;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.des.EventObserver;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.ServerException;
import com.wm.util.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class DigitalEventManager {

	/**
	 * Created on the first instance() call and cleared by close().
	 */
	private static DigitalEventManager instance;
	/**
	 * Static so that the static submit path can use it without an instance; it is null until init
	 * reaches the DESUtil construction.
	 */
	private static DESUtil utilInstance;
	/**
	 * Package-visible and static; putType, encode and decode refresh it so that a change in the
	 * debug log level takes effect on the next call.
	 */
	static boolean debug = JournalLogger.isLogEnabledDebug(1, 159);

	public static final String WARNING = "warnings";
	public static final String WARNING_MSG = "warningMessage";
	public static final String WARNING_CODE = "warningCode";
	/**
	 * Looked up in submit to decide whether a connection to DES counts as enabled.
	 */
	public static final String DES_ALIAS_NAME = "IS_DES_CONNECTION";

	private ServiceTracker typeFactoryTracker;
	private ServiceTracker repositoriesTracker;
	private ServiceTracker routingTracker;
	private ServiceReference eventRoutingServiceReference;
	private EventRouting eventRouting;
	private boolean initialized = false;
	private AnnotationTypeRepository annotationRepo;
	private TypeRepository typeRepo;
	/**
	 * Names of event types already added to interestList, so each type is added to it once.
	 */
	private Set<String> producerStatusObserverSet = new HashSet<String>();
	EventObserver producerEventObserver = null;
	/**
	 * Returned when the producer observer is registered, starting with no event types;
	 * registerProducerStatusObserver extends it type by type.
	 */
	InterestList interestList = null;

	/**
	 * Builds and initializes the manager on first use; later calls return the same object until
	 * close() resets it.
	 */
	public static DigitalEventManager instance() throws ServerException {
		if (instance == null) {
			instance = new DigitalEventManager();
			instance.init();
		}

		return instance;
	}

	/**
	 * Any Throwable is logged and swallowed, so a failure leaves initialized false if it happens
	 * before that flag is set, and later calls then throw error 9005 or 159.2.
	 */
	private void init() throws ServerException {
		try {

			typeFactoryTracker = new ServiceTracker(OSGiServiceHelper.getBundleContext(), "com.zallador.events.type.TypeFactory", null);
			typeFactoryTracker.open();
			repositoriesTracker = new ServiceTracker(OSGiServiceHelper.getBundleContext(), "com.zallador.events.type.repository.Repositories", null);
			repositoriesTracker.open();
			routingTracker = new ServiceTracker(OSGiServiceHelper.getBundleContext(), "com.zallador.events.routing.EventRouting", null);
			routingTracker.open();
			// getService returns whatever routing service is tracked at this moment, which may be
			// null if none is registered yet.
			eventRouting = (EventRouting) routingTracker.getService();
			utilInstance = new DESUtil(typeFactoryTracker, repositoriesTracker);
			initialized = true;
			JournalLogger.logInfo(1, 159);
			
			producerEventObserver = new EventObserver();
			// Runs after initialized is set, so a failure here still leaves the manager marked
			// initialized but with no interest list.
			interestList = eventRouting.registerSendingObserver(producerEventObserver, new EventType[0]);
		} catch (Throwable ex) {
			Server.logError(ex);
			JournalLogger.logError(2, 159);
		}
	}
	
	/**
	 * Registers the document type with DES and reports the result.
	 * @param nsrec
	 * @param debugFlag
	 * @return
	 * @throws SyncException
	 */
	public static IData submit(NSRecord nsrec, boolean debugFlag) throws SyncException {
		// The event types are created and stored before the alias check, so they stay stored even
		// when the result reports no connection.
		if (debugFlag) {
			System.out.println("*** DESUtil.submit " + (nsrec != null ? nsrec.getNSName().getFullName() : "null"));
		}
		IData data = IDataFactory.create();
		IDataCursor idc = data.getCursor();
		ArrayList<IData> warnings = new ArrayList<IData>();

		try {
			// A non-publishable record skips all work and yields an empty result.
			if (nsrec.isPublishable()) {
				if (utilInstance == null) {
					throw new ServerException(DigitalEventMessageBundle.class, "9005", "", nsrec.getNSName().getFullName());
				}

				String nsName = nsrec.getNSName().getFullName();
				EventType[] events = utilInstance.createType(nsName, nsrec, false, warnings);
				utilInstance.putType(events);
				// now we check if we were able to connect to DES
				ConnectionAlias alias = DispatchFacade.getRuntimeConfiguration().getConnectionAlias(DES_ALIAS_NAME);
				// A missing alias counts as connected; only an alias that exists and is disabled
				// yields the unsuccessfulPDTs report.
				if (alias != null && !alias.isEnabled()) {
					data = reportNotConnect(nsName);
				} else {
					setTypeDef(nsrec);
					// Resets the sync state only after any provider-name fix in setTypeDef has
					// been written.
					SyncStateManager.current().getSyncState(nsrec.getNSName()).reset();
					IDataUtil.put(idc, "successfulPDTs", new String[] {nsName});
					TriggerManager.getDefault().reregisterAssociatedTriggers(nsrec.getNSName().getFullName());
					if (warnings.size() > 0) {
						// Moves the cursor to the end so the warnings entry follows
						// successfulPDTs.
						idc.last();
						IDataUtil.put(idc, "warnings", warnings.toArray(new IData[warnings.size()]));
					}
					// Adds isSuccessful only when no entry with that key already exists.
					if (!idc.first("isSuccessful")) {
						IDataUtil.put(idc, "isSuccessful", "true");
					}
				}
			}
			return data;
		} catch (Exception ex) {
			throw new SyncException(ex);
		}
	}

	public EventType[] createType(String nsName, NSRecord nsr, boolean inLine, ArrayList<IData> warnings) throws ServerException {
		if (!initialized) {
			throw new ServerException(DigitalEventMessageBundle.class, "9005", "", nsName);
		}
		return utilInstance.createType(nsName, nsr, inLine, warnings);
	}

	public void putType(EventType[] eventTypes) throws Exception {
		// putType, encode and decode each refresh the debug flag and then refuse to run before a
		// successful init.
		debug = JournalLogger.isLogEnabledDebug(1, 159);
		if (!initialized) {
			throw new ServerException(DigitalEventMessageBundle.class, "159.2", "");
		}
		utilInstance.putType(eventTypes);
	}

	public Event encode(NSRecord nsr, IData data) throws Exception {
		debug = JournalLogger.isLogEnabledDebug(1, 159);
		if (!initialized) {
			throw new ServerException(DigitalEventMessageBundle.class, "159.2", "");
		}
		return utilInstance.encode(nsr, data);
	}

	/**
	 * The outer contains check avoids taking the lock in the usual case, and the add inside the
	 * lock decides whether this thread registers the type, so interestList gets a given name only
	 * once.
	 */
	public void registerProducerStatusObserver(Event event) throws EventRoutingException {
		String name = event.getTypeDefinition().getFullyQualifiedName();
		if (!producerStatusObserverSet.contains(name)) {
			synchronized (producerStatusObserverSet) {
				if (producerStatusObserverSet.add(name)) {
					interestList.addEventTypes(new EventType[]{event.getTypeDefinition()});
				}
			}
		}
	}

	public IData decode(Event event, NSRecord nsr) throws Exception {
		debug = JournalLogger.isLogEnabledDebug(1, 159);
		if (!initialized) {
			throw new ServerException(DigitalEventMessageBundle.class, "159.2", "");
		}
		return utilInstance.decode(event, nsr);
	}

	/**
	 * Closing the trackers and clearing the singleton means the next instance() call opens new
	 * trackers and registers a new observer.
	 */
	public void close() {
		if (typeFactoryTracker != null) {
			typeFactoryTracker.close();
		}
		if (repositoriesTracker != null) {
			repositoriesTracker.close();
		}
		if (routingTracker != null) {
			routingTracker.close();
		}
		eventRouting = null;
		instance = null;
		initialized = false;
	}

	public EventRouting getEventRoutingInstance() {
		return eventRouting;
	}

	/**
	 * Returns null when no Repositories service is tracked; otherwise it caches that service's
	 * type repository in typeRepo before the lookup.
	 */
	public EventType getUniqueEventType(String typeName) throws RepositoryException {
		EventType type = null;
		Repositories repositories = (Repositories) repositoriesTracker.getService();
		if (repositories != null) {
			typeRepo = repositories.getTypeRepository();
			type = typeRepo.getUniqueEventType(typeName);
		}

		return type;
	}

	private static IData setTypeDef(NSRecord nsrec) throws SyncException {
		Namespace ns = Namespace.current();
		boolean nameChanged = false;
		try {
			EventDescription ed = nsrec.getEventDescription();
			Name name = ed.getBrokerEventTypeName();
			String name_string = name.toString();
			String recName = nsrec.getNSName().getFullName();
			String formattedRecName = DESUtil.encodeEventName(recName, false);
			// Compares the stored provider name with the encoded record name; for example, a
			// record whose stored name differs from DESUtil.encodeEventName(recName, false) takes
			// the rename path.
			if (!name_string.equals(formattedRecName)) {
				name_string = formattedRecName;
				nameChanged = true;
				JournalLogger.logInfo(998, 153, "Renaming provider definition for document type " + recName + ". " + 
						"Note: the document type name and its provider definition must match when connecting to DES.");
			}

			// Unregisters while the description still holds the old name, then sets the new name
			// and writes the record to the namespace and to disk.
			if (nameChanged) {
				EventTypeRegistry.current().unregister(nsrec);
				name = Name.create(name_string);
				ed.setBrokerEventTypeName(name);
				putNode(ns, nsrec);
			}

			RecordContext context = new RecordContext();
			return context.packageResult();
		} catch (Exception ex) {
			throw new SyncException(ex);
		}
	}

	/**
	 * Puts the record into the namespace and writes it to the package's node.ndf.
	 * 
	 * @param ns
	 * @param record
	 * @throws TypeCoderException
	 */
	public static void putNode(final Namespace ns, final NSRecord record) throws TypeCoderException {
		// Put the new node into the namespace
		ns.putNode(record);
		// Write the new node to the server's node.ndf file
		final NSName nsName = record.getNSName();
		// The cast assumes the record belongs to a server package whose store can write node.ndf.
		final com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) record.getPackage();
		final Values val = new Values();
		val.put("record", record.getValues());
		try {
			// The record's values are stored under the key "record"; an IOException is rethrown as
			// a TypeCoderException after the in-memory namespace has already been updated.
			pkg.getStore().addToNode(nsName, "node.ndf", val);
		} catch (IOException e) {
			throw new TypeCoderException(e);
		}
	}

	/**
	 * Builds a result with the record name under unsuccessfulPDTs and one error entry holding
	 * message 16 in the current invoke locale.
	 */
	private static IData reportNotConnect(String nsName) {
		// report that we were NOT able to connect to DES
		IData badResult = IDataFactory.create();
		String[] badNode = {nsName};
		IDataCursor bdc = badResult.getCursor();
		IDataUtil.put(bdc, "unsuccessfulPDTs", badNode);

		LocalizedMessage msg = new LocalizedMessage(SyncBundle.class, "16", null);
		IData errorMsg = IDataFactory.create();
		IDataCursor idc = errorMsg.getCursor();
		IDataUtil.put(idc, "errorMessage", msg.getLocalizedMessage(InvokeState.getCurrentLocale()));
		IData[] ierrors = {errorMsg};

		IDataUtil.put(bdc, "errors", ierrors);
		IDataUtil.put(idc, "isSuccessful", "false");
		return badResult;
	}

}
