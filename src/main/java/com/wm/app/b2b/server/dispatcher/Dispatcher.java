package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.dispatcher.comms.BrokerProducer;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.AbstractOutboundDispatcher;
import com.wm.app.b2b.server.dispatcher.um.producer.Producer;
import com.wm.app.b2b.server.dispatcher.um.trigger.WmMessagingProtocolInfoImpl;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RequestReplyHandler.RequestReplyExchange;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Config;
import com.wm.util.UUID;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The outbound dispatcher of the publish-subscribe subsystem: it turns published documents
 * into dispatcher messages (document type, document with its "_env" envelope, persistence
 * type) and hands them to the Broker producer, or without a Broker to this server's triggers;
 * a document type bound to a realm alias is published through that alias, its requests too, whose
 * replies come back on the alias's request/reply channel. It keeps documents
 * published "on success" with the invoke state until the top-level service succeeds, sends
 * replies to the requesting client, and runs request/reply exchanges through the request/reply
 * handler. Also holds the settings shared by the dispatchers: the document type of error
 * notices and whether published documents are validated.
 */
public class Dispatcher extends AbstractOutboundDispatcher {

    /** The document type that error notices of triggers are published as. */
    public static final NSName ERROR_EVENT = NSName.create("pub.publish.notification:error");

    /** When published documents are validated: never, or each document (perDoc). */
    public enum VALIDATION { NEVER, PER_DOC }

    /** Envelope field of a document, and the envelope fields the dispatcher sets. */
    static final String ENVELOPE = "_env";
    static final String ENV_TAG = "tag";
    static final String ENV_PUB_ID = "pubId";
    static final String ENV_UUID = "uuid";

    private final IDispatcherManager _dm;
    private volatile boolean _active;
    private BrokerProducer _producer;
    private RequestReplyHandler _requestReplyHandler;
    /** The requests published through realm aliases, waiting for their replies, and their tags. */
    private final Map<String, RequestReplyExchange> _realmExchanges = new ConcurrentHashMap<String, RequestReplyExchange>();
    private final AtomicInteger _realmTags = new AtomicInteger();
    private static final String REALM_REQUEST = "realm:";

    public Dispatcher(IDispatcherManager dm) {
        _dm = dm;
    }

    /** The setting of watt.server.publish.validateOnIS: "never" or "perDoc" (the default). */
    public static VALIDATION getValidationSetting() {
        String v = Config.getProperty("perDoc", "watt.server.publish.validateOnIS");
        // Blanks and case are ignored. "NEVER " gives NEVER, and any other value, such as "off",
        // gives PER_DOC.
        if (v != null && v.trim().equalsIgnoreCase("never")) {
            return VALIDATION.NEVER;
        }
        return VALIDATION.PER_DOC;
    }

    // ---------------------------------------------------------------- life cycle

    /** Builds the producer and the request/reply handler, once. */
    public synchronized void init() throws CommException {
        // The manager's transport factory must be a BrokerTransportFactory or null.
        BrokerTransportFactory btf = (BrokerTransportFactory) _dm.getTransportFactory();
        if (_producer == null) {
            // The producer is made even without a factory, in which case it has no sensor.
            _producer = new BrokerProducer(btf == null ? null : btf.getBrokerSensor(), _dm.getAsyncPublisher(), "Outbound Dispatcher Producer");
        }
        // Without a transport factory there is no handler, and requestReplyHandler() throws.
        if (btf != null && _requestReplyHandler == null) {
            _requestReplyHandler = new RequestReplyHandler(btf, btf.getBrokerSensor());
        }
    }

    public synchronized void start() throws CommException {
        if (_active) {
            return;
        }
        // Calling init() here lets start() run without a prior init. The calls made in init are
        // no-ops once their objects exist.
        init();
        _producer.start();
        if (_requestReplyHandler != null) {
            _requestReplyHandler.start();
        }
        _active = true;
    }

    public boolean isActive() {
        return _active;
    }

