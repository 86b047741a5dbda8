package com.wm.app.store;

/** 
 * An encapsulation of the state of a message in a IMessageStore.
 */

public interface IMessageState {
	/* Status of the current message */
    /** Constant used to store a message's sequence value (Long). */
    public static final String SEQ = "SEQ";

    /** Constant used to store a message's status value (int). */
    public static final String STATUS = "STATUS";

    /** Constant used to store a message's delivery count value (int). */
    public static final String DELIVERY = "DELIVERY";

    /** Constant used to store a message's id value (String). */
    public static final String ID = "ID";

    /** Constant used to store a message's persistence time value (Long). */
    public static final String PERSIST_TIME = "PERSIST_TIME";

    /** Constant used to store a message's acknowledgement time value (Long). */
    public static final String ACK_TIME = "ACK_TIME";

    /** Constant used to store a message's delivery time value (Long). */
    public static final String DELIVERY_TIME = "DELIVERY_TIME";

    /** Constant used to store a message's error information value (Object). */
    public static final String ERRORINFO = "ERRORINFO";

    /** Constant used to store a message's message object value (Object). */
    public static final String MESSAGE = "MESSAGE";

    /** Constant used to store a message's message store id value (String). */
    public static final String STORE_ID = "STORE_ID";

    /** Constant used to store a message's container id value (String). */
    public static final String CONTAINER_ID = "CONTAINER_ID";

    /** Constant used to store a message's endpoint id value (String). */
    public static final String ENDPOINT_ID = "ENDPOINT_ID";

    /** Constant used to store a message's exception value (Object). */
    public static final String EXCEPTION = "EXCEPTION";

    /** Constant used to store a message's message type value (int). */
    public static final String TYPE = "TYPE";

    /** Indicates that a message is ready to be delivered or
     *  is currently being delivered. */
    public static final int ACTIVE  = 1;

    /** Indicates that a message has failed delivery. */
    public static final int PENDING_ACK = 2;

    /** Indicates that the message was rejected. Later, it was
     *  reintroduced into the message store as a newly arrived message
     *  and it may be in a state of ACTIVE, PENDING_ACK, or ACKNOWLEDGED.  */
    public static final int REJECTED = 3;

    /** Indicates that a message was acknowledged by the consumer of the message.  */
    public static final int ACKNOWLEDGED = 4;

    /** Indicates that a message was purged from the message store.  */
    public static final int PURGED = 5;

    /**
     * Get the current status of the message
     */
    public int getStatus();

    /**
     * Is the current status of the message active.
     */
    public boolean isActive();

    /**
     * Is the current status of the messgae Acknowledged
     */
    public boolean isAcknowledged();

    /**
     * Is the status of the current status PendingAck.
     */
    public boolean isPendingAck();

    /**
     * Is the status of the current message status is Rejected.
     */
    public boolean isRejected();

    /**
     * Get the sequence number of the current message.
     */
    public long getMsgSequence();

    /**
     * Get the count of the number of times the current message is delivered from the MessageSotre to the consumer.
     */
    public int getDeliveryCount();

    /**
     * Get the time when the message was stored inside the message store.
     */
    public long getTimePersisted();

    /**
     * Get the time when the current message was delievered.
     */
    public long getTimeLastDelivery();

    /**
     * Get the time when the current message was Acknowledged / or Nack time.
     */
    public long getTimeAckNack();

    /**
     * Get the current Errorinfo object of the current processing message.
     */
    public Object getErrorInfo();

    /**
     * Get the Exception object that is generated for the current message while processing it.
     */
    public Exception getException();

    /**
     * Get the Message Id of the current processing message object.
     */
    public String getMsgId();
}
