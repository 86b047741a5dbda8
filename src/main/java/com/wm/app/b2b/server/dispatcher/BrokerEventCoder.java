/*
 * Converts between dispatcher messages and Broker events, using the namespace and event type
 * registry captured at class load. encode looks up the publishable record named by the message
 * type and gets the body through decodeToIData. It then either reuses a BrokerEvent found in that
 * body or serializes the body with the shared coder. decode goes the other way: it resolves the
 * event type name to a record, copies receipt and redelivery data into headers, stores either the
 * raw bytes or a wrapper IData as the data, and picks a message ID. The inner coder returned by
 * create exposes decodeToIData through the dispatcher coder interface.
 */
package com.wm.app.b2b.server.dispatcher;

import COM.activesw.api.client.BrokerEvent;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoderFactory;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.broker.coder.BrokerCoderFactory;
import com.wm.broker.coder.BrokerCoderRuntimeException;
import com.wm.broker.coder.IBrokerCoder;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.BrokerUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.text.UUID;

import java.io.IOException;

public class BrokerEventCoder implements IDispatcherMessageCoderFactory {

	/**
	 * Coder ID given to each message built by decode and returned by getCoderId of the inner
	 * coder.
	 */
	public static final String DISPATCHER_MESSAGE_CODER_ID = "BrokerEventCoder";

	/**
	 * Namespace and registry are captured once when the class loads; every record and type lookup
	 * in this class goes through these instances.
	 */
	protected static Namespace _nameSpace = Namespace.current();

	protected static EventTypeRegistry _eventRegistry = EventTypeRegistry
			.current();

	/**
	 * One coder instance is shared by encode and decodeToIData to turn IData into bytes and back,
	 * laid out against a record.
	 */
	protected static IBrokerCoder _coder = BrokerCoderFactory
			.create(1);

	private static final boolean _debug = false;

	private static final String PUBLISH_USE_PIPELINE_BROKER_EVENT_PROPERTY = "watt.server.publish.usePipelineBrokerEvent";
	/**
	 * When true, encode sends a BrokerEvent stored under $brokerEvent in the body instead of
	 * encoding the body; defaults to false.
	 */
	protected static final boolean _usePipelineBrokerEvent = Config
			.getBooleanProperty(false,
					PUBLISH_USE_PIPELINE_BROKER_EVENT_PROPERTY);

	/*
	 * this property determines if we should keep the original message for
	 * document redelivery.
	 */
	private static final boolean _redeliverOriginalMessage = Config
	        .getBooleanProperty(false,
	                "watt.server.dispatcher.messageStore.redeliverOriginalMessage");

	/**
	 * Key passed to BrokerUtil.retrieveStringValue in decode; its value becomes the message ID
	 * only when the lookup under _uuid yields nothing.
	 */
	private static final byte[] _tid = new byte[] { 116/* 't' */, 114/* 'r' */,
			97/* 'a' */, 99/* 'c' */, 107/* 'k' */, 73/* 'I' */, 100/* 'd' */};

	/**
	 * Key for the first message ID lookup in decode; a non-empty value found under it wins over
	 * every other ID source.
	 */
	private static final byte[] _uuid = new byte[] { 117/* 'u' */, 117/* 'u' */,
			105/* 'i' */, 100/* 'd' */};

	public static BrokerEvent encode(DispatcherMessage msg)
			throws InvalidDocumentException {
		String pubRecordName = msg.getType();
		JournalLogger.logDebugPlus(4, 2, 98, pubRecordName);
		NSRecord pubRecord = (NSRecord) _nameSpace.getNode(pubRecordName);
		if (pubRecord == null) {
			throw new InvalidDocumentException(
					DispatchExceptionBundle.class,
					DispatchExceptionBundle.NO_PUBRECORD, "", pubRecordName);
		}
		EventDescription ed = pubRecord.getEventDescription();
		if (ed == null) {
			throw new InvalidDocumentException(
					DispatchExceptionBundle.class,
					DispatchExceptionBundle.NOT_PUB_RECORD, "",
					pubRecordName);
		}

		// The new event takes its type name from the record's event description, not from the
		// message.
		String eventName = ed.getBrokerEventTypeName().toString();

		BrokerEvent be = null;
		try {
			// Passing false leaves the message untouched: a byte body is decoded into a fresh
			// IData but is not stored back.
			IData body = decodeToIData(msg, /* changeBodyToIData */false);

			/*
			 * reuse a BrokerEvent carried in the pipeline's body if enabled
			 */
			if (body != null && _usePipelineBrokerEvent) {
				IDataCursor ic = body.getCursor();
				Object o = IDataUtil.get(ic, "$brokerEvent");
				if (o != null && o instanceof BrokerEvent) {
					be = (BrokerEvent) o;
				}
				ic.destroy();
			}

			if (be == null) {
				// The body is encoded against the record's layout, and the bytes are wrapped as an
				// event of eventName.
				byte[] b = _coder.encodeToBytes(body, pubRecord);
				be = BrokerEvent.fromBinData(null, b, eventName);
				b = null;
			}
			return be;
		} catch (Exception e) {
			// Any failure inside the try, including one from decodeToIData, is reported as
			// INVALID_DOCUMENT with the record name and the cause's message.
			Object[] args = new Object[] { pubRecordName, e.getMessage() };
			throw new InvalidDocumentException(
					DispatchExceptionBundle.class,
					DispatchExceptionBundle.INVALID_DOCUMENT, "", args);
		}
	}