    public synchronized void shutdown() throws CommException {
        // Cleared first. A later send or publishReq starts the dispatcher again.
        _active = false;
        if (_requestReplyHandler != null) {
            _requestReplyHandler.stop();
        }
        if (_producer != null) {
            _producer.stop();
        }
    }

    public void shutDown() throws CommException {
        shutdown();
    }

    // ---------------------------------------------------------------- publishing

    /**
     * The dispatcher message for a document: its type, the document with the envelope
     * (correlation tag and uuid added), the envelope's uuid as message ID (a new one when the
     * publisher gave none) and the persistence type. With
     * per-document validation, the document type must exist as a document type.
     */
    public DispatcherMessage populateControlData(IData requestDocumentEnvelope, NSName pubRecordName, IData requestDocument,
            String correlationTag, String transport, boolean isReliable) throws CommException, InvalidDocumentException {
        if (pubRecordName == null) {
            throw new InvalidDocumentException("No document type given to publish");
        }
        if (getValidationSetting() == VALIDATION.PER_DOC) {
            NSNode node = Namespace.current() == null ? null : Namespace.current().getNode(pubRecordName);
            // This checks only that a document type of that name exists, not the document's
            // content.
            if (!(node instanceof NSRecord)) {
                throw new InvalidDocumentException("Document type " + pubRecordName + " does not exist");
            }
        }
        // Both are cloned so that adding the tag, uuid and envelope leaves the caller's documents
        // untouched.
        IData data = requestDocument == null ? IDataFactory.create() : IDataUtil.clone(requestDocument);
        IData env = requestDocumentEnvelope == null ? IDataFactory.create() : IDataUtil.clone(requestDocumentEnvelope);
        String msgId = UUID.generate();
        IDataCursor ec = env.getCursor();
        try {
            if (correlationTag != null) {
                // A given tag replaces any tag already in the envelope.
                IDataUtil.put(ec, ENV_TAG, correlationTag);
            }
            if (IDataUtil.getString(ec, ENV_UUID) == null) {
                IDataUtil.put(ec, ENV_UUID, msgId);
            } else {
                // the publisher's uuid is the message id, by which exactly-once knows the document
                msgId = IDataUtil.getString(ec, ENV_UUID);
            }
        } finally {
            ec.destroy();
        }
        IDataCursor dc = data.getCursor();
        try {
            // This sets the envelope with the added fields on the cloned document, replacing any
            // "_env" it held.
            IDataUtil.put(dc, ENVELOPE, env);
        } finally {
            dc.destroy();
        }
        DispatcherMessage msg = new DispatcherMessage();
        msg.setType(pubRecordName.getFullName());
        msg.setData(data);
        msg.setMsgID(msgId);
        msg.setHeader(DispatcherMessage.KEY_PERSISTENCE_TYPE,
                isReliable ? DispatcherMessage.KEY_PERSISTENCE_TYPE_PERSISTENT : DispatcherMessage.KEY_PERSISTENCE_TYPE_VOLATILE);
        if (transport != null) {
            // Every caller in this class passes null, so no data source is set from here.
            msg.setDataSource(transport);
        }
        return msg;
    }

    /** The envelope of a document ("_env"), or null. */
    private static IData envelopeOf(IData doc) {
        if (doc == null) {
            return null;
        }
        IDataCursor c = doc.getCursor();
        try {
            return IDataUtil.getIData(c, ENVELOPE);
        } finally {
            c.destroy();
        }
    }

    /** The document without its envelope. */
    private static IData bodyOf(IData doc) {
        if (doc == null) {
            return null;
        }
        // The document is cloned so the caller's document keeps its envelope. Only the first
        // "_env" entry is removed.
        IData body = IDataUtil.clone(doc);
        IDataCursor c = body.getCursor();
        try {
            if (c.first(ENVELOPE)) {
                c.delete();
            }
        } finally {
            c.destroy();
        }
        return body;
    }

