/*
 * Converts a document type (NSRecord) between a plain document and a publishable one, in both
 * directions. The public transform entry points resolve a connection alias, then transformTo picks
 * a direction from record.isPublishable() and a target from the alias type: a UM channel, DES
 * submission through DigitalEventManager, or a broker event type handled through a
 * BrokerAdminClient. Every forward path appends an optional "_env" reference as the record's last
 * field, and every reverse path removes the last field, so the two depend on that ordering. Each
 * change is written to the namespace and to node.ndf by putNode, and sync state is kept per record
 * NSName in SyncStateManager.
 */
package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerPacked;

import com.wm.app.b2b.broker.BrokerUtil;
import com.wm.app.b2b.broker.UMUtil;
import com.wm.app.b2b.broker.resources.ConverterExceptionBundle;
import com.wm.app.b2b.broker.sync.BrokerSynchronizer;
import com.wm.app.b2b.broker.sync.SyncException;
import com.wm.app.b2b.broker.sync.SyncState;
import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.digital.event.services.DESUtil;
import com.wm.app.b2b.server.digital.event.services.DigitalEventManager;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.DESConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.Namespace;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.ProtobufUtil;

import java.io.IOException;

/**
 * Class that handles "mechanics" of converting an NSRecord to a dynamically constructed 
 * activeBroker event type and back.
 */
public class Transformer {
	
	/**
	 * Name of the envelope field added to publishable records; if a record already has a field
	 * with this name, every forward transform refuses it.
	 */
	static final String ENV_FIELD_NAME = "_env";
	/**
	 * Document type that the "_env" field refers to; the forward transforms look it up in the
	 * namespace, and a failed lookup ends in a wrapped TypeCoderException.
	 */
	static final NSName ENV_NSNAME = NSName.create("pub.publish:envelope");
	static final String IS_SUCCESSFUL = "isSuccessful";
	/**
	 * Prefix for event type names generated while connected; genEventTypeName returns names that
	 * already start with this or with OFFLINE_prefix unchanged.
	 */
	public static final String WEBM_EVENT_DSCP_prefix = "wm::is::";
	/**
	 * Prefix for names generated while not connected; getOfflineETName may add "_1", "_2" and so
	 * on to make such a name unique.
	 */
	public static final String OFFLINE_prefix = "wm::offline::";

	/**
	 * A non-empty aliasName is used; otherwise the runtime default alias is used. If neither gives
	 * a name, the alias stays null and transformTo takes the broker path. The aliasName argument
	 * itself is passed on as the alias name stored in any new EventDescription, not the resolved
	 * default name.
	 */
	public static IData transform(
		Namespace ns,
		String name,
		int timeToLive,
		int storageType,
		boolean isCascaded,
		String aliasName)
		throws Exception {
		
		RuntimeConfiguration rt =
			DispatchFacade.getRuntimeConfiguration();
		
		String aliasToUse = null;
		if(aliasName != null && aliasName.length()>=1) {
			aliasToUse = aliasName;
		} else {
			aliasToUse = rt.getDefaultConnectionAliasName();
		}
		
		ConnectionAlias alias = null;
		if (aliasToUse != null) {
			alias = rt.getConnectionAlias(aliasToUse);
		}

		IData result =
			transformTo(
				ns,
				name,
				timeToLive,
				storageType,
				isCascaded,
				alias,
				aliasName);
		return result;
	}
	
	
	public static IData transform(
		Namespace ns,
		String name,
		int timeToLive,
		int storageType,
		boolean isCascaded)
		throws Exception {

		// Same as the six-argument form with a null alias name, so the runtime default alias picks
		// the target.
		return transform(ns, name, timeToLive, storageType, isCascaded, null);
	}

	
	/*
	   * Based on connection alias inspect and dispatch to appropriate 
	   * transform function.
	   */
	private static IData transformTo(
		Namespace ns,
		String name,
		int timeToLive,
		int storageType,
		boolean isCascaded,
		ConnectionAlias alias,
		String pdtAliasName)
		throws TypeCoderException, SyncException {
		
		NSName nsName = NSName.create(name);
		
		NSRecord record;
		// Any failure to fetch the node becomes CANNOT_GET_RECORD for the input name. This
		// includes a node that is not an NSRecord, because the cast is inside the try.
		try {
			record = (NSRecord) ns.getNode(nsName);
		} catch (Exception e) {
			throw new TypeCoderException(
				ConverterExceptionBundle.class,
				ConverterExceptionBundle.CANNOT_GET_RECORD,
				null,
				name);
		}
		
		IData result;
		// A publishable record is turned back into a plain one, and any other record is made
		// publishable. Within each direction, a UM or DES alias picks its own method, and a null
		// alias or any other type uses the broker-based methods.
		if (record.isPublishable()) {
			if (alias != null && alias.getType().equals(ConnectionAlias.TYPE.UM)) {
				result = transformUMToRecord(ns, record, (UMConnectionAlias) alias);
			} else if (alias != null && alias.getType().equals(ConnectionAlias.TYPE.DES)) {
				result = transformDESToRecord(ns, record, (DESConnectionAlias) alias);
			} else {
				result = transformToRecord(ns, record, isCascaded);
			}
		} else {
			if (alias != null && alias.getType().equals(ConnectionAlias.TYPE.UM)) {
				result = transformRecordToUM(ns, record, name, timeToLive, storageType, (UMConnectionAlias) alias, pdtAliasName);
			} else if (alias != null && alias.getType().equals(ConnectionAlias.TYPE.DES)) {
				result = transformRecordToDES(ns, record, name, timeToLive, storageType, (DESConnectionAlias) alias, pdtAliasName);
			} else {
				result = transformToEventDescription(ns, record, name, timeToLive, storageType, isCascaded, pdtAliasName);
			}
		}			
		return result;
	}