	public static DispatcherMessage decode(BrokerEvent be)
			throws InvalidDocumentException, CommException {

		return decode(be, /* headerOnly */false);
	}

	public static DispatcherMessage decode(BrokerEvent be,
			boolean headerOnly) throws InvalidDocumentException, CommException {
		try {
			Name eventName = Name.create(be.getTypeName());
			// Maps the Broker type name back to a namespace record name; null means no record is
			// registered for that type.
			NSName pubRecordName = _eventRegistry.resolve(eventName);
			if (pubRecordName == null) {
				throw new InvalidDocumentException(
						DispatchExceptionBundle.class,
						DispatchExceptionBundle.NO_PUBRECORD, "",
						eventName.toString());
			}
			NSRecord record = (NSRecord) _nameSpace.getNode(pubRecordName);
			EventDescription eventDesp = null;
			// The assignment inside the condition keeps the event description for the storage type
			// checks below.
			if (record == null
					|| (eventDesp = record.getEventDescription()) == null) {
				throw new InvalidDocumentException(
						DispatchExceptionBundle.class,
						DispatchExceptionBundle.NOT_PUB_RECORD, "",
						pubRecordName.getFullName());
			}

			byte[] b = be.toBinData();

			// The receipt ID becomes the reid header and, for storage type 1, the last-resort
			// message ID.
			String receiptId = BrokerUtil.retrieveEventID(b);

			DispatcherMessage msg = new DispatcherMessage(
					BrokerEventCoder.DISPATCHER_MESSAGE_CODER_ID);

			msg.setType(pubRecordName.getFullName());
			msg.setHeader("TPT",
					"BROKER");
			msg.setHeader("rseqn", String.valueOf(be
					.getReceiptSequenceNumber()));
			msg.setHeader("reid", receiptId);
			msg.setHeader("delc", Integer.toString(be
					.getRedeliveryCount()));

			String uuid = BrokerUtil.retrieveStringValue(b, _uuid);

			// With headerOnly the data is an IData holding the event and its locale instead of the
			// raw bytes; the bytes are still read above and below for the IDs.
			if (!headerOnly)
				msg.setData(b);
			else
				msg.setData(buildIDataEventWrapper(be));

			// ID precedence: the value under _uuid, then the value under _tid, then a new
			// formatted UUID for storage type 0 or the receipt ID for type 1. For other storage
			// types with neither key present, no ID is set.
			if (uuid != null && uuid.length() > 0) {
				msg.setMsgID(uuid);
			} else {
				String trackId = BrokerUtil.retrieveStringValue(b, _tid);
				if (trackId != null && trackId.length() > 0) {
					msg.setMsgID(trackId);
				} else if (eventDesp.getStorageType() == 0) {
					msg.setMsgID(UUID.generateFormattedMessage());
				} else if (eventDesp.getStorageType() == 1) {
					msg.setMsgID(receiptId);
				}
			}
			b = null;

			// PTYPE mirrors storage types 0 and 1; other storage types get no PTYPE header.
			if (eventDesp.getStorageType() == 0) {
				msg.setHeader("PTYPE",
						"0");
			} else if (eventDesp.getStorageType() == 1) {
				msg.setHeader("PTYPE",
						"1");
			}
			return msg;
		} catch (BrokerCoderRuntimeException bce) {
			// Coder runtime failures are logged with the event type name and rethrown as
			// InvalidDocumentException.
			Object[] args = new Object[] { be.getTypeName(), bce };
			JournalLogger.logError(3, 98, args);
			throw new InvalidDocumentException(bce);
		}
	}