    /**
     * Publishes a document (given with its envelope under "_env"). Published on success, it
     * is kept with the current invoke state and sent by publishOnSuccess.
     */
    public void publish(NSName publishDocumentName, String requestDocFormatTag, IData requestDocumentEnvelope, String correlationTag,
            boolean isAppRequest, boolean isPublishOnSuccess) throws CommException {
        DispatcherMessage msg;
        try {
            // The envelope is split off and added back by populateControlData with its uuid.
            // Documents from publish are always marked persistent.
            msg = populateControlData(envelopeOf(requestDocumentEnvelope), publishDocumentName, bodyOf(requestDocumentEnvelope),
                    correlationTag, null, true);
        } catch (InvalidDocumentException e) {
            throw new CommException(e);
        }
        // a document type bound to a realm alias is published through it
        EventDescription ed = eventDescriptionOf(publishDocumentName);
        UMConnectionAlias alias = realmAliasOf(ed);
        if (alias != null) {
            // The realm path returns before the on-success hold below. The on-success flag is
            // passed to the Producer instead.
            new Producer(alias, publishDocumentName, ed).publishMessage((IData) msg.getData(),
                    msg.getMsgID(), isPublishOnSuccess);
            return;
        }
        // without a Broker the document goes to this server's triggers
        boolean local = !Configurator.isBrokerConfigured();
        if (isPublishOnSuccess) {
            InvokeState state = InvokeState.getCurrentState();
            // Without an invoke state, a document published on success is sent at once.
            if (state != null) {
                ControlledPublishOnSuccess.getInstance().addDocument(state, msg, local, false, null);
                return;
            }
        }
        if (local) {
            publishLocal(msg);
        } else {
            send(msg);
        }
    }

    private static EventDescription eventDescriptionOf(NSName documentType) {
        // With no namespace, or a name that is not a document type, there is no event description
        // and so no realm alias.
        NSNode node = Namespace.current() == null ? null : Namespace.current().getNode(documentType);
        return node instanceof NSRecord ? ((NSRecord) node).getEventDescription() : null;
    }

    /** The realm alias a document type's event description binds it to (its own or the default alias), or null. */
    private static UMConnectionAlias realmAliasOf(EventDescription ed) {
        if (ed == null) {
            return null;
        }
        RuntimeConfiguration rt = DispatchFacade.getRuntimeConfiguration();
        String aliasName = ed.getConnectionAliasName();
        ConnectionAlias alias = rt.getConnectionAliasOrNull(aliasName == null || aliasName.length() == 0
                ? rt.getDefaultConnectionAliasName() : aliasName);
        // An alias of any other kind gives null, so the document takes the Broker or local path.
        return alias instanceof UMConnectionAlias ? (UMConnectionAlias) alias : null;
    }

    private void publishLocal(DispatcherMessage msg) throws CommException {
        // The arrival latch wakes the trigger dispatcher once the document is stored locally.
        new LocalProducer(_dm.getMessageArrivalLatch(true)).persist(msg.getMsgID(), 0L, msg);
    }

    private void send(DispatcherMessage msg) throws CommException {
        if (!_active) {
            start();
        }
        _producer.persist(msg.getMsgID(), 0L, msg);
    }