	/*
	   * Remove UM EventDescription from record and delete event on broker
	   */
	private static IData transformUMToRecord(Namespace ns, NSRecord record, UMConnectionAlias alias) throws SyncException, TypeCoderException {
		EventDescription ed = record.getEventDescription();
		ed.getBrokerEventTypeName();
		SyncState syncStatus =
			SyncStateManager.current().getSyncState(record.getNSName());
		syncStatus.getStatus();

		// The sync state is destroyed and the record unregistered before transform(record, null)
		// clears the event description. The ed and syncStatus taken above stay in hand for the
		// provider deletion at the end.
		SyncStateManager.current().getSyncState(record.getNSName()).destroy();
		EventTypeRegistry.current().unregister(record);
		NSRecordUtil.transform(record, null);
		// remove _env field
		int fieldCount = record.getFieldCount();
		record.removeField(fieldCount - 1);
		putNode(ns, record);
		// The UM channel is deleted only after the plain record has been persisted, so a failure
		// here leaves the record already converted locally.
		UMUtil.deleteOnProvider(ed, syncStatus, alias);
		
		IData result = IDataFactory.create();
		IDataCursor idc = result.getCursor();
		IDataUtil.put(idc, IS_SUCCESSFUL, "true");
		return result;
	}

	/*
	   * Remove DES EventDescription from record
	   */
	private static IData transformDESToRecord(Namespace ns, NSRecord record, DESConnectionAlias alias) throws SyncException, TypeCoderException {
		EventDescription ed = record.getEventDescription();
		ed.getBrokerEventTypeName();
		SyncState syncStatus =
			SyncStateManager.current().getSyncState(record.getNSName());
		syncStatus.getStatus();

		// Same steps as the UM reverse path, but with no provider call: the record is cleared,
		// loses its last field and is persisted.
		SyncStateManager.current().getSyncState(record.getNSName()).destroy();
		EventTypeRegistry.current().unregister(record);
		NSRecordUtil.transform(record, null);
		// remove _env field
		int fieldCount = record.getFieldCount();
		record.removeField(fieldCount - 1);
		putNode(ns, record);
		
		IData result = IDataFactory.create();
		IDataCursor idc = result.getCursor();
		IDataUtil.put(idc, IS_SUCCESSFUL, "true");
		return result;
	}

	
	/**
	 * Remove the event description from the record and, when cascaded and connected,
	 * delete the event type on the broker.
	 */
	public static IData transformToRecord(
		Namespace ns,
		NSRecord record,
		boolean isCascaded)
		throws TypeCoderException, SyncException {
			
		BrokerAdminClient client = getClient();
		return transformToRecord(client, ns, record, isCascaded);
	}

	
	public static IData transformToRecord(
		BrokerAdminClient client,
		Namespace ns,
		NSRecord record,
		boolean isCascaded)
		throws TypeCoderException {
			
		// The broker name is read before transform(record, null) clears the description, because
		// deleteEventTypeDef needs it at the end.
		EventDescription ed = record.getEventDescription();
		Name eventTypeName = ed.getBrokerEventTypeName();

		SyncState syncStatus =
			SyncStateManager.current().getSyncState(record.getNSName());
		int status = syncStatus.getStatus();
		// Only a cascaded record, while connected, has a status-5 sync state reset. The status is
		// then read again, so the delete test below sees the value after the reset.
		if (status == 5
			&& isCascaded
			&& isConnect()) {
			// reset the sync status of a cascaded record in status 5 before removing it
			syncStatus.reset();
			status = syncStatus.getStatus();
		}

		SyncStateManager.current().getSyncState(record.getNSName()).destroy();
		EventTypeRegistry.current().unregister(record);
		NSRecordUtil.transform(record, null);
		// remove _env field
		int fieldCount = record.getFieldCount();
		record.removeField(fieldCount - 1);
		putNode(ns, record);
		// The broker event type is deleted only when the status is not 5 after the possible reset
		// and the record is cascaded with a live connection. Otherwise only the local record
		// changes.
		if (status != 5 && isCascaded && isConnect()) {
			deleteEventTypeDef(client, eventTypeName);
		}
		IData result = IDataFactory.create();
		IDataCursor idc = result.getCursor();
		IDataUtil.put(idc, "isSuccessful", "true");
		return result;
	}

