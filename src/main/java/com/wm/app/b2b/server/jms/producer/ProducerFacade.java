package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.invoke.IServiceCompletionListener;
import com.wm.app.b2b.server.invoke.ServiceCompletionImpl;
import com.wm.app.b2b.server.jca.transactions.ISARTTransactionBridge;
import com.wm.app.b2b.server.jca.transactions.ServiceCompletionTMListener;
import com.wm.app.b2b.server.jca.transactions.TransactionImpl;
import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JMSUtil;
import com.wm.app.b2b.server.jms.MultisendResourceUnavailableException;
import com.wm.app.b2b.server.jms.RequestReplyHandler;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;
import com.wm.app.b2b.server.jms.ServiceCompletionJMSListener;
import com.wm.app.b2b.server.jms.TransactedSession;
import com.wm.app.b2b.server.jms.TransactedSessionMap;
import com.wm.app.b2b.server.jms.consumer.OnDemandConsumer;
import com.wm.app.b2b.server.jms.message.DefaultMessageCoder;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class ProducerFacade
{
    /**
     * True unless the property watt.server.jms.guaranteedMultisend.alwaysUseTxLogging is set to
     * true (its default here is false); XA logging for a multisend transaction may be turned off
     * only while this is true.
     */
    private static final boolean _decideLoggingRequired = !Config.getBooleanProperty(false, "watt.server.jms.guaranteedMultisend.alwaysUseTxLogging");
	/**
	 * Prefix for multisend transaction names, fixed at class load and including the load time in
	 * milliseconds; startTransaction appends the alias name and a counter, giving for example
	 * multisend-<millis>-aliasA-tx7.
	 */
	private static final String txPrefix = "multisend-"+System.currentTimeMillis()+"-";
	/**
	 * Runtime configuration read once at class load and used everywhere to look up connection
	 * aliases by name.
	 */
	private static RuntimeConfiguration _rt =
        JMSSubsystem.getInstance().getRuntimeConfiguration();
	/**
	 * Bridge that supplies the transaction manager used to begin, enlist and clean up transactions
	 * for transacted and multisend sends.
	 */
	private static ISARTTransactionBridge _isArtBridge =
        ISARTTransactionBridge.getInstance();
	/**
	 * Shared decoder that turns received reply messages into IData for sendAndWait and
	 * waitForReply.
	 */
	private static DefaultMessageCoder _decoder =
        new DefaultMessageCoder();
	/**
	 * Counter behind transaction names; only getTxid touches it, under the class lock, so each
	 * suffix is unique within a class load.
	 */
	private static long txid = 0L;

    /**
     * Source of wm_tag correlation values for sendAndWait; getAndIncrement hands out 0, 1, 2 and
     * so on without locking.
     */
    private static AtomicLong _tag = new AtomicLong();

    /**
     * Creates an empty message on the session from getSession, so inside a transaction it comes
     * from the alias's transacted session; the other create methods below follow the same rule.
     */
    public static TextMessage createTextMessage(String aliasName)
    throws JMSException, JMSSubsystemException, ResourceUnavailableException{
        Session session = getSession(aliasName);
        return session.createTextMessage();
    }

    public static ObjectMessage createObjectMessage(String aliasName)
    throws JMSException, JMSSubsystemException, ResourceUnavailableException{
        Session session = getSession(aliasName);
        return session.createObjectMessage();
    }

    public static StreamMessage createStreamMessage(String aliasName)
    throws JMSException, JMSSubsystemException, ResourceUnavailableException{
        Session session = getSession(aliasName);
        return session.createStreamMessage();
    }

    public static MapMessage createMapMessage(String aliasName)
    throws JMSException, JMSSubsystemException, ResourceUnavailableException{
        Session session = getSession(aliasName);
        return session.createMapMessage();
    }

    public static BytesMessage createBytesMessage(String aliasName)
    throws JMSException, JMSSubsystemException, ResourceUnavailableException{
        Session session = getSession(aliasName);
        return session.createBytesMessage();
    }

    /**
     * Sends several IData messages to one destination with a shared delivery mode, priority and
     * time to live, then writes each message's updated header and properties back into its own
     * IData. Batches are refused for client-side-queue use on transacted aliases and for any XA or
     * BE multisend alias. With useCSQ the batch goes to the client-side queue either directly or
     * after the server path reports unavailability; without it, unavailability reaches the caller
     * unchanged.
     */
    public static void sendBatch(
        String aliasName,
        String destinationName,
        int destinationType,
        IData[] messages,
        int deliveryMode,
        int priority,
        long timeToLive,
        boolean useCSQ
    ) throws JMSSubsystemException, ResourceUnavailableException {
    	// Null and empty strings both count as missing, and each check names the parameter in its
    	// error before any alias lookup happens.
    	if(aliasName == null || aliasName.length() < 1){
    		throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "connectionAlias");
    	}
    	if(destinationName == null || destinationName.length() < 1){
    		throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "destinationName");
    	}

        Message[] output = null;
        ConnectionAlias alias = _rt.getConnectionAlias(aliasName);

        if(useCSQ && alias.isTransacted()){
            throw new JMSSubsystemException(
                JMSBundle.TRANSACTIONS_UNSUPPORTED_WITH_CSQ
            );
        }
        if(alias.isXAMultisend() || alias.isBEMultisend()){
            throw new JMSSubsystemException(JMSBundle.SEND_BATCH_NOT_SUPPORTED_WITH_MULTISEND);
        }

        if(useCSQ){
        	ClientSideQueue csq = alias.getOutboundCSQ();
        	// An alias without an outbound client-side queue fails here even when the server could
        	// take the batch.
        	if(csq == null){
                throw new JMSSubsystemException(JMSBundle.NO_CSQ_FOUND, aliasName);
            }

            // While the store is not drained, the batch is persisted without trying the server;
            // output stays null, so the headers written back below are built from the input
            // values.
            if(!csq.storeIsDrained()){
            	//so we can't be sure the server is available.
                //go right to the CSQ.
                try{
                    csq.persistBatch(
                        destinationName,
                        destinationType,
                        messages,
                        deliveryMode,
                        priority,
                        timeToLive,
                        null,
                        0
                    );
                }catch(Exception ex){
                    throw new JMSSubsystemException(
                        JMSBundle.UNABLE_TO_PERSIST_TO_CSQ,
                        ex.toString()
                    );
                }
            }else{
            	//or maybe the server is OK (assume so).  Try not to
                //use the CSQ unless absolutely necessary
                try{
                    // A server attempt that fails with SendingUnavailableException or
                    // ResourceUnavailableException is caught below and the whole batch is
                    // persisted instead; any other exception becomes UNABLE_TO_SEND and nothing is
                    // persisted.
                    output = sendBatch(
                        alias,
                        destinationName,
                        destinationType,
                        messages,
                        deliveryMode,
                        priority,
                        timeToLive
                    );
                }catch(SendingUnavailableException sue){
                	//CSQ will take over from here on out.
                    try{
                        csq.persistBatch(
                            destinationName,
                            destinationType,
                            messages,
                            deliveryMode,
                            priority,
                            timeToLive,
                            null,
                            0
                        );
                    }catch(Exception ex){
                        throw new JMSSubsystemException(
                            JMSBundle.UNABLE_TO_PERSIST_TO_CSQ,
                            ex.toString()
                        );
                    }
                    // (fall out)
                }catch(ResourceUnavailableException rue){
                	//CSQ will take over from here on out.
                    try{
                        csq.persistBatch(
                            destinationName,
                            destinationType,
                            messages,
                            deliveryMode,
                            priority,
                            timeToLive,
                            null,
                            0
                        );
                    }catch(Exception ex){
                        throw new JMSSubsystemException(
                            JMSBundle.UNABLE_TO_PERSIST_TO_CSQ,
                            ex.toString()
                        );
                    }
                    // (fall out)
                }catch(Exception ex){
                	//should never see this exception
                    throw new JMSSubsystemException(
                        JMSBundle.UNABLE_TO_SEND,
                        new String[] { alias.getName(), ex.toString() }
                    );
                }
            }
        }else{
        	//server caller wants error on bad server, not CSQ.
            try{
                // ResourceUnavailableException is rethrown as is so callers can tell
                // unavailability apart; every other exception is wrapped as UNABLE_TO_SEND with
                // the alias name.
                output = sendBatch(
                    alias,
                    destinationName,
                    destinationType,
                    messages,
                    deliveryMode,
                    priority,
                    timeToLive
                );
            }catch(ResourceUnavailableException rue){
                throw rue;
            }catch(Exception ex){
            	//should never see this exception
                throw new JMSSubsystemException(
                    JMSBundle.UNABLE_TO_SEND,
                    new String[] { alias.getName(), ex.toString() }
                    );
            }
        }
        //copy the new JMS message headers (with IDs) from
        //the WmMessages back to the IDatas
        for(int i=0;i<messages.length;++i){
        	// Reads each slot's header and properties so updateHeader can fall back to them; a
        	// null slot leaves both unset and its default header is not stored anywhere.
        	IData header = null;
            IData properties = null;

            if(messages[i] != null){
	            IDataCursor msgCr = messages[i].getCursor();
	            header = IDataUtil.getIData(msgCr, "header");
	            properties = IDataUtil.getIData(msgCr, "properties");
	            msgCr.destroy();
            	
            }
            // A missing properties map is replaced by an empty one, so a cluster-node property
            // from the sent message has somewhere to go and the map written back is never null.
            if(properties == null){
            	properties = IDataFactory.create();
            }                       

            // Sent messages are paired with inputs by index only when both arrays have the same
            // length; otherwise, including the client-side-queue path where output is null, every
            // header is rebuilt from input values. Example: three inputs and three sent messages
            // pair slot 1 with output[1]; a null output gives tempOut null for all three.
            Message tempOut = (output != null && output.length == messages.length ? output[i] : null);
            IData newHeader = updateHeader(header, properties, tempOut);

            // Only non-null slots are written, and the new header and properties replace the
            // slot's previous entries.
            if(newHeader != null && messages[i] != null){
	            IDataCursor msgCr = messages[i].getCursor();
	            IDataUtil.put(msgCr, "header", newHeader);
	            IDataUtil.put(msgCr, "properties", properties);
	            msgCr.destroy();
            }
        }
    }

    /**
     * Sends one message and returns the header of the sent message, or, when it was only persisted
     * to the client-side queue, a header built from the input values. Client-side-queue use is
     * refused for transacted and XA multisend aliases. The fallback rules match sendBatch: persist
     * directly while the store is not drained, otherwise try the server and persist on
     * SendingUnavailableException or ResourceUnavailableException.
     */
    public static IData send(
        String aliasName,
        String destinationName,
        int destinationType,
        IData header,
        IData properties,
        IData body,
        boolean useCSQ
    ) throws JMSSubsystemException, ResourceUnavailableException {
    	if(aliasName == null || aliasName.length() < 1){
    		throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "connectionAlias");
    	}
    	if(destinationName == null || destinationName.length() < 1){
    		throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "destinationName");
    	}

        Message message = null;
        ConnectionAlias alias = _rt.getConnectionAlias(aliasName);

        if(useCSQ){
        	if(alias.isTransacted()){
                throw new JMSSubsystemException(
                    JMSBundle.TRANSACTIONS_UNSUPPORTED_WITH_CSQ
                    );
            }
            if(alias.isXAMultisend()){
                throw new JMSSubsystemException(
                    JMSBundle.GUARANTEED_MULTISEND_UNSUPPORTED_WITH_CSQ
                    );
            }
        }

        if(useCSQ){
        	ClientSideQueue csq = alias.getOutboundCSQ();
        	if(csq == null){
                throw new JMSSubsystemException(
                    JMSBundle.NO_CSQ_FOUND, aliasName);
            }

            if(!csq.storeIsDrained()){
            	//so we can't be sure the server is available.  go right
                //to the CSQ.
                try{
                    csq.persist(
                        destinationName,
                        destinationType,
                        header,
                        properties,
                        body
                    );
                }catch(Exception ex){
                    throw new JMSSubsystemException(
                        JMSBundle.UNABLE_TO_PERSIST_TO_CSQ,
                        ex.toString()
                    );
                }
            }else{
            	//or maybe the server is OK.  Try not to use the CSQ
                //unless absolutely necessary
                try{
                    // message stays null when the send falls back to the store, so the returned
                    // header has a null JMSMessageID and input-based values.
                    message = send(
                    	alias,
                        destinationName,
                        destinationType,
                        header,
                        properties,
                        body
                    );
                }catch(SendingUnavailableException sue){
                	//CSQ will take over from here on out.
                    try{
                        csq.persist(
                            destinationName,
                            destinationType,
                            header,
                            properties,
                            body
                        );
                    }catch(Exception ex){
                        throw new JMSSubsystemException(
                            JMSBundle.UNABLE_TO_PERSIST_TO_CSQ,
                            ex.toString()
                        );
                    }
                    // (fall out)
                }catch(ResourceUnavailableException rue){
                	//CSQ will take over from here on out.
                    try{
                        csq.persist(
                            destinationName,
                            destinationType,
                            header,
                            properties,
                            body
                        );
                    }catch(Exception ex){
                        throw new JMSSubsystemException(
                            JMSBundle.UNABLE_TO_PERSIST_TO_CSQ,
                            ex.toString()
                        );
                    }
                    // (fall out)
                }catch(Exception ex){
                	//should never see this exception
                    throw new JMSSubsystemException(
                        JMSBundle.UNABLE_TO_SEND,
                        new String[] { alias.getName(), ex.toString() }
                    );
                }
            }
        }else{
        	//server caller wants error on bad server, not CSQ.
            try{
                // For a plain non-transacted alias, a ResourceUnavailableException arrives here
                // only after the private send's retry loop has given up or been skipped.
                message = send(
                	alias,
                    destinationName,
                    destinationType,
                    header,
                    properties,
                    body
                );
            }catch(ResourceUnavailableException rue){
                throw rue;
            }catch(Exception ex){
            	//should never see this exception
                throw new JMSSubsystemException(
                    JMSBundle.UNABLE_TO_SEND,
                    new String[] { alias.getName(), ex.toString() }
                    );
            }
        }

        //copy the new JMS message header (with IDs) from
        //the WmMessage back to the IData
        return updateHeader(header, properties, message);
    }
    /**
     * Streams the content of inputStream to a destination through a WmProducer on a fresh
     * CLIENT_ACKNOWLEDGE session, and refuses transacted aliases. The session and the input stream
     * are both closed in the finally block whatever the outcome, with close failures ignored, so
     * the caller must not reuse the stream. JMSSubsystemException passes through unchanged; any
     * other exception is wrapped in one.
     */
    public static void sendLargeMessageStream(
        String aliasName,
        String destinationName,
        int destinationType,
        String durableSubscriberName,
        boolean noLocal,
        InputStream inputStream)
        throws JMSSubsystemException,
        ResourceUnavailableException{
    	if(aliasName == null || aliasName.length() < 1){
    		throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "connectionAlias");
    	}
    	if(destinationName == null || destinationName.length() < 1){
    		throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "destinationName");
    	}
    	if(inputStream == null){
    		throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "inputStream");
    	}

        ConnectionAlias alias =
            _rt.getConnectionAlias(aliasName);

        if(alias.isTransacted()){
        	//xa not even supported for regular large message streaming
        	throw new JMSSubsystemException(JMSBundle.WM_NO_TX_FOR_LMS);
        }

        WmProducer producer = null;
        Session session = null;
        try{
            session = alias.createSession("DEFAULT_PRODUCER_ASSET", Session.CLIENT_ACKNOWLEDGE);
            Destination destination = alias.getDestination(destinationName, destinationType);
            producer = new WmProducer(alias, destination, session);
            producer.send(inputStream, destination);
        }catch(JMSSubsystemException jmsse){
            throw jmsse;
        }catch(Exception ex){
            throw new JMSSubsystemException(ex);
        }finally{
            if(session != null) {try{session.close();}catch(JMSException je){}}
            if(inputStream != null){try{inputStream.close();}catch(IOException ie){}}
        }
    }


    /**
     * Returns the next tag starting at 0; concurrent callers each get a distinct value.
     */
    private static long getTag() {
        return _tag.getAndIncrement();
    }

    /**
     * Sends a request and, when waitTime is positive, waits for a reply bounded by waitTime. With
     * waitTime 0 or less it returns at once and registers a reply context, so waitForReply can
     * collect the reply later. The result holds returnedHeader, built from the sent request, and
     * JMSReplyMessage with the decoded reply when one arrived. A positive wait is refused with the
     * client-side queue and with transacted aliases.
     */
    public static IData sendAndWait(
        String aliasName,
        String destinationName,
        int destinationType,
        String destinationNameReplyTo,
        int destinationTypeReplyTo,
        long waitTime,
        IData header,
        IData properties,
        IData body,
        boolean useCSQ
    ) throws JMSSubsystemException, ResourceUnavailableException {
        ConnectionAlias alias = _rt.getConnectionAlias(aliasName);

    	String correlationID = null;
    	Destination replyTo = null;
        Message requestMessage = null;
        RequestReplyHandler.RequestReplyExchange exchange = null;
        Message replyMessage = null;
        if (useCSQ && waitTime > 0){
            throw new JMSSubsystemException(
                JMSBundle.SEND_AND_WAIT_UNSUPPORTED_WITH_CSQ);
        }
        if(alias.isTransacted() && waitTime > 0){
            throw new JMSSubsystemException(
                JMSBundle.SEND_AND_WAIT_UNSUPPORTED_WITH_TRANSACTION);
        }

        //If the destinationNameReplyTo is not specified & the alias is enabled
        //for consumer replies & temporary queues, add a wm_tag to the
        //properties so it can be used to correlate the request and the reply
        if ((destinationNameReplyTo == null || destinationNameReplyTo.length() < 1)
        		&& alias.isEnabled()
        		&& waitTime > 0L
        		&& alias.getAllowReplyToConsumer()
        		&& alias.isTempQueueCreateAllowed()) {
            // A null properties map is replaced so the tag can be added; this new map is the one
            // sendRequest sends, so the tag travels as a message property.
            if (properties == null) {
                properties = IDataFactory.create();
            }
            IDataCursor ic = properties.getCursor();

            // The tag is the counter's decimal text, for example 42, and is both the wm_tag
            // property and the key the exchange waits on.
            correlationID = String.valueOf(getTag());
            IDataUtil.put(ic, "wm_tag", correlationID);

            RequestReplyHandler requestReplyHandler = alias.getRequestReplyHandler();
            // In this path the reply-to name is empty, so sendRequest points the request's replyTo
            // at the alias's temporary queue; the exchange exists before the request is sent.
            exchange = requestReplyHandler.createRequestReplyExchange(correlationID, waitTime);
        }

        // requestMessage is null when the request was only persisted to the client-side queue,
        // which is possible here only with waitTime 0 or less; then no reply is awaited and no
        // context is registered.
        requestMessage = sendRequest(alias, destinationName, destinationType,
        	destinationNameReplyTo, destinationTypeReplyTo, header, properties, body, useCSQ);

        if (requestMessage != null) {
            if (exchange != null) {
                // Now we're waiting for the result to arrive
                replyMessage = exchange.waitForReply();

            } else {
        		try{
        			// Without an exchange, receiveReply's selector matches a reply whose
        			// JMSCorrelationID equals the request's uuid property, or the request's
        			// JMSMessageID when uuid is absent or empty.
        			replyTo = requestMessage.getJMSReplyTo();

        			//try to use the uuid property for correlation (if it exists)
        			correlationID = requestMessage.getStringProperty("uuid");
        			if(correlationID == null || correlationID.length() < 1){
        				//if not, use the JMS message id for correlation
        				correlationID = requestMessage.getJMSMessageID();
        			}
        		}catch(JMSException jmse){
        			//should never happen
                    throw new JMSSubsystemException(
                        JMSBundle.UNABLE_TO_RECEIVE_REPLY_NO_ID, jmse.toString()
                    );
                }

        		// A positive wait blocks in receiveReply on a new session; with waitTime 0 or
        		// less, the replyTo and correlation ID found above are kept for the async context
        		// below.
        		if(waitTime > 0){
                    try{
                        replyMessage = receiveReply(alias, replyTo, waitTime, correlationID);
                    }catch(JMSException jmse){
                        throw new JMSSubsystemException(
                            JMSBundle.UNABLE_TO_RECEIVE_REPLY,
                            JMSUtil.jmsExceptionToString(jmse)
                        );
                    }
        		}
            }
        }

        IData replyData = null;
        // Only a reply that arrived is decoded; a timed-out wait leaves replyData null and the
        // result carries only returnedHeader.
        if(replyMessage != null){
        	replyData =
                _decoder.fromMessage(
                    replyMessage, false).getIData();
        }else if(requestMessage != null && waitTime <= 0){
		    //add to async wait map
		    Session session = alias.createSession("DEFAULT_PRODUCER_ASSET", Session.AUTO_ACKNOWLEDGE);
		    // The async context owns a new AUTO_ACKNOWLEDGE session and is stored under the
		    // correlation ID in the current invocation's JMS state, so waitForReply must be called
		    // in that same invocation with the same ID.
		    ReplyContext waitForReplyContex = new ReplyContext(alias, session,
		    	replyTo, correlationID);
		    JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
		    WaitForReplyContextMap waitForReplyContextMap = jmsState.getWaitForReplyContextMap();
		    waitForReplyContextMap.put(correlationID, waitForReplyContex);
        }

        IData data = IDataFactory.create();
        IDataCursor dataCr = data.getCursor();
        // returnedHeader is always present; it is input-based when requestMessage is null.
        IDataUtil.put(
            dataCr,
            "returnedHeader",
            updateHeader(header, properties, requestMessage)
        );
        if(replyData != null){
            IDataUtil.put(dataCr, "JMSReplyMessage", replyData);
        }
        dataCr.destroy();

        return data;
    }

    /**
     * Same request flow as sendAndWait but without the wm_tag exchange: the reply is always
     * awaited through receiveReply, matched on the request's own JMSCorrelationID or, when that is
     * empty, its JMSMessageID. The raw reply Message, not decoded IData, is returned under
     * replyMessage. With waitTime 0 or less nothing is received or registered.
     */
    public static IData sendAndWaitSOAP(
        String aliasName,
        String destinationName,
        int destinationType,
        String destinationNameReplyTo,
        int destinationTypeReplyTo,
        long waitTime,
        IData header,
        IData properties,
        IData body,
        boolean useCSQ
	)throws JMSSubsystemException, ResourceUnavailableException {
        ConnectionAlias alias = _rt.getConnectionAlias(aliasName);

        if (useCSQ && waitTime > 0){
            throw new JMSSubsystemException(
            	JMSBundle.SEND_AND_WAIT_UNSUPPORTED_WITH_CSQ);
        }
        if(alias.isTransacted() && waitTime > 0){
            throw new JMSSubsystemException(
            	JMSBundle.SEND_AND_WAIT_UNSUPPORTED_WITH_TRANSACTION);
        }

        Message requestMessage = sendRequest(alias, destinationName, destinationType,
        	destinationNameReplyTo, destinationTypeReplyTo, header, properties, body, useCSQ);

    	String correlationID = null;
    	Destination replyTo = null;

        // After a client-side-queue persist requestMessage is null, and that path is allowed here
        // only with waitTime 0 or less, so the receive below does not run for it.
        if(requestMessage != null)
        {
        	try{
                replyTo = requestMessage.getJMSReplyTo();
                //try to use correlation id as is (if it exists)
                correlationID = requestMessage.getJMSCorrelationID();
                // Example: a request sent with JMSCorrelationID abc waits for a reply whose
                // JMSCorrelationID is abc; a request without one waits for a reply carrying the
                // request's JMSMessageID.
                if(correlationID == null || correlationID.length() < 1){
                    //if not, use the JMS message id for correlation
                    correlationID = requestMessage.getJMSMessageID();
                }
            }catch(JMSException jmse){
                //should never happen
                throw new JMSSubsystemException(
                	JMSBundle.UNABLE_TO_RECEIVE_REPLY_NO_ID, jmse.toString()
                );
            }
        }

        Message replyMessage = null;
        if(waitTime > 0){
            try{
                replyMessage = receiveReply(
                    alias, replyTo, waitTime, correlationID);
            }catch(JMSException jmse){
                throw new JMSSubsystemException(
                	JMSBundle.UNABLE_TO_RECEIVE_REPLY,
                		JMSUtil.jmsExceptionToString(jmse));
            }
        }

        IData data = IDataFactory.create();
        IDataCursor dataCr = data.getCursor();
        IDataUtil.put(
            dataCr,
            "returnedHeader",
            updateHeader(header, properties, requestMessage)
        );
        if(replyMessage != null){
            IDataUtil.put(dataCr, "replyMessage", replyMessage);
        }
        dataCr.destroy();

        return data;
    }

    /**
     * Sends a request for both sendAndWait methods, putting the reply-to destination into the
     * header before any server send. With the client-side queue it requires a named reply-to
     * destination and persists the reply-to name and type instead of a resolved destination. The
     * returned message is null whenever the request was persisted rather than sent.
     */
    private static Message sendRequest(
    	ConnectionAlias alias,
    	String destinationName,
        int destinationType,
    	String destinationNameReplyTo,
        int destinationTypeReplyTo,
        IData header,
        IData properties,
        IData body,
        boolean useCSQ
    ) throws JMSSubsystemException,
        ResourceUnavailableException{
    	if(destinationName == null || destinationName.length() < 1){
    		throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "destinationName");
    	}

        Message message = null;

        if(useCSQ){
        	if(alias.isTransacted()){
                throw new JMSSubsystemException(
                    JMSBundle.TRANSACTIONS_UNSUPPORTED_WITH_CSQ
                    );
            }
            // An empty reply-to name would mean a temporary queue, which this path refuses before
            // touching the store.
            if(destinationNameReplyTo == null || destinationNameReplyTo.length() < 1){
                throw new JMSSubsystemException(
                    JMSBundle.TEMP_QUEUE_UNSUPPORTED_WITH_CSQ
                    );
            }
        }

        // Creating the header here means addReplyToDestinationToHeader and the following send work
        // on one shared object, so the replyTo entry it adds is what send sees.
        if (header == null) {
    		header = IDataFactory.create();
        }

        if(useCSQ){
        	ClientSideQueue csq = alias.getOutboundCSQ();
        	if(csq == null){
                throw new JMSSubsystemException(
                    JMSBundle.NO_CSQ_FOUND, alias.getName());
            }

            if(!csq.storeIsDrained()){
            	//so we can't be sure the server is available.  go right
                //to the CSQ.
                try{
                    csq.persist(
                        destinationName,
                        destinationType,
                        header,
                        properties,
                        body,
                        destinationNameReplyTo,
                        destinationTypeReplyTo
                    );
                }catch(Exception ex){
                    throw new JMSSubsystemException(
                        JMSBundle.UNABLE_TO_PERSIST_TO_CSQ,
                        ex.toString()
                    );
                }
            }else{
            	//or maybe the server is OK.  Try not to use the CSQ
                //unless absolutely necessary
                try{
                	// Resolving the reply-to destination is inside the try, so unavailability
                	// while getting it also falls back to the store, while a JMSSubsystemException
                	// from it becomes UNABLE_TO_SEND.
                	addReplyToDestinationToHeader(
                    		alias, header, destinationNameReplyTo, destinationTypeReplyTo);
                    message = send(
                    	alias,
                        destinationName,
                        destinationType,
                        header,
                        properties,
                        body
                    );
                }catch(SendingUnavailableException sue){
                	//CSQ will take over from here on out.
                    try{
                        csq.persist(
                            destinationName,
                            destinationType,
                            header,
                            properties,
                            body,
                            destinationNameReplyTo,
                            destinationTypeReplyTo
                        );
                    }catch(Exception ex){
                        throw new JMSSubsystemException(
                            JMSBundle.UNABLE_TO_PERSIST_TO_CSQ,
                            ex.toString()
                        );
                    }
                    // (fall out)
                }catch(ResourceUnavailableException rue){
                	//CSQ will take over from here on out.
                    try{
                        csq.persist(
                            destinationName,
                            destinationType,
                            header,
                            properties,
                            body,
                            destinationNameReplyTo,
                            destinationTypeReplyTo
                        );
                    }catch(Exception ex){
                        throw new JMSSubsystemException(
                            JMSBundle.UNABLE_TO_PERSIST_TO_CSQ,
                            ex.toString()
                        );
                    }
                    // (fall out)
                }catch(Exception ex){
                	//should never see this exception
                    throw new JMSSubsystemException(
                        JMSBundle.UNABLE_TO_SEND,
                        new String[] { alias.getName(), ex.toString() }
                    );
                }
            }
        }else{
        	//server caller wants error on bad server, not CSQ.
            try{
                // Here any failure in resolving the reply-to destination other than
                // ResourceUnavailableException is reported as UNABLE_TO_SEND.
                addReplyToDestinationToHeader(
                		alias, header, destinationNameReplyTo, destinationTypeReplyTo);
                message = send(
                	alias,
                    destinationName,
                    destinationType,
                    header,
                    properties,
                    body
                );
            }catch(ResourceUnavailableException rue){
                throw rue;
            }catch(Exception ex){
                //should never see this exception
                throw new JMSSubsystemException(
                    JMSBundle.UNABLE_TO_SEND,
                    new String[] { alias.getName(), ex.toString() }
                    );
            }
        }
        return message;
    }

    /**
     * Resolves the reply-to destination and stores the Destination object, not its name, under
     * replyTo in the header. A null or empty name selects the alias's temporary queue, which must
     * be allowed by the alias and obtainable; a named one is resolved with the given destination
     * type.
     */
    private static void addReplyToDestinationToHeader(
    		ConnectionAlias alias, IData header, String destinationNameReplyTo, int destinationTypeReplyTo) throws ResourceUnavailableException, JMSSubsystemException{
        Destination replyTo;
        if(destinationNameReplyTo == null || destinationNameReplyTo.length() <= 0){
        	if(!alias.isTempQueueCreateAllowed()){
        		throw new JMSSubsystemException(JMSBundle.TEMP_Q_CREATE_OPT_RESET);
        	}
            replyTo = alias.getTemporaryQueue();
            if(replyTo == null){
        		throw new JMSSubsystemException(JMSBundle.CANNOT_USE_TEMP_QUEUE);
            }
        }else{
            replyTo = alias.getDestination(destinationNameReplyTo, destinationTypeReplyTo);
        }

        if(header == null){
            header = IDataFactory.create();
        }

        IDataCursor headerCr = header.getCursor();
        IDataUtil.put(headerCr, "replyTo", replyTo);
        headerCr.destroy();
    }

    /**
     * Sends a reply using the ReplyContext in the current invocation's JMS state, which supplies
     * the alias, the reply destination, the session and the correlation ID. Only the
     * MessageProducer is closed afterwards, so the context's session stays open. The returned
     * header comes from the sent reply.
     */
    public static IData sendReplyFromTrigger(
    	IData header,
    	IData properties,
    	IData body
    ) throws JMSException, JMSSubsystemException,
        ResourceUnavailableException{
    	ReplyContext replyContext;
    	{
    		JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
        	replyContext = jmsState.getReplyContext();
        	if (replyContext == null) {
        		throw new JMSSubsystemException(JMSBundle.JMS_UNEXPECTED_ERROR, "[ProducerFacade#sendReply] No ReplyContext found.");
        	}
    	}
        if (header == null) {
    		header = IDataFactory.create();
    	}
    	IDataCursor headerCr = header.getCursor();
    	// Any correlationID the caller put in the header is overwritten with the context's value.
    	IDataUtil.put(headerCr, "correlationID", replyContext.getCorrelationID());
    	headerCr.destroy();


        Producer producer = new Producer(replyContext.getConnectionAlias(), replyContext.getDestination(), replyContext.getSession());
        try{
	        Message message = producer.send(
	            header,
	            properties,
	            body
	        );
	        return updateHeader(header, properties, message);
        }finally{
        	if(producer != null){
        		producer.closeMessageProducerOnly();
        	}
        }
    }

    /**
     * Replies to originalMessage on the on-demand consumer's own session. The reply goes to the
     * original's JMSReplyTo, and its correlationID is set to the original's JMSMessageID,
     * overwriting any caller value. As with trigger replies, only the MessageProducer is closed.
     */
    public static IData sendReplyFromOnDemandConsumer(
        IData header,
        IData properties,
        IData body,
        OnDemandConsumer consumer,
        Message originalMessage
    ) throws JMSException, JMSSubsystemException,
        ResourceUnavailableException{

        if (header == null) {
    		header = IDataFactory.create();
    	}
    	IDataCursor headerCr = header.getCursor();
    	IDataUtil.put(headerCr, "correlationID", originalMessage.getJMSMessageID());
    	headerCr.destroy();

        Producer producer = new Producer(consumer.getConnectionAlias(), originalMessage.getJMSReplyTo(), consumer.getSession());
        try{
            Message message = producer.send(
                header,
                properties,
                body
            );
            return updateHeader(header, properties, message);
        }finally{
            if(producer != null){
                producer.closeMessageProducerOnly();
            }
        }
    }

    /**
     * Collects a reply for a request that sendAndWait sent earlier in this invocation with no
     * wait. It looks up the ReplyContext stored under correlationID and receives on that context's
     * session and destination for up to waitTime milliseconds. It returns null when no reply
     * arrives in time, otherwise an IData with the decoded reply under JMSReplyMessage.
     * JMSSubsystemException passes through unchanged, and any other exception is wrapped as
     * UNABLE_TO_RECEIVE_REPLY.
     */
    public static IData waitForReply(
        String correlationID,
        long waitTime
    ) throws JMSSubsystemException {
    	if(correlationID == null || correlationID.length() < 1){
    		throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "correlationID");
    	}

        IData replyData = null;
        try{
        	JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
        	WaitForReplyContextMap waitForReplyContextMap = jmsState.getWaitForReplyContextMap();
        	ReplyContext waitForReplyContex = null;
        	// A null map and a missing entry both end in the same JMS_UNEXPECTED_ERROR.
        	if (waitForReplyContextMap != null) {
        		waitForReplyContex = waitForReplyContextMap.get(correlationID);
        	}
        	if (waitForReplyContex == null) {
        		throw new JMSSubsystemException(JMSBundle.JMS_UNEXPECTED_ERROR, "[ProducerFacade#waitForReply] No WaitForReplyContext found.");
        	}

        	// receiveReply closes the session when it returns; per JMS, a waitTime of 0 makes the
        	// receive block without a time limit.
        	Message replyMessage = receiveReply(waitForReplyContex.getSession(), waitForReplyContex.getDestination(), waitTime, correlationID);
	        if(replyMessage != null){
	        	replyData =
	                _decoder.fromMessage(
	                    replyMessage, false).getIData();
	        }
        }catch(JMSSubsystemException jmse){
            throw jmse;
        }catch(Exception ex){
            throw new JMSSubsystemException(
                JMSBundle.UNABLE_TO_RECEIVE_REPLY, ex.toString()
            );
        }

        if(replyData == null){
        	return null;
        }
        IData data = IDataFactory.create();
        IDataCursor dataCr = data.getCursor();
        IDataUtil.put(dataCr, "JMSReplyMessage", replyData);
        dataCr.destroy();

        return data;
    }

    /**
     * Chooses the transacted batch path for transacted aliases and the pooled or fresh
     * non-transacted path otherwise; multisend aliases do not get here because the public
     * sendBatch rejects them.
     */
    private static Message[] sendBatch(
        ConnectionAlias alias,
        String destinationName,
        int destinationType,
        IData[] messages,
        int deliveryMode,
        int priority,
        long timeToLive
    ) throws Exception {
        Message[] output = null;
        if(alias.isTransacted()){
            output =
                sendBatchTransacted(
                    alias,
                    destinationName,
                    destinationType,
                    messages,
                    deliveryMode,
                    priority,
                    timeToLive
                );
        }else{
            output =
                sendBatchNonTransacted(
                    alias,
                    destinationName,
                    destinationType,
                    messages,
                    deliveryMode,
                    priority,
                    timeToLive
                );
        }
        return output;
    }

    /**
     * Sends the batch on the alias's transacted session for the current transaction, creating and
     * enlisting that session first if needed, so the batch ends with that transaction. Cluster
     * nodes are always null here, so a newly made session is an ordinary transacted one. The
     * producer is not closed, and the session remains in the invocation's session map.
     */
    private static Message[] sendBatchTransacted(
        ConnectionAlias alias,
        String destinationName,
        int destinationType,
        IData[] messages,
        int deliveryMode,
        int priority,
        long timeToLive
    ) throws Exception {
        Message[] output = null;
        String wmClusterNodes = null;

        TransactedSession txSession =
            createtAndEnlistTransactedSession(alias, false, wmClusterNodes);
        Destination destination
            = _rt.getConnectionAlias(alias.getName())
            .getDestination(destinationName, destinationType);
        Producer producer =
            new Producer(alias, destination, txSession);

        output =
            producer.sendBatch(
                messages,
                deliveryMode,
                priority,
                timeToLive
            );

        return output;
    }

    /**
     * Routes one message by alias kind. A transacted alias joins the current transaction, and an
     * XA multisend alias runs its own short transaction per message. Any other alias sends
     * non-transacted, with up to getProducerMaxRetryAttempts retries on
     * ResourceUnavailableException. When no attempt succeeds, the retry path rethrows the first
     * ResourceUnavailableException, not later ones.
     */
    private static Message send(
        ConnectionAlias alias,
        String destinationName,
        int destinationType,
        IData header,
        IData properties,
        IData body
    ) throws Exception {
        Message output = null;
		if(alias.isTransacted()){
            output =
                sendTransacted(
                    alias,
                    destinationName,
                    destinationType,
                    header,
                    properties,
                    body
                );
        }else if(alias.isXAMultisend()){
            // Availability is checked before any transaction is started, so an unavailable
            // multisend fails without starting one.
            if(!alias.isXAMultisendAvailable()){
                throw new MultisendResourceUnavailableException(
                    JMSBundle.GUARANTEED_MULTISEND_UNAVAILABLE
                );
            }
            output =
                sendSelfTransacted(
                    alias,
                    destinationName,
                    destinationType,
                    header,
                    properties,
                    body,
                    null,
                    0
                );
            // Logging the message ID is best effort: any Throwable, including one from reading the
            // ID, is swallowed so the already sent message is still returned.
            try{
                JournalLogger.logDebugPlus(
                    4,
                    998,
                    134,
                    "guaranteed multisend message sent with " +
                    "JMSMessageID: " + output.getJMSMessageID()
                );
            }catch(Throwable t){
                // ignore
            }
        }else{
        	try {
        		output =
                    sendNonTransacted(
                        alias,
                        destinationName,
                        destinationType,
                        header,
                        properties,
                        body
                    );
        	} catch (ResourceUnavailableException rue) {

                // lastError keeps the first failure for the whole loop; later failures are only
                // logged, and only a successful resend clears it.
                Exception lastError = rue;

                long retryCount = alias.getProducerMaxRetryAttempts();
                long retryInterval = alias.getProducerRetryInterval();
                // Retries need a positive count, an enabled alias and a server that is not
                // shutting down; the disabled and shutdown cases log, and every case that skips
                // retrying rethrows the first error below.
                if (retryCount > 0) {
                    if (!alias.isEnabled()) {
                        JournalLogger.logDebugPlus(2,118,134,
                                new String[] { destinationName, alias.getName(), rue.toString()});
                    } else if (!Server.isShuttingDown()) {
                        //retries permitted. do a retry.

                        JournalLogger.logDebugPlus(2,121,134,
                                new String[] {
                                destinationName,
                                alias.getName(),
                                String.valueOf(retryCount),
                                String.valueOf(retryInterval),
                                rue.toString()
                                });

                        // Worked example with a retry count of 3. Round 1 sleeps, finds the alias
                        // not connected and continues. Round 2 sleeps, resends, fails with
                        // ResourceUnavailableException and continues. Round 3 sleeps and resends
                        // successfully, then logs 3 as the attempt, clears lastError and breaks,
                        // so output is returned. Had round 3 failed too, the loop would end and
                        // the original exception would be thrown.
                        for (int i=0;i<retryCount;i++) {

                            // sleep for the retry interval
                            sleepForProducerRetry(retryInterval, alias);

                            // break out of loop if the alias was disabled while sleeping
                            if (!alias.isEnabled()) {
                                JournalLogger.logDebugPlus(2,122,134,
                                        new String[] { destinationName, alias.getName()});

                                break;
                            }

                            // break out of loop if the server is shutting down
                            if (Server.isShuttingDown()) {
                                JournalLogger.logDebugPlus(2,123,134,
                                        new String[] { destinationName, alias.getName()});

                                break;
                            }

                            // A disconnected alias skips the resend but still uses up the round;
                            // on the last round the give-up message is logged as well.
                            if (!alias.isConnected()) {
                                JournalLogger.logDebugPlus(4,
                                        125, 134, new String[] { destinationName, alias.getName(),
                                        String.valueOf(i+1), "alias disabled"});
                                if (i+1 == retryCount) {
                                    JournalLogger.logDebug(2,
                                            126, 134, new String[] { destinationName, alias.getName(),
                                            String.valueOf(i+1),lastError.toString()});
                                }
                                continue;
                            }

                            //ok resend the message
                            try {
                                output = sendNonTransacted(alias,destinationName,destinationType,header,properties,body);
                            } catch (ResourceUnavailableException rue2) {

                                JournalLogger.logDebugPlus(4,
                                        125, 134, new String[] { destinationName, alias.getName(),
                                        String.valueOf(i+1), rue2.toString()});
                                if (i+1 == retryCount)
                                    JournalLogger.logDebug(2,
                                            126, 134, new String[] { destinationName, alias.getName(),
                                            String.valueOf(i+1),lastError.toString()});
                                continue;
                            } catch (Throwable t) {
                                // Any other failure ends the retries at once, and the original
                                // ResourceUnavailableException is thrown, not t.
                                JournalLogger.logDebugPlus(4,
                                        125, 134, new String[] { destinationName, alias.getName(),
                                        String.valueOf(i+1), t.toString()});
                                JournalLogger.logDebug(2,
                                        126, 134, new String[] { destinationName, alias.getName(),
                                        String.valueOf(i+1),lastError.toString()});

                                // rethrow the last error
                                break;
                            }
                            JournalLogger.logInfo(127, 134,
                                    new String[] { destinationName, alias.getName(), String.valueOf(i+1)});

                            // clear the error
                            lastError = null;
                            break;
                        }
                    }else {
                        // server is shutting down.
                        JournalLogger.logDebugPlus(2,119,134,
                                new String[] { destinationName, alias.getName(), rue.toString()});
                    }
                }

                // lastError is null here only after a successful resend.
                if (lastError != null)
                    throw lastError;
        	}
        }
        return output;
    }

    /**
     * Waits retryInterval milliseconds between retries. An interval under one second is one plain
     * sleep, or no sleep when it is zero or negative. Longer intervals are split into one-second
     * sleeps, the first one also carrying the remainder. Before each sleep the alias's enabled
     * state and server shutdown are checked, so either one cuts the wait short. Example: 2500 ms
     * gives two rounds that sleep 1500 then 1000 ms. Interruptions are swallowed.
     */
    private static void sleepForProducerRetry(long retryInterval, ConnectionAlias alias) {
        if (retryInterval < 1000) {
            // details of exceptions do not matter to us
            if (retryInterval > 0) {
                try {
                    Thread.sleep(retryInterval);
                } catch(InterruptedException ie) {  }
            }
            return;
        }

        // let that sleep in 1 second intervals
        long oneSecondSleeps = (retryInterval / 1000);
        long extraMilliseconds = retryInterval % 1000;
        for (int i=0; i < oneSecondSleeps; i++) {
            if (!alias.isEnabled()) {
                break;
            }
            if (Server.isShuttingDown()) {
                break;
            }
            try {
                if (i == 0) {
                    // add in the extra milliseconds to this sleep
                   Thread.sleep(1000+extraMilliseconds);
                } else {
                    Thread.sleep(1000);
                }
            } catch(InterruptedException ie) {
                // ignore
            }
        }
    }

    /**
     * Sends the batch on a pooled session when producer session pooling is enabled and the alias
     * hands out a context for the destination, otherwise on a new AUTO_ACKNOWLEDGE session. On the
     * pooled path a cached MessageProducer is reused, and a Producer created here has only its
     * producer closed before the context goes back. A failure sends the context to poolRelease
     * instead of poolReturn. The unpooled path closes the producer, or the bare session when no
     * producer was made.
     */
    private static Message[] sendBatchNonTransacted(
        ConnectionAlias alias,
        String destinationName,
        int destinationType,
        IData[] messages,
        int deliveryMode,
        int priority,
        long timeToLive
    ) throws Exception {
        Producer producer = null;
        Session session = null;
        Message[] output = null;
        PooledSessionContext pooledSession = null;
        boolean release = false;
        boolean isMessageProducerCached = false;

        try{
        	Destination destination = alias.getDestination(destinationName, destinationType);
        	if(alias.isProducerSessionPoolingEnabled()){
	            pooledSession = alias.getPooledSessionContext(destination);
	            if(pooledSession != null){
	                session = pooledSession.getSession();
	                isMessageProducerCached = (pooledSession.getProducer() != null);
	                if(isMessageProducerCached){
	                    producer = new Producer(alias, destination, session, pooledSession.getProducer());
	                }
	            }
        	}
            // Three cases: without a pooled session a new session and Producer are made; a pooled
            // session with a cached producer already has its Producer; a pooled session without
            // one gets a new Producer on it.
            if(session == null){
                session = alias.createSession("DEFAULT_PRODUCER_ASSET", Session.AUTO_ACKNOWLEDGE);
	            producer = new Producer(alias, destination, session);
            }else if(producer == null){
				producer = new Producer(alias, destination, session);
            }

            output =
                producer.sendBatch(
                    messages,
                    deliveryMode,
                    priority,
                    timeToLive
                );
        }catch(Exception e){
            release = true;
            throw e;
        }catch(Throwable t){
            release = true;
            // Non-Exception throwables are wrapped to fit the throws Exception clause; Exceptions
            // are rethrown unchanged, which keeps ResourceUnavailableException visible to callers.
            throw new Exception(t);
        }finally{
            if(pooledSession != null){
                try{
                    // A cached producer belongs to the pool context and is left open.
                    if(!isMessageProducerCached && producer != null){
                        producer.closeMessageProducerOnly();
                    }
                }catch(Throwable t){
                    t.printStackTrace();
                }
                if(pooledSession != null){
                    if(release){
                        pooledSession.poolRelease();
                    }else{
                        pooledSession.poolReturn();
                    }
                }
            }else{
                if(producer != null){
                    producer.close();
                }else if(session != null){
                    try{
                        session.close();
                    }catch(Exception ex){
                        //ignore
                    }
                }
            }
        }

        return output;
    }

    /**
     * Single-message form of sendBatchNonTransacted, with the same session choice and cleanup plus
     * a warning log naming the alias on any failure. On failure the pooled context goes to
     * poolRelease(true). The retry loop in the private send calls this once per attempt, so each
     * attempt obtains its session anew.
     */
    private static Message sendNonTransacted(
        ConnectionAlias alias,
        String destinationName,
        int destinationType,
        IData header,
        IData properties,
        IData body
    ) throws Exception {
        Producer producer = null;
        Session session = null;
        Message output = null;
        PooledSessionContext pooledSession = null;
        boolean release = false;
        boolean isMessageProducerCached = false;

        try{
        	Destination destination = alias.getDestination(destinationName, destinationType);
        	if(alias.isProducerSessionPoolingEnabled()){
	            pooledSession = alias.getPooledSessionContext(destination);
	            if(pooledSession != null){
	                session = pooledSession.getSession();
	                isMessageProducerCached = (pooledSession.getProducer() != null);
	                if(isMessageProducerCached){
	                    producer = new Producer(alias, destination, session, pooledSession.getProducer());
	                }
	            }
        	}
            if(session == null){
                session = alias.createSession("DEFAULT_PRODUCER_ASSET", Session.AUTO_ACKNOWLEDGE);
	            producer = new Producer(alias, destination, session);
            }else if(producer == null){
				producer = new Producer(alias, destination, session);
            }

			output = producer.send(header, properties, body);
        }catch(Exception e){
            release = true;
            String msg = "JMS send failed for alias "+alias.getName()+": "+e;
            JournalLogger.logWarning(998, 134, msg);
            throw e;
        }catch(Throwable t){
            release = true;
            String msg = "JMS send failed for alias "+alias.getName()+": "+t;
            JournalLogger.logWarning(998, 134, msg);
            throw new Exception(t);
        }finally{
            if(pooledSession != null){
                try{
                    if(!isMessageProducerCached && producer != null){
                        producer.closeMessageProducerOnly();
                    }
                }catch(Throwable t){
                    Server.logError(t);
                }
                if(pooledSession != null){
                    if(release){
                        pooledSession.poolRelease(true);
                    }else{
                        pooledSession.poolReturn();
                    }
                }
            }else{
                if(producer != null){
                    producer.close();
                }else if(session != null){
                    try{
                        session.close();
                    }catch(Exception ex){
                        //ignore
                    }
                }
            }
        }

        return output;
    }

    /**
     * Sends one guaranteed-multisend message in a transaction of its own. It starts a named
     * transaction through the startTransaction service, enlists a new transacted session, sends,
     * and then commits by name, rolling back on any failure before the commit. cleanupTransaction
     * runs in every case. A ResourceUnavailableException may get one retry, which passes the JMS
     * message ID of the failed attempt as a hint.
     */
    private static Message sendSelfTransacted(
        ConnectionAlias alias,
        String destinationName,
        int destinationType,
        IData header,
        IData properties,
        IData body,
        String lastJmsMessageID,
        int attempt
	) throws Exception {
        Message output = null;
        String wmClusterNodes = null;

        try{
            try{
                String txName = null;
                try{
                    txName = startTransaction(alias);

                    // JMS_WMClusterNodes is read from properties only for cluster-policy-override
                    // aliases, and a value found selects the policy-override session.
                    if(alias.isClusterPolicyOverride() && properties != null){
                        IDataCursor ic = properties.getCursor();
                        wmClusterNodes = IDataUtil.getString(ic, "JMS_WMClusterNodes");
                    }
                    // Passing true gives a new session that is not put in the invocation's map, so
                    // each multisend message gets its own.
                    TransactedSession txSession =
                        createtAndEnlistTransactedSession(alias, true, wmClusterNodes);

                    Destination destination = alias.getDestination(destinationName, destinationType);
                    Producer producer = new Producer(alias, destination, txSession);
                    debugDelay(DelayType.PRE_PREPARE);

                    // On a retry, the previous attempt's message ID goes into the header as
                    // JMSMessageIDHint before the send.
                    if(lastJmsMessageID != null){
                        addJMSMessageIDHint(header, lastJmsMessageID);
                    }
                    output = producer.send(header, properties, body);
                }catch(Exception ex){
                    // txName is null only when startTransaction itself failed, so there is nothing
                    // to roll back; a rollback failure is dropped so the original exception is the
                    // one rethrown.
                    if(txName != null){
                        try{
                            rollbackTransaction(txName);
                        }catch(Exception e){
                            //ignore me
                        }
                    }
                    throw ex;
                }
                debugDelay(DelayType.PRE_COMMIT);
                // The commit sits after the inner catch, so a commit failure skips rollback;
                // commitTransaction reports ISRuntimeException as ResourceUnavailableException,
                // which the retry handling below can act on.
                commitTransaction(txName);
                return output;
            }finally{
                cleanupTransaction();
            }
        }catch(MultisendResourceUnavailableException e){
            // Multisend-specific unavailability is rethrown as is and never retried.
            throw e;
        }catch(ResourceUnavailableException e){

            // A single retry is allowed: the first call passes attempt 0 and the retry passes 1,
            // so a retry that fails again with attempt 1 is rethrown. Sends that carry explicit
            // cluster nodes are never retried here.
            if(attempt < 1 && wmClusterNodes == null){
                if(alias.isXAMultisendAvailable()){
                    //one retry
                    JournalLogger.logInfo(109, 134);
                    // output is non-null here only when the send succeeded and a later step such
                    // as the commit failed; its ID becomes the hint. Example: attempt 0 sends
                    // message ID X, the commit fails, and the retry runs with attempt 1 and hint
                    // X.
                    String id = (output != null ? output.getJMSMessageID() : null);
                    attempt++;
                    output = sendSelfTransacted(
                        alias,
                        destinationName,
                        destinationType,
                        header,
                        properties,
                        body,
                        id,
                        attempt
                    );
                }else{
                    // The cause's text, or the exception's own text when there is no cause, goes
                    // into the GUARANTEED_MULTISEND_FAILED_AND_UNAVAILABLE error.
                    String msg =
                        (e.getCause() != null ?
                        e.getCause().toString() : e.toString());
                    throw new MultisendResourceUnavailableException(
                        JMSBundle.GUARANTEED_MULTISEND_FAILED_AND_UNAVAILABLE,
                        new String[]{msg});
                }
            }else{
                throw e;
            }
        }

        return output;
    }

    /**
     * Sends one message on the alias's transacted session for the current transaction. For
     * multisend or cluster-policy-override aliases it reads JMS_WMClusterNodes from properties, so
     * a policy-override session can be made. Only the MessageProducer is closed; the session stays
     * enlisted and in the invocation's map, so later sends for the same alias in the same
     * invocation reuse it.
     */
    private static Message sendTransacted(
        ConnectionAlias alias,
        String destinationName,
        int destinationType,
        IData header,
        IData properties,
        IData body
    ) throws Exception {
        Message output = null;
        String wmClusterNodes = null;
        TransactedSession txSession;

        if( (alias.isXAMultisend() || alias.isClusterPolicyOverride()) &&
            properties != null
        ){
            IDataCursor ic = properties.getCursor();
            wmClusterNodes =
                IDataUtil.getString(
                    ic,
                    "JMS_WMClusterNodes"
                );
            ic.destroy();
        }
        txSession =
            createtAndEnlistTransactedSession(alias, false, wmClusterNodes);

        Destination destination = _rt.getConnectionAlias(alias.getName()).getDestination(destinationName, destinationType);
        Producer producer = new Producer(alias, destination, txSession);
        try{
            // These pauses only happen when setDebugDelay selected the matching point, before or
            // after the send.
            debugDelay(DelayType.PRE_PREPARE);
            output = producer.send(header, properties, body);
            debugDelay(DelayType.PRE_COMMIT);
        }finally{
            if(producer != null){
            	producer.closeMessageProducerOnly();
            }
        }
        return output;
    }

    /**
     * Returns a transacted session enlisted in the current transaction, beginning a transaction
     * when none exists. With isMultiSendOnly false, the session is shared per alias name through
     * the invocation's TransactedSessionMap, and a ServiceCompletionJMSListener is registered if
     * none is yet. With true, a new session is made on every call and never stored. wmClusterNodes
     * selects a policy-override session instead of the ordinary one.
     */
    private static TransactedSession createtAndEnlistTransactedSession(
        ConnectionAlias alias,
        boolean isMultiSendOnly,
        String wmClusterNodes
    ) throws Exception{
        TransactedSession txSession = null;

        TransactionManager tm =
            _isArtBridge.getARTTransactionManager();
        // The alias name is passed to setXRID before the transaction is read or begun, and only
        // when the manager is a WmTransactionManager.
        if(tm instanceof WmTransactionManager){
            ((WmTransactionManager)tm).setXRID(alias.getName());
        }
        Transaction transaction = tm.getTransaction();
        // Only a transaction begun here gets completion listeners through completeWithService; an
        // existing one is not given new listeners.
        if(transaction == null){
            tm.begin();
            transaction = tm.getTransaction();
            completeWithService(tm);
        }
        if(!isMultiSendOnly){
            JMSInvokeState jmsState =
                InvokeState.getCurrentState().getJMSInvokeState();
            if(!jmsState.isListenerRegistered()){
                jmsState.setListener(new ServiceCompletionJMSListener());
            }
            TransactedSessionMap sessionMap =
                jmsState.getTransactedSessionMap();
            // An empty map is not queried; otherwise an existing session for this alias name is
            // reused and enlisted again below.
            if(!sessionMap.isEmpty()){
                txSession = sessionMap.get(alias.getName());
            }
            if(txSession == null){
                // wmClusterNodes matters only when the alias has no session in the map yet; a
                // reused session keeps the kind it was made with.
                if(wmClusterNodes == null){
                    txSession =
                        alias.createTransactedSession("DEFAULT_PRODUCER_ASSET");
                }else{
                    txSession =
                        alias.createPolicyOverrideTransactedSession(
                            "DEFAULT_PRODUCER_ASSET", wmClusterNodes
                        );
                }
                // Stored under the alias name so getSession and later transacted sends in this
                // invocation find it.
                sessionMap.put(alias.getName(), txSession);
            }
        }else{
            // A fresh session per call that is not put in the map.
            if(wmClusterNodes == null){
                txSession =
                        alias.createTransactedSession("DEFAULT_PRODUCER_ASSET");
            }else{
                txSession =
                    alias.createPolicyOverrideTransactedSession(
                        "DEFAULT_PRODUCER_ASSET", wmClusterNodes
                    );
            }
			// If the transaction type of the alias is not 2, disable XA logging
			if(alias.getTransactionType() != 2){
				// Applies only while the always-use-logging property is unset or false, and the
				// cast requires the transaction to be a TransactionImpl.
				if(_decideLoggingRequired){
					((TransactionImpl)transaction).getTran().disableXALogging();				
				}
			}
        }
        // Enlisting happens on every call, for reused sessions as well as new ones.
        txSession.enlist(transaction);
        return txSession;
    }

    /**
     * The transaction that a send began ends with the top-level service: committed when the
     * service succeeded, rolled back when it failed. This runs in the ART slot, before the JMS
     * listener delists and closes the sessions; the manager's listener then cleans the thread.
     */
    private static void completeWithService(final TransactionManager tm) throws Exception{
        ServiceCompletionImpl.getInstance().addListener(new IServiceCompletionListener(){
            public int getPriorityID(){
                return ServiceCompletionImpl.ART_LISTENER;
            }
            public void serviceSucceeded(IData pipeline) throws ServerException{
                try{
                    // A commit or rollback failure is rethrown as ServerException to the service
                    // completion handling.
                    tm.commit();
                }catch(Exception e){
                    throw new ServerException(e);
                }
            }
            public void serviceFailed(IData input, IData error) throws ServerException{
                try{
                    tm.rollback();
                }catch(Exception e){
                    throw new ServerException(e);
                }
            }
        });
        ServiceCompletionImpl.getInstance().addListener(new ServiceCompletionTMListener((WmTransactionManager)tm));
    }

    /**
     * Pre-increments under the class lock, so the first name ends in -tx1 and no two concurrent
     * callers share a number.
     */
    private static synchronized long getTxid(){
        return ++txid;
    }

    /**
     * Builds a unique transaction name and starts that transaction by invoking the
     * startTransaction service in pub.art.transaction, with the name nested under
     * startTransactionInput. The name is returned for the later commit or rollback. Any invocation
     * failure becomes JMSSubsystemException, which leaves txName null in sendSelfTransacted.
     */
    private static String startTransaction(ConnectionAlias alias)
    throws JMSSubsystemException{
        String txName =
            txPrefix+alias.getName()+"-tx"+getTxid();

        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();

        IData startTransactionInput = IDataFactory.create();
        IDataCursor startTransactionInputCursor =
            startTransactionInput.getCursor();
        IDataUtil.put(startTransactionInputCursor,
            "transactionName", txName);
        startTransactionInputCursor.destroy();

        IDataUtil.put(inputCursor,
            "startTransactionInput", startTransactionInput);
        inputCursor.destroy();

        try{
            Service.doInvoke(
                NSName.create("pub.art.transaction", "startTransaction"),
                input
            );
        }catch(Exception ex){
            throw new JMSSubsystemException(ex);
        }

        return txName;
    }

    /**
     * Commits the named transaction through the commitTransaction service, with the name nested
     * under commitTransactionInput. ISRuntimeException maps to ResourceUnavailableException, which
     * sendSelfTransacted may retry; any other failure becomes JMSSubsystemException.
     */
    private static void commitTransaction(String txName)
    throws JMSSubsystemException{
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();

        IData commitTransactionInput = IDataFactory.create();
        IDataCursor commitTransactionInputCursor =
            commitTransactionInput.getCursor();
        IDataUtil.put(
            commitTransactionInputCursor,
            "transactionName",
            txName
        );
        commitTransactionInputCursor.destroy();
        IDataUtil.put(inputCursor,
            "commitTransactionInput", commitTransactionInput);
        inputCursor.destroy();

        try{
            Service.doInvoke(
                NSName.create("pub.art.transaction", "commitTransaction"),
                input
            );
        }
        catch(ISRuntimeException rte)
        {
			throw new ResourceUnavailableException(rte);
        }catch(Exception ex){
            throw new JMSSubsystemException(ex);
        }
    }

    /**
     * Rolls back the named transaction through the rollbackTransaction service with the same
     * exception mapping as commitTransaction; sendSelfTransacted drops any failure from it.
     */
    private static void rollbackTransaction(String txName)
    throws JMSSubsystemException{
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();

        IData rollbackTransactionInput = IDataFactory.create();
        IDataCursor rollbackTransactionInputCursor =
            rollbackTransactionInput.getCursor();
        IDataUtil.put(
            rollbackTransactionInputCursor,
            "transactionName",
            txName
        );
        rollbackTransactionInputCursor.destroy();
        IDataUtil.put(inputCursor,
            "rollbackTransactionInput", rollbackTransactionInput);
        inputCursor.destroy();

        try{
            Service.doInvoke(
                NSName.create("pub.art.transaction", "rollbackTransaction"),
                input
            );
        }
        catch(ISRuntimeException rte)
        {
			throw new ResourceUnavailableException(rte);
        }catch(Exception ex){
            throw new JMSSubsystemException(ex);
        }
    }

    /**
     * Runs after every self-managed multisend transaction, whether it committed, rolled back or
     * failed to start; because it runs in a finally block, an exception here replaces the send's
     * result or exception.
     */
    private static void cleanupTransaction() throws Exception{
        // make sure every trace of the txName
        // is gone from the XTransaction and the TransactionManager
        WmTransactionManager tm =
            (WmTransactionManager)_isArtBridge.getARTTransactionManager();
        tm.cleanTopTransaction();
    }

    /**
     * Opens a new AUTO_ACKNOWLEDGE session on the alias for a single receive; the overload below
     * closes it.
     */
    private static Message receiveReply(ConnectionAlias alias, Destination destination,
    		long waitTime, String correlationID) throws JMSException, JMSSubsystemException,
        ResourceUnavailableException{
        Session session = alias.createSession("DEFAULT_PRODUCER_ASSET", Session.AUTO_ACKNOWLEDGE);
        return receiveReply(session, destination, waitTime, correlationID);
    }

    /**
     * Waits on destination for a message whose JMSCorrelationID equals correlationID, then closes
     * the consumer and the session whatever happens. Per JMS, receive returns null when the wait
     * times out. Example: the correlation ID ab'c gives the selector JMSCorrelationID = 'ab''c'.
     */
    private static Message receiveReply(Session session, Destination destination,
    		long waitTime, String correlationID) throws JMSException, JMSSubsystemException{
        MessageConsumer messageConsumer = null;
        try{
        	// quotes inside a selector string literal are escaped by doubling them
        	String selectorValue = correlationID == null ? null : correlationID.replace("'", "''");
        	String messageSelector = "JMSCorrelationID = '" + selectorValue + "'";
        	messageConsumer = session.createConsumer(destination, messageSelector);

            return messageConsumer.receive(waitTime);
        } finally {
	        if(messageConsumer != null){try{messageConsumer.close();} catch(JMSException e){}}
	        if(session != null){try{session.close();} catch(JMSException e){}}
        }
    }

    /**
     * Returns the transacted session already held for this alias in the invocation's map, so
     * messages created inside a transaction come from it; otherwise it opens a new
     * CLIENT_ACKNOWLEDGE session on the alias.
     */
    private static Session getSession(String aliasName)
    throws JMSSubsystemException, ResourceUnavailableException{
        Session session = null;
        JMSInvokeState jmsState =
            InvokeState.getCurrentState().getJMSInvokeState();
        TransactedSessionMap sessionMap =
            jmsState.getTransactedSessionMap();
        if(sessionMap != null){
            session = sessionMap.get(aliasName);
        }
        if(session == null){
            session =
                _rt.getConnectionAlias(aliasName).createSession("DEFAULT_PRODUCER_ASSET",
                    Session.CLIENT_ACKNOWLEDGE);
        }
        return session;
    }

    /**
     * Builds a new header IData with nine JMS header fields. From a sent message it copies them,
     * turns the destination and reply-to into strings, and copies a non-empty JMS_WMClusterNodes
     * property into properties. Without a message it fills them from the caller's header where
     * possible and from defaults otherwise.
     */
    private static IData updateHeader(IData header,
        IData properties, Message message
    ){
    	IData newHeader = IDataFactory.create();
        IDataCursor newHeaderCr = newHeader.getCursor();
        if(message == null){
            //no message was sent, so build the header from the
            //caller's input values and defaults
            int deliveryMode = DeliveryMode.PERSISTENT;
            // Priority defaults to 4, which is also the fallback when the caller's header has no
            // priority entry.
            int priority = 4;
            String type = null;
            String correlationID = null;
            if(header != null){
                IDataCursor headerCr = header.getCursor();
                String deliveryModeString =
                    IDataUtil.getString(headerCr, "deliveryMode");
                // Example: deliveryMode "1" or "NON_PERSISTENT" gives JMSDeliveryMode
                // NON_PERSISTENT; any other string, such as "PERSISTENT" or "2", and a missing
                // entry leave PERSISTENT.
                if(deliveryModeString != null && (
                	deliveryModeString.equals("NON_PERSISTENT") ||
                    deliveryModeString.equals("1"))){
                    deliveryMode = DeliveryMode.NON_PERSISTENT;
                }
                priority = IDataUtil.getInt(headerCr, "priority", 4);
                type = IDataUtil.getString(headerCr, "JMSType");
                correlationID = IDataUtil.getString(headerCr, "JMSCorrelationID");
                headerCr.destroy();
            }
            IDataUtil.put(newHeaderCr, "JMSCorrelationID", correlationID);
            IDataUtil.put(newHeaderCr, "JMSDeliveryMode", deliveryMode);
            // Destination, message ID and reply-to stay null and expiration and timestamp stay 0,
            // since no message exists to read them from.
            IDataUtil.put(newHeaderCr, "JMSDestination", null);
            IDataUtil.put(newHeaderCr, "JMSExpiration", 0);
            IDataUtil.put(newHeaderCr, "JMSMessageID", null);
            IDataUtil.put(newHeaderCr, "JMSPriority", priority);
            IDataUtil.put(newHeaderCr, "JMSReplyTo", null);
            IDataUtil.put(newHeaderCr, "JMSTimestamp", 0);
            IDataUtil.put(newHeaderCr, "JMSType", type);
        }else{
	        try{
	            IDataUtil.put(
	                newHeaderCr, "JMSCorrelationID", message.getJMSCorrelationID());
	            IDataUtil.put(
	                newHeaderCr, "JMSDeliveryMode", message.getJMSDeliveryMode());
	            // String.valueOf turns a null destination into the text null, while reply-to is
	            // checked first and stays a real null.
	            IDataUtil.put(
	                newHeaderCr, "JMSDestination", String.valueOf(message.getJMSDestination()));
	            IDataUtil.put(
	                newHeaderCr, "JMSExpiration", message.getJMSExpiration());
	            IDataUtil.put(
	                newHeaderCr, "JMSMessageID", message.getJMSMessageID());
	            IDataUtil.put(
	                newHeaderCr, "JMSPriority", message.getJMSPriority());
	            IDataUtil.put(
	                newHeaderCr, "JMSReplyTo", (message.getJMSReplyTo() == null
	                    ? null : String.valueOf(message.getJMSReplyTo())));
	            IDataUtil.put(
	                newHeaderCr, "JMSTimestamp", message.getJMSTimestamp());
	            IDataUtil.put(
	                newHeaderCr, "JMSType", message.getJMSType());
	        }catch(JMSException e){
	            //should never happen
	        }

	        // Runs even when header reading stopped part way, leaving the fields read so far in
	        // newHeader.
	        try{
	            String clusterNodes =
	                message.getStringProperty(
	                    "JMS_WMClusterNodes");
	            // Only a non-empty value is copied, overwriting any JMS_WMClusterNodes the caller
	            // had in properties.
	            if(clusterNodes != null && clusterNodes.length() > 0){
	                if(properties == null){
	                    properties = IDataFactory.create();
	                }
	                IDataCursor propCursor = properties.getCursor();
	                IDataUtil.put(propCursor,
	                    "JMS_WMClusterNodes",
	                    clusterNodes
	                );
	                propCursor.destroy();
	            }
	        } catch(JMSException e){
	            //ignore
	        }
        }

        newHeaderCr.destroy();
        return newHeader;
    }

    /**
     * Puts the message ID from a failed multisend attempt under JMSMessageIDHint, replacing any
     * earlier hint, in the header that the retry then sends.
     */
    private static void addJMSMessageIDHint(
        IData header,
        String jmsMessageIDHint
    ){
        if(header == null){
            header = IDataFactory.create();
        }
        IDataCursor ic = header.getCursor();
        IDataUtil.put(ic, "JMSMessageIDHint", jmsMessageIDHint);
        ic.destroy();
    }

    /**
     * Points in a transacted send where debugDelay can pause: PRE_PREPARE before the send,
     * PRE_COMMIT after it, and NONE for no pause.
     */
    public enum DelayType { NONE, PRE_COMMIT, PRE_PREPARE }
    /**
     * Shared by all threads; setDebugDelay sets it, and it resets to NONE after one pause.
     */
    private static DelayType _delayType = DelayType.NONE;

    public static void setDebugDelay(DelayType delayType) {
        _delayType = delayType;
    }

    /**
     * Pauses five seconds when delayType is the selected point, printing a marker to standard
     * output first, then resets the selection so only the first matching point in any thread
     * pauses. An interrupted sleep is ignored and still resets.
     */
    private static void debugDelay(DelayType delayType) {
        if (_delayType == delayType) {
            System.out.println("DEBUG: ProducerFacade Delay ++++++++++++++++++++++++");
            try {
                Thread.sleep(5000);
            } catch(Exception e) {}
            _delayType = DelayType.NONE;
        }
    }

}
