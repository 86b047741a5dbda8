package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.ISimpleQueueConsumer;
import com.wm.app.store.ISimpleQueueProducer;
import com.wm.app.store.ITSFactory;
import com.wm.app.store.TSException;

/**
 * A wrapper class around <code>com.wm.app.store.ISimpleQueue</code>.
 *
*/
public class SimpleQueue {
    
/**
 * @exclude
 * The ISimpleQueue instance.
 */
private ISimpleQueue _sq = null;
/**
 * @exclude
 * The SimpleQueueConsumer instance.
 */
private ISimpleQueueConsumer _sqConsumer = null;
/**
 * @exclude
 * The SimpleQueueProducer instance.
 */
private ISimpleQueueProducer _sqProducer = null;
/**
 * @exclude
 * Lock for when we're putting stuff back on to the queue.
 */
private Object _putLock = new Object();

/**
 * Class Constructor
 * Creates an empty wrapper; attach a queue with <code>setSimpleQueue()</code>.
 */
public SimpleQueue() {}

/**
 * Class Constructor
 * Creates the queue through the given factory.
 * @param factoryObj an <code>ITSFactory</code> instance.
 * @param id the queue id
 * @param mode the queue mode passed to <code>createSimpleQueue()</code>
 * @throws <code>PersistenceException</code> if cannot be created
 */
public SimpleQueue(ITSFactory factoryObj, String id, int mode) throws PersistenceException {
	try {
		_sq = factoryObj.createSimpleQueue(id, mode);
		_sqConsumer = _sq.createSimpleQueueConsumer();
		_sqProducer = _sq.createSimpleQueueProducer();
	}
	catch (TSException tse) {
		throw new PersistenceException(tse);
	}
}

/**
 * Instantiate the content of this simple queue wrapper,
 * based upon the given queue store
 * @param sq
 * @throws PersistenceException thrown if there is an issue
 */
public void setSimpleQueue(ISimpleQueue sq) throws PersistenceException {
	_sq = sq;
	try {
		_sqConsumer = _sq.createSimpleQueueConsumer();
		_sqProducer = _sq.createSimpleQueueProducer();
	}
	catch (TSException tse) {
		throw new PersistenceException(tse);
	}
}

/**
 * Gets the next available object from the queue.
 * @return the next available object from the queue.
 * @throws PersistenceException if the underlying queue fails
 */
public Object get() throws PersistenceException {
	try {
		return _sqConsumer.get();
	}
	catch (TSException tse) {
		throw new PersistenceException(tse);
		}
}

/**
 * Gets an array of available objects from the queue.
 * @param count the maxium number of objects to retrieve.
 * @return the an array of available objects from the queue.
 * @throws PersistenceException if the underlying queue fails
 */
public Object[] get(int count) throws PersistenceException {
	try {
		return _sqConsumer.get(count);
	}
	catch (TSException tse) {
		throw new PersistenceException(tse);
	}
}

/**
 * Adds a single object to the queue.
 * @param msg the object to be added
 * @throws PersistenceException if the underlying queue fails
 */
public void put(Object msg) throws PersistenceException {
	// Shares the lock with putBack so no put can slip in between putBack's drain and refill.
	synchronized(_putLock) {		
		try {
			_sqProducer.put(msg);
		}
		catch (TSException tse) {
			throw new PersistenceException(tse);
		}
	}
}

/**
 * Adds an array of objects to the queue.
 * @param msg the array of objects to add
 * @throws PersistenceException if the underlying queue fails
 */
public void put(Object[] msg) throws PersistenceException {
	synchronized(_putLock) {		
		try {
			_sqProducer.put(msg);
		}
		catch (TSException tse) {
			throw new PersistenceException(tse);
		}
	}
}

/**
 * Put the object back at the front of the queue.
 * All objects currently in the queue are taken out and put back in behind it.
 * @param msg the object to be added
 * @throws PersistenceException if the underlying queue fails
 */
public void putBack(Object msg) throws PersistenceException {
	Object[] msgs = null;
	synchronized(_putLock) {		
	    try {
	        // Putting the object at the front is emulated: drain all, add it, re-add the rest
	        // behind it. For queue A,B plus X the result is X,A,B.
	        msgs = get(_sq.size());
	        put(msg);
	    }
	    catch(Exception ex) {
	        throw new PersistenceException(ex);
	    }
	    finally {
	        // The refill runs in finally so drained items are re-added even if putting msg failed;
	        // an exception here replaces the earlier one.
	        if( msgs!=null && msgs.length>0) 
	            put(msgs);
	    }
	}
}

/** 
 * Closes the queue and releases the producer and consumer.
 * @throws PersistenceException if the underlying queue fails
 */

public void destroy() throws PersistenceException {
	try {
		// After close, get and put fail on the nulled producer and consumer; size still calls the
		// closed queue.
		_sq.close();
		_sqProducer = null;
		_sqConsumer = null;
	}
	catch (TSException tse) {
		throw new PersistenceException(tse);
	}
}

/**
 * Obtain the number of objects that exist on the queue.
 * @return the number of objects that exist on the queue, 0 if no queue is attached.
 * @throws PersistenceException if the underlying queue fails
 */
public int size() throws PersistenceException {
	// No queue attached yet, as after the no-argument constructor.
	if( _sq==null ) return 0;
	int count;
	try {
		count = _sq.size();
	}
	catch (TSException tse) {
		throw new PersistenceException(tse);
	}
	return count;
}

} // class