	/**
	 * Convert record to a publishable document type with a dynamically created EventDescription.
	 */
	public static IData transformToEventDescription(
		Namespace ns,
		NSRecord record,
		String name,
		int timeToLive,
		int storageType,
		boolean isCascaded)
		throws TypeCoderException, SyncException {
			
		return transformToEventDescription(
			ns,
			record,
			name,
			timeToLive,
			storageType,
			isCascaded,
			null);
	}
	
	
	
	public static IData transformToEventDescription(
		Namespace ns,
		NSRecord record,
		String name,
		int timeToLive,
		int storageType,
		boolean isCascaded,
		String pdtAliasName)
		throws TypeCoderException, SyncException {
			
		BrokerAdminClient client = getClient();

		return transformToEventDescription(
			client,
			ns,
			record,
			name,
			timeToLive,
			storageType,
			isCascaded,
			pdtAliasName);
	}
	
	
	
	public static IData transformToEventDescription(
		BrokerAdminClient client,
		Namespace ns,
		NSRecord record,
		String name,
		int timeToLive,
		int storageType,
		boolean isCascaded)
		throws TypeCoderException {
			return transformToEventDescription(client, ns, record, name, timeToLive, storageType, isCascaded, null);
		}

	
	public static IData transformToEventDescription(
		BrokerAdminClient client,
		Namespace ns,
		NSRecord record,
		String name,
		int timeToLive,
		int storageType,
		boolean isCascaded,
		String pdtAliasName) 
	throws TypeCoderException {

		IData result = null;
		// The prefix follows the connection flag, not isCascaded. So a non-cascaded record
		// converted while connected gets a "wm::is::" name, which the offline branch then makes
		// unique. For example, "a.b:c" becomes "wm::is::a::b::c".
		Name eventTypeName =
			genEventTypeName(name, isCascaded, isConnect());

		try {
			// The broker's name rules are checked before anything is modified, so an invalid name
			// leaves the record untouched.
			BrokerPacked.validateEventTypeName(eventTypeName.toString());
		} catch (BrokerException e) {
			throw new TypeCoderException(
				ConverterExceptionBundle.class,
				ConverterExceptionBundle.INVALID_EVENTTYPE_NAME,
				"",
				eventTypeName.toString());
		}
		// A record that already carries "_env" is refused, which blocks converting the same record
		// twice.
		if (record.getFieldByName(ENV_FIELD_NAME) != null) {
			throw new TypeCoderException(
				ConverterExceptionBundle.class,
				ConverterExceptionBundle.ENV_FIELD_ALREADY_EXISTS,
				null,
				record.getNSName().toString());
		}
		// When cascaded and connected, BrokerUtil creates the broker event type, its result
		// becomes the return value, and the sync state is reset. Otherwise the EventDescription is
		// built locally under a name that the EventTypeRegistry does not yet resolve.
		if (isCascaded && isConnect()) {
			result =
				BrokerUtil.creatEventTypeDef(
					ns,
					client,
					eventTypeName,
					record,
					timeToLive,
					storageType,
					pdtAliasName);

			SyncStateManager.current().getSyncState(
				record.getNSName()).reset();
		} else { 
			eventTypeName = getOfflineETName(eventTypeName);
			
			EventDescription ed =
				EventDescription.create(pdtAliasName, eventTypeName, timeToLive, storageType);
			NSRecordUtil.transform(record, ed);
			record.register(); // so _env gets resolved!
		}


		try {
			// The optional _env reference is appended as the last field, which the reverse
			// transforms rely on. Any failure here, including a missing envelope type, is wrapped
			// after the record has already been given its event description.
			NSRecord envelope = (NSRecord) ns.getNode(ENV_NSNAME);
			// Put the record with _env into Namespace
			NSRecordRef envRef = new NSRecordRef(ns,ENV_FIELD_NAME,envelope,0);
			envRef.setOptional(true);
			record.addField(envRef);
			putNode(ns, record);
		} catch (Exception nse) {
			throw new TypeCoderException(nse);
		}

		// The broker path may already have produced a result; otherwise the caller gets a map with
		// isSuccessful set to "true".
		if (result == null) {
			result = IDataFactory.create();
			IDataCursor idc = result.getCursor();
			IDataUtil.put(idc, IS_SUCCESSFUL, "true");
		}
		return result;
	}
	
	
	