	/**
	 * Returns an empty IData when there is no data, a decoded IData for a byte[] body, a stored
	 * IData as is, and null for any other data type. For example, a byte[] body with
	 * changeBodyToIdata true is decoded once and replaced, so the next call returns that IData
	 * without decoding.
	 */
	public static IData decodeToIData(DispatcherMessage message,
			boolean changeBodyToIdata) throws InvalidDocumentException,
			CommException {
		try {
			Object storedData = message.getData();
			if (storedData == null) // we create an empty map
				return IDataFactory.create();
			if (storedData instanceof byte[]) {
				NSRecord record = (NSRecord) _nameSpace
						.getNode(message.getType());
				if (record == null)
					throw new InvalidDocumentException(
							DispatchExceptionBundle.class,
							DispatchExceptionBundle.NOT_PUB_RECORD, "",
							message.getType());
				byte[] b = (byte[]) storedData;
				// keep a reference to original message
				if (changeBodyToIdata && _redeliverOriginalMessage) {
					// The original bytes are kept only when the body is being replaced and the
					// redelivery property is set.
					message.set_originalData(storedData);
				}
				IData data = _coder.decodeFromBytes(b, record);

				if (changeBodyToIdata) {
					// Replacing the data makes later calls take the IData branch directly.
					message.setData(data);
				}
				return data;
			} else if (storedData instanceof IData) {
				return (IData) storedData;
			}
			return null;
		} catch (BrokerCoderRuntimeException bce) {
			Object[] args = new Object[] { message.getType(), bce };
			JournalLogger.logError(3, 98, args);
			throw new InvalidDocumentException(bce);
		} catch (IOException bce) {
			// I/O failures become CommException, while coder failures above become
			// InvalidDocumentException.
			Object[] args = new Object[] { message.getType(), bce };
			JournalLogger.logError(3, 98, args);
			throw new CommException(bce);
		}
	}

	public static NSName getNameForBrokerEvent(BrokerEvent be) {
		return getNameForBrokerEvent(be.getTypeName());
	}

	/**
	 * Only consults the event registry; returns null for an unregistered type without touching the
	 * namespace.
	 */
	public static NSName getNameForBrokerEvent(String brokerEventName) {
		Name eventName = Name.create(brokerEventName);
		return _eventRegistry.resolve(eventName);
	}

	/**
	 * A node that is not an NSRecord is reported as NOT_PUB_RECORD through the ClassCastException
	 * catch, and a null name is shown as "null" there.
	 */
	public static final EventDescription getEventDescription(
			NSName pubRecordName) throws InvalidDocumentException {
		NSRecord pubRecord = null;
		EventDescription ed = null;
		try {
			pubRecord = (NSRecord) _nameSpace.getNode(pubRecordName);
			if (pubRecord == null) {
				throw new InvalidDocumentException(
						DispatchExceptionBundle.class,
						DispatchExceptionBundle.NO_PUBRECORD, "",
						pubRecordName.getFullName());
			}
			ed = pubRecord.getEventDescription();
			if (ed == null) {
				throw new InvalidDocumentException(
						DispatchExceptionBundle.class,
						DispatchExceptionBundle.NOT_PUB_RECORD, "",
						pubRecordName.getFullName());
			}
		} catch (ClassCastException cce) {
			throw new InvalidDocumentException(
					DispatchExceptionBundle.class,
					DispatchExceptionBundle.NOT_PUB_RECORD, "",
					(pubRecordName == null ? "null" : pubRecordName
							.getFullName()));
		}
		return ed;
	}

	/**
	 * Each call returns a new inner coder bound to this factory instance.
	 */
	public IDispatcherMessageCoder create() throws CommException {
		return new BrokerEventDispatcherMessageCoder();
	}

	class BrokerEventDispatcherMessageCoder implements
			IDispatcherMessageCoder {
		public IData decodeToIData(DispatcherMessage message,
				boolean changeBodyToIdata) throws InvalidDocumentException,
				CommException {
			// Delegates to the static method, so interface callers get the same null, byte[] and
			// IData handling.
			return BrokerEventCoder.decodeToIData(message,
					changeBodyToIdata);
		}

		public String getCoderId() {
			return BrokerEventCoder.DISPATCHER_MESSAGE_CODER_ID;
		}
	}

	/**
	 * Wraps the event under $brokerEvent and adds an _env IData whose locale is read from the
	 * event's _env struct. Any exception while reading it, or a null event, leaves locale null.
	 */
	private static IData buildIDataEventWrapper(BrokerEvent be) {
		IData data = IDataFactory.create();
		IDataCursor ic = data.getCursor();
		IDataUtil.put(ic, "$brokerEvent", be);

		/*
		 * find the locale if it exists
		 */

		String locale = null;
		if (be != null) {
			try {
				BrokerEvent envelope = be.getStructFieldAsEvent("_env");
				locale = envelope.getStringField("locale");
			} catch (Exception e) {
				// doesn't exist
			}
		}

		IData env = IDataFactory.create();
		ic = env.getCursor();
		IDataUtil.put(ic, "locale", locale);

		// Reopens a cursor on the outer data; only this last cursor is destroyed.
		ic = data.getCursor();
		IDataUtil.put(ic, "_env",env);
		ic.destroy();
		return data;
	}
}