    /**
     * Sends a reply document to the client that published the request: the reply carries the
     * request's tag in its envelope and is delivered to the request's publisher (pubId).
     */
    public void reply(IData requestDocumentEnvelope, NSName replyDocumentEnvelopeFormatName, IData replyDocumentEnvelope, boolean isReliable)
            throws CommException {
        IData reqEnv = envelopeOf(requestDocumentEnvelope);
        if (reqEnv == null) {
            // The given document may itself be the envelope rather than hold one under "_env".
            reqEnv = requestDocumentEnvelope;
        }
        Object tag = null;
        String pubId = null;
        if (reqEnv != null) {
            IDataCursor c = reqEnv.getCursor();
            try {
                tag = IDataUtil.get(c, ENV_TAG);
                pubId = IDataUtil.getString(c, ENV_PUB_ID);
            } finally {
                c.destroy();
            }
        }
        // A reply without a type is sent as an error notice.
        NSName type = replyDocumentEnvelopeFormatName != null ? replyDocumentEnvelopeFormatName : ERROR_EVENT;
        DispatcherMessage msg;
        try {
            // The tag is set afterwards, as the original object rather than a string.
            msg = populateControlData(envelopeOf(replyDocumentEnvelope), type, bodyOf(replyDocumentEnvelope), null, null, isReliable);
        } catch (InvalidDocumentException e) {
            throw new CommException(e);
        }
        if (tag != null) {
            // the request's tag as it came (the requester's reply reader matches it as it set it)
            IDataCursor ec = envelopeOf((IData) msg.getData()).getCursor();
            IDataUtil.put(ec, ENV_TAG, tag);
            ec.destroy();
        }
        EventDescription ed = eventDescriptionOf(type);
        // a request a trigger received is answered on the alias it came in on, whatever its kind and the reply's type
        InvokeState state = InvokeState.getCurrentState();
        ProtocolInfoIf in = state == null ? null : state.getProtocolInfoIf();
        ConnectionAlias came = in instanceof WmMessagingProtocolInfoImpl ? DispatchFacade.getRuntimeConfiguration()
                .getConnectionAliasOrNull((String) in.getProtocolProperty(WmMessagingProtocolInfoImpl.CONNECTION_ALIAS_NAME_KEY)) : null;
        // If the request came in on a non-realm alias, alias is null and the reply goes by Broker
        // or locally, even when its type is bound to a realm alias.
        UMConnectionAlias alias = came == null ? realmAliasOf(ed) : came instanceof UMConnectionAlias ? (UMConnectionAlias) came : null;
        // Without a pubId the realm channel is skipped.
        if (alias != null && pubId != null) {
            // a request published through a realm alias waits on the request/reply channel of its publisher
            (ed == null ? new Producer(alias) : new Producer(alias, type, ed)).deliverMessageToRequestReplyChannel(pubId, (IData) msg.getData(),
                    msg.getMsgID(), tag == null ? null : String.valueOf(tag), false);
            return;
        }
        if (!Configurator.isBrokerConfigured()) {
            // a local request waits in this server's request/reply mailbox under its tag
            requestReplyHandler().unblockRequestorWithReply(String.valueOf(tag), msg);
            return;
        }
        if (pubId != null) {
            // With a pubId the reply goes to that client only. Without one it is published like
            // any other document.
            msg.setHeader(BrokerTransport.COMMAND_HEADER, "del");
            msg.setHeader(BrokerTransport.DEST_ID_HEADER, pubId);
        }
        send(msg);
    }

    private RequestReplyHandler requestReplyHandler() throws CommException {
        if (_requestReplyHandler == null) {
            throw new CommException("No Broker is configured for request/reply");
        }
        return _requestReplyHandler;
    }

    /** Publishes a request and waits (up to the timeout, 0 for ever) for its reply document. */
    public IData publishAndWait(NSName pubRecordName, String requestDocFormatTag, IData requestDocumentEnvelope, String correlationTag,
            NSName replyDocumentEnvelopeFormatTag, long publishRequestTimeout, boolean isReliable) throws CommException {
        String tag = publishReq(pubRecordName, requestDocFormatTag, requestDocumentEnvelope, correlationTag,
                replyDocumentEnvelopeFormatTag, publishRequestTimeout, isReliable);
        return waitForReply(tag);
    }