	/*
	   * Convert record to a publishable document type for a UM connection alias
	   * and create its channel when the alias is connected.
	   */
	public static IData transformRecordToUM(
		Namespace ns,
		NSRecord record,
		String name,
		int timeToLive,
		int storageType,
		UMConnectionAlias alias,
		String pdtAliasName)
		throws TypeCoderException {
		IData result = null;
			
		// With no name given, the record's full namespace name is used. For example, "folder:doc"
		// gives "wm::is::folder::doc" when the alias is connected.
		if(name==null) {
			name = record.getNSName().getFullName();
		}
		// isCascaded is fixed to true here, so only the alias connection state picks the prefix.
		Name eventTypeName =
			genEventTypeName(name, true, alias.isConnected());

		try {
			BrokerPacked.validateEventTypeName(eventTypeName.toString());
		} catch (BrokerException e) {
			throw new TypeCoderException(
				ConverterExceptionBundle.class,
				ConverterExceptionBundle.INVALID_EVENTTYPE_NAME,
				"",
				eventTypeName.toString());
		}
		if (record.getFieldByName(ENV_FIELD_NAME) != null) {
			throw new TypeCoderException(
				ConverterExceptionBundle.class,
				ConverterExceptionBundle.ENV_FIELD_ALREADY_EXISTS,
				null,
				record.getNSName().toString());
		}
			
		EventDescription ed =
			EventDescription.create(pdtAliasName, eventTypeName, timeToLive, storageType);
		NSRecordUtil.transform(record, ed);
		try {
			NSRecord envelope = (NSRecord) ns.getNode(ENV_NSNAME);
			// Put the record with _env into Namespace
			NSRecordRef envRef = new NSRecordRef(ns,ENV_FIELD_NAME,envelope,0);
			envRef.setOptional(true);
			record.addField(envRef);
			// compile the protobuf definition of the document type
			if(record.isUseProtoBuf()) {
				String protobufString = ProtobufUtil.doctypeToProtobuf(record);
				if(protobufString != null) {
					ProtobufUtil.compileProto(record, protobufString);
				}
			}
			putNode(ns, record);
		} catch (Exception nse) {
			throw new TypeCoderException(nse);
		}

		// The record is already persisted, so a channel failure does not undo the conversion. A
		// true or false result from createChannel both reset the sync state and differ only in log
		// level. A MessagingSubsystemException or a disconnected alias marks the state created on
		// IS.
		if (alias.isConnected()) {
			try {
				if (alias.createChannel(ed)) {
					JournalLogger.log(96, 153, new String[] {alias.formatChannelName(eventTypeName.toString()), alias.getName()});
				} else {
					JournalLogger.logDebugPlus(2, 97, 153, new String[] {alias.formatChannelName(eventTypeName.toString()), alias.getName()});
				}
				SyncStateManager.current().getSyncState(record.getNSName()).reset();
			} catch (MessagingSubsystemException e) {
				Server.logError(e);
				JournalLogger.logError(98, 153, new String[] {alias.formatChannelName(eventTypeName.toString()), alias.getName(), e.toString()});
				SyncStateManager.current().getSyncState(record.getNSName()).setCreatedOnIS();
			}
		} else {
			JournalLogger.logWarning(99, 153, new String[] {alias.formatChannelName(eventTypeName.toString()), alias.getName()});
			SyncStateManager.current().getSyncState(record.getNSName()).setCreatedOnIS();
		}
			
		if (result == null) {
			result = IDataFactory.create();
			IDataCursor idc = result.getCursor();
			IDataUtil.put(idc, IS_SUCCESSFUL, "true");
		}
		return result;
	}
	

