/*
 * Supplies the US English exception texts for the store component as a static key-to-message
 * table, served through the standard ListResourceBundle lookup. Keys follow a BAT.group.number
 * pattern and are grouped by subject: endpoints, producers, consumers, message stores,
 * transactions, sequencing, argument checks, lifecycle state, transient store setup and simple
 * queues. Messages carry MessageFormat-style placeholders that begin at {2}, so whatever fills
 * them must supply arguments at positions 2 and later. Positions 0 and 1 are never referenced by
 * these texts.
 */
package com.wm.app.store.resources;

import java.util.ListResourceBundle;

/**
 * Defines the English (US) language exceptions for the Store component.
 */
public class TSExcpMsgs extends ListResourceBundle {

    /**
     * Returns an array of consant messages.
     *
     * @return Object[][] - array of String key, Object value pairs.
     */
    public Object[][] getContents() {
        // Returns the shared static array itself rather than a copy, so any change a caller makes
        // to an entry would affect every later lookup through this bundle. The method is public
        // here although ListResourceBundle declares it protected, which an override is allowed to
        // do.
        return contents;
    }

    /**
     * Each row is a two-element pair of a String key and its message, and keys must stay unique so
     * that each code maps to one text. The highest placeholder index used is {6}, in the
     * out-of-sequence message, so that message needs seven argument positions filled from 2
     * through 6.
     */
    static final Object[][] contents = new Object[][] {
    	{ "BAT.0002.0000", "Wrapped Exception:" },    	
        { "BAT.0000.0001", "duplicate endpoint id {2}" },
        { "BAT.0000.0002", "endpoint {2} not found." },
        { "BAT.0000.0003", "endpoint {2} can not be deleted it has producers/consumers with active or pending messages." },

        { "BAT.0000.0004", "duplicate producer id {2}" },
        { "BAT.0000.0005", "producer {2} not found." },
        { "BAT.0000.0006", "producer {2} can not deleted, it has active or pending messages." },
        
        { "BAT.0000.0007", "duplicate consumer id {2}" },
        { "BAT.0000.0008", "consumer {2} not found." },
       	{ "BAT.0000.0009", "consumer {2} can not deleted, it has active or pending messages." },

        { "BAT.0000.0010", "duplicate message store id {2} for producer {3}" },
        { "BAT.0000.0011", "consumer {2} message store id {3} not found." },
       	{ "BAT.0000.0012", "consumer {2} message store {3} can not deleted, it has active or pending messages." },

        { "BAT.0000.0013", "no active transaction for message store id {2} for parent container id {3}" },
        { "BAT.0000.0014", "transactions not enabled for message store id {2} for parent container id {3}" },
        { "BAT.0000.0015", "method disabled because transactions are enabled for message store id {2} for parent container id {3}" },
        { "BAT.0000.0016", "consumer {2} message store {3} this method requires transactions to be enabled." },

        { "BAT.0000.0017", "duplicate sequence number {2} for message id {3} in store id {4} in parent container id {5}" },
        { "BAT.0000.0018", "message id {2} not found in message store id {3} for parent container id {4}" },
        { "BAT.0000.0019", "out of sequence message seq {2}, last seq {3} id {4} in store id {5} in parent container id {6}" },

        { "BAT.0000.0020", "argument arrays must be same length, message store id {2} for parent container id {3}" },
        { "BAT.0000.0021", "invalid timeout value {2}, must be > 0" },
        { "BAT.0000.0022", "invalid message sequence number {2}, must be >= 0" },
        
        { "BAT.0000.0023", "invalid message acknowledge mode {2}" },
        { "BAT.0000.0024", "message id can not be null, {2}" },
        { "BAT.0000.0025", "illegal state change request from {2} to {3}" },
        { "BAT.0000.0026", "{2} {3} has been closed" },
                
        { "BAT.0000.0027", "thread has been interrupted" },
        { "BAT.0000.0028", "method [{2}] is not allowed from a rejected message handler." },
        
        { "BAT.0000.0029", "the transient store type {2} specified could not be initialized." },
        { "BAT.0000.0030", "IData backing store is null, required" },
        { "BAT.0000.0031", "IDATASTORE type requires a transacted IData implemenation" },
        
        { "BAT.0000.0032", "duplicate message for store id {2} in parent container id {3}" },
        
        { "BAT.0000.0033", "{2} {3} is already started." },
        { "BAT.0000.0034", "{2} {3} has been stopped." },
        
        { "BAT.0000.0035", "Invalid reference: MessageStore[{2}] is null." },

		{ "BAT.0000.0036", "A ISimpleQueueProducer has already been created for this SimpleQueue" },
		{ "BAT.0000.0037", "A ISimpleQueueConsumer has already been created for this SimpleQueue" },

		{ "BAT.0000.0038", "Cannot ack not allowed for a zero-or-more SimpleQueue" },
		{ "BAT.0000.0039", "Cannot nack not allowed for a zero-or-more SimpleQueue" },
		
		{ "BAT.0000.0040", "SimpleQueue {2} not found." },
		{ "BAT.0000.0041", "SimpleQueue {2} can not be deleted it is not empty." },        
    };
}