    /** Publishes a request and returns the tag to wait for its reply with. */
    public String publishReq(NSName publishDocumentName, String requestDocFormatTag, IData requestDocumentEnvelope, String correlationTag,
            NSName replyDocumentEnvelopeFormatTag, long publishRequestTimeout, boolean isReliable) throws CommException {
        DispatcherMessage msg;
        try {
            msg = populateControlData(envelopeOf(requestDocumentEnvelope), publishDocumentName, bodyOf(requestDocumentEnvelope),
                    correlationTag, null, isReliable);
        } catch (InvalidDocumentException e) {
            throw new CommException(e);
        }
        if (replyDocumentEnvelopeFormatTag != null) {
            msg.setHeader("rmsg", replyDocumentEnvelopeFormatTag.getFullName());
        }
        EventDescription ed = eventDescriptionOf(publishDocumentName);
        UMConnectionAlias alias = realmAliasOf(ed);
        if (alias != null) {
            // through a realm alias: published by the alias's request/reply client, whose channel gets the reply
            String tag = String.valueOf(_realmTags.incrementAndGet());
            RequestReplyExchange exchange = alias.getRequestReplyHandler().createRequestReplyExchange(tag, publishRequestTimeout);
            _realmExchanges.put(REALM_REQUEST + tag, exchange);
            try {
                new Producer(alias, publishDocumentName, ed).publishMessage(ed, (IData) msg.getData(), msg.getMsgID(),
                        alias.getRequestReplyClientID(), tag, false, alias.useCSQ());
            } catch (CommException e) {
                // On failure the exchange is removed and closed, so no entry stays waiting.
                _realmExchanges.remove(REALM_REQUEST + tag);
                exchange.close();
                throw e;
            }
            return REALM_REQUEST + tag;
        }
        // published by the request/reply client, to which the reply is delivered
        msg.setHeader(BrokerTransport.COMMAND_HEADER, "puw");
        if (!Configurator.isBrokerConfigured()) {
            // without a Broker the request goes to this server's triggers and its reply to the mailbox
            init();
            // init() builds the handler on first use, but only when the manager has a transport
            // factory.
            return requestReplyHandler().publishReq(msg.getMsgID(), msg, new LocalProducer(_dm.getMessageArrivalLatch(true)),
                    publishRequestTimeout);
        }
        if (!_active) {
            start();
        }
        return requestReplyHandler().publishReq(msg.getMsgID(), msg, _producer, publishRequestTimeout);
    }

    /** The reply to the request with the given tag, or null when it timed out. */
    public IData waitForReply(String requestID) throws CommException {
        // Removing the entry means a realm tag can be waited on once. A second call goes to the
        // handler.
        RequestReplyExchange exchange = _realmExchanges.remove(requestID);
        if (exchange != null) {
            try {
                return exchange.getReply();
            } catch (InterruptedException e) {
                // An interrupt is treated like a timeout.
                return null;
            } finally {
                exchange.close();
            }
        }
        DispatcherMessage reply = requestReplyHandler().waitReply(requestID);
        if (reply == null) {
            return null;
        }
        Object data = reply.getData();
        // A reply whose data is not an IData gives null.
        return data instanceof IData ? (IData) data : null;
    }

    public void unblockRequestorWithReply(String msgID, DispatcherMessage replyDocument) throws CommException {
        requestReplyHandler().unblockRequestorWithReply(msgID, replyDocument);
    }

    public void unblockRequestorWithError(String msgID, CommException e) throws CommException {
        requestReplyHandler().unblockRequestorWithError(msgID, e);
    }

    /**
     * Sends the documents published on success by the service that ran under the invoke
     * state, then releases them.
     */
    public void publishOnSuccess(InvokeState state) throws CommException {
        if (state == null) {
            return;
        }
        Vector documents = state.getDocuments();
        if (documents == null || documents.isEmpty()) {
            return;
        }
        try {
            // The loop works on a copy, so changes to the state's list while sending do not
            // disturb it.
            for (Object o : new Vector(documents)) {
                if (!(o instanceof PublishOnSuccessMessage)) {
                    continue;
                }
                PublishOnSuccessMessage pos = (PublishOnSuccessMessage) o;
                if (pos.isLocalPublish()) {
                    // a local publish goes to this server's triggers, not to the Broker
                    publishLocal(pos.getDispatcherMessage());
                } else {
                    send(pos.getDispatcherMessage());
                }
            }
        } finally {
            // The list is cleared even when a send throws, so documents after the failed one are
            // not sent.
            ControlledPublishOnSuccess.getInstance().clearDocuments(state);
        }
    }
}