	/*
	   * Convert record to a publishable document type for a DES connection alias
	   * and submit it to the digital event manager.
	   */
	public static IData transformRecordToDES(Namespace ns, NSRecord record, String name, int timeToLive, int storageType,
			DESConnectionAlias alias, String pdtAliasName) throws TypeCoderException {
		IData result = null;
			
		if(name == null) {
			name = record.getNSName().getFullName();
		}
		
		// The name comes from DESUtil.encodeEventName rather than genEventTypeName, and no broker
		// name validation is applied.
		Name eventTypeName = Name.create(DESUtil.encodeEventName(name, false));

		if (record.getFieldByName(ENV_FIELD_NAME) != null) {
			throw new TypeCoderException(ConverterExceptionBundle.class,
				ConverterExceptionBundle.ENV_FIELD_ALREADY_EXISTS, null,
				record.getNSName().toString());
		}
			
		EventDescription ed =
			EventDescription.create(pdtAliasName, eventTypeName, timeToLive, storageType);
		NSRecordUtil.transform(record, ed);
		try {
			NSRecord envelope = (NSRecord) ns.getNode(ENV_NSNAME);
			// Put the record with _env into Namespace
			NSRecordRef envRef = new NSRecordRef(ns,ENV_FIELD_NAME,envelope,0);
			envRef.setOptional(true);
			record.addField(envRef);
			putNode(ns, record);
		} catch (Exception nse) {
			throw new TypeCoderException(nse);
		}
		
		// Submission happens after the record is persisted. ServerException and SyncException are
		// wrapped, and a non-null submit result is returned as is.
		try {
			DigitalEventManager.instance();
			result = DigitalEventManager.submit(record, false);
		} catch (ServerException ex) {
			throw new TypeCoderException(ex);
		} catch (SyncException ex) {
			throw new TypeCoderException(ex);
		}
			
		if (result == null) {
			result = IDataFactory.create();
			IDataCursor idc = result.getCursor();
			IDataUtil.put(idc, IS_SUCCESSFUL, "true");
		}
		return result;
	}

	public static Name genEventTypeName(String name, boolean isCascaded, boolean isConnected) {
		
		String etName;

		// Already-prefixed names pass through unchanged, so feeding a generated name back in does
		// not stack prefixes.
		if(name.startsWith(WEBM_EVENT_DSCP_prefix) 
			|| name.startsWith(OFFLINE_prefix)) {
			etName = name;
		} else {
			char[] sArray = name.toCharArray();
			int count = 0;
			for (int i = 0; i < sArray.length; i++) {
				if (sArray[i] == ':' || sArray[i] == '.') {
					count++;
				} 
			}
			
			// Each ':' or '.' takes one extra slot, and index counts the separators already
			// written, which shifts later characters right. For "a.b:c", count is 2, dArray has 7
			// slots and reads "a::b::c". The result is then "wm::is::a::b::c" when connected, or
			// "wm::offline::a::b::c" otherwise.
			char[] dArray = new char[count + sArray.length];
			int index = 0;
			for (int j = 0; j < sArray.length; j++) {
				if (sArray[j] != ':' && sArray[j] != '.') {
					dArray[j + index] = sArray[j];
				} else {
					dArray[j + index] = ':';
					dArray[j + index + 1] = ':';
					index++;
				}
			}
		
			etName = new String(dArray);
			if(isConnected) {
				etName = Strings.cat(WEBM_EVENT_DSCP_prefix, etName);
			}
			else {
				etName = Strings.cat(OFFLINE_prefix, etName);
			}
		}
		return Name.create(etName);
	}

	protected static void deleteEventTypeDef(BrokerAdminClient client, Name eventTypeName) throws TypeCoderException {
		boolean foundEDT = true;
		String nameString = eventTypeName.toString();
		try {
			// A BrokerException from this probe is taken to mean the type is absent, and the
			// method then returns without changing anything.
			client.getEventAdminTypeDef(nameString);
		} catch (BrokerException ex) {
			foundEDT = false;
		}
		if (foundEDT) {
			try {
				// remove from the publish/subscribe lists only if nobody is subscribed
				String[] subscribedClientIds = client.getClientIdsWhichAreSubscribed(nameString);
				if (subscribedClientIds == null || subscribedClientIds.length == 0) {
					BrokerUtil.deleteFromCanSubscribeList(nameString);
					BrokerUtil.deleteFromCanPublishList(nameString);
				}
                               
				// The event type is destroyed whether or not clients are subscribed; only the list
				// removal above depends on that.
				client.destroyEventType(nameString, false);
			} catch (Exception e) {
				// On any failure, the name is added back to both lists before the error is
				// wrapped. This happens even when the lists were left untouched because
				// subscribers existed.
				BrokerUtil.addToCanSubscribeList(nameString);
				BrokerUtil.addToCanPublishList(nameString);
				throw new TypeCoderException(e);
			}
		}
	}
	
	
	/*
	 * given a webm event type name generate an 
	 * offline WEBM event name that is unique
	 */
	protected static Name getOfflineETName(Name eventTypeName) {
		EventTypeRegistry registry = EventTypeRegistry.current();

		Name tempName = eventTypeName;
		String typeNameString = eventTypeName.toString();
		String tempNameString = eventTypeName.toString();
		int surfix = 1;
		NSName temp;

		// Tries the base name, then base_1, base_2 and so on, always appending to the original
		// string rather than to the previous candidate. It returns the first name the registry
		// does not resolve. For example, if X and X_1 are registered, X_2 is returned.
		do {
			temp = null;

			temp = registry.resolve(tempName);
			if (temp != null) {
				tempNameString = Strings.cat(typeNameString, "_", String.valueOf(surfix));
				tempName = Name.create(tempNameString);
				surfix++;
			}
		} while (temp != null);
		
		return tempName;
	}
	
	
	/**
	 *	Returns the broker admin client of the converter.
	 *	@return BrokerAdminClient
	 */
	private static BrokerAdminClient getClient() throws SyncException {
		return Converter.getClient();
	}

	/**
	 * Updates the in-memory namespace first, then writes the record's values under the key
	 * "record" into node.ndf in its package store. The record's package must be a server Package
	 * for the cast to hold, and an IOException is wrapped.
	 */
	private static void putNode(Namespace ns, NSRecord record) throws TypeCoderException {
		// put the record into the ns
		ns.putNode(record);
		// write the record into node.ndf
		NSName nsName = record.getNSName();
		com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) record.getPackage();
		Values val = new Values();
		val.put("record", record.getValues());
		try {
			pkg.getStore().addToNode(nsName, "node.ndf", val);
		} catch (IOException e) {
			throw new TypeCoderException(e);
		}
	}	

	// check if we are connected to the broker or not
	private static boolean isConnect() {
		return BrokerSynchronizer.current().isConnect();
	}
	
	
	
	/**
	 * Re-targets an already publishable record to ed's connection alias, moving sync state from
	 * the given syncState onto the record's own entry.
	 */
	public static IData transformEventDescription(NSRecord record, String name, EventDescription ed, SyncState syncState) 
		throws ServiceException {
		
		IData result = IDataFactory.create();
		
		ConnectionAlias alias = DispatchFacade.getRuntimeConfiguration().getConnectionAliasOrNull(ed.getConnectionAliasName());
		
		// A null alias, or one that is neither UM nor DES, takes the broker branch. A clone of ed
		// is attached, and the state is copied before the source is destroyed so it is not lost.
		// The broker name is then added to the publish and subscribe lists, and an empty IData is
		// returned.
		if(alias == null || !(alias instanceof UMConnectionAlias || alias instanceof DESConnectionAlias)) {
			// adjust record
			NSRecordUtil.transform(record, (EventDescription) ed.clone());
			record.register();
		    SyncState targetState = SyncStateManager.current().getSyncState(record.getNSName());
		    SyncStateManager.copy(syncState, targetState);
		    syncState.destroy();
		    
			BrokerUtil.addToCanPublishList(ed.getBrokerEventTypeName().toString());
			BrokerUtil.addToCanSubscribeList(ed.getBrokerEventTypeName().toString());
		} else if(alias instanceof UMConnectionAlias) {

			UMConnectionAlias uma = (UMConnectionAlias) alias;
			EventDescription newED = (EventDescription) ed.clone();
			// Both flags are true here, so an unprefixed name always gets "wm::is::" whatever the
			// alias connection state.
			Name eventTypeName =
				genEventTypeName(name, true, true);
			newED.setBrokerEventTypeName(eventTypeName);

			// change event description
			NSRecordUtil.transform(record, newED);
			Namespace ns = com.wm.app.b2b.server.ns.Namespace.current();
			
			try {
				// Here the record is persisted before register(), the reverse of the broker
				// branch. A putNode failure is rethrown as a ServiceException.
				putNode(ns, record);	
			} catch (TypeCoderException e1) {
				throw new ServiceException("error changing record with new event description: " + e1.toString());
			}
			
			record.register(); // so _env gets resolved!
			
			SyncState targetState =
				SyncStateManager.current().getSyncState(record.getNSName());
			
			// The old state is destroyed without being copied; targetState is whatever
			// SyncStateManager returns for the record's name.
			syncState.destroy();
	
			if (uma.isConnected()) {
				try {
					if (uma.createChannel(newED)) {
						targetState.reset();
						JournalLogger.log(
							96,
							153,
							new String[] { uma.formatChannelName(eventTypeName.toString()), uma.getName()});
					} else {
						targetState.reset();
						JournalLogger.logDebugPlus(
							2,
							97,
							153,
							new String[] { uma.formatChannelName(eventTypeName.toString()), uma.getName()});
					}
				} catch (MessagingSubsystemException e) {
					// A failed channel creation marks the target deleted on the broker, whereas
					// transformRecordToUM marks the same failure created on IS.
					targetState.setDeletedOnBroker();
					Server.logError(e);
					JournalLogger.logError(
						98,
						153,
						new String[] { uma.formatChannelName(eventTypeName.toString()), uma.getName(), e.toString()});
				}
			} else {
				targetState.setCreatedOnIS();
				JournalLogger.logWarning(
					99,
					153,
					new String[] {
					    uma.formatChannelName(eventTypeName.toString()),
						uma.getName()});
			}
		} else if(alias instanceof DESConnectionAlias) {
			DESConnectionAlias desa = (DESConnectionAlias) alias;
			EventDescription newED = (EventDescription) ed.clone();
			// The DES branch encodes the name through DESUtil and returns the submit result; the
			// other branches return an empty IData.
			Name eventTypeName = Name.create(DESUtil.encodeEventName(name, false));

			newED.setBrokerEventTypeName(eventTypeName);

			// change event description
			NSRecordUtil.transform(record, newED);
			Namespace ns = com.wm.app.b2b.server.ns.Namespace.current();
			
			try {
				putNode(ns, record);
			} catch (TypeCoderException e1) {
				throw new ServiceException("error changing record with new event description: " + e1.toString());
			}
			
			record.register(); // so _env gets resolved!
			
			try {
				result = DigitalEventManager.submit(record, false);
			} catch (SyncException ex) {
				throw new ServiceException("error changing record with new event description: " + ex.toString());
			}
		}
		return result;
	}
}
