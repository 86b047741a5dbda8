/*
 * Pool member that owns one simple queue, named from a prefix plus a process-wide counter, and the
 * single producer created on that queue. The constructor reuses a queue of that name when the
 * factory reports one exists, and otherwise creates it. Any failure is rethrown as an unchecked
 * BasisRuntimeException. poolFree closes the queue under the instance lock and clears all three
 * references.
 */
package com.wm.app.store.util;

import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.ISimpleQueueProducer;
import com.wm.util.BasisRuntimeException;
import com.wm.util.pool.PooledObject;

public class PooledProducer extends PooledObject
{
	protected ISimpleQueue _queue;
	protected ISimpleQueueProducer _producer;
	protected String    _pname;
	protected int  		_pnamesuf  = 0;
	protected static int 	_suffix    = 0;
	protected static Object _lock      = new Object(); 
		
	public String toString()
	{
		return _pname;
	}
	
	public PooledProducer(ProducerPool pool, String prefix)
	{
		super (pool);
		
		try {
			_pname = prefix;
			synchronized(_lock)
			{
				// The static counter is read and incremented under the shared lock so that
				// concurrent constructions get distinct suffixes. For example, prefix
				// IProducerPool with the counter at 0 yields queue IProducerPool0, and the next
				// instance gets IProducerPool1.
				_pnamesuf = _suffix++;
			}
			if (pool.getFactory().simpleQueueExists(prefix + _pnamesuf))
			{
				_queue = pool.getFactory().getSimpleQueue(prefix + _pnamesuf);
				_producer = _queue.createSimpleQueueProducer();
			}
			else
			{
				_queue = pool.getFactory().createSimpleQueue(prefix + _pnamesuf, 2);
				_producer = _queue.createSimpleQueueProducer();
			}
		} catch (Exception e)
		{
			throw new BasisRuntimeException(e);
		}
	}
	
	public ISimpleQueueProducer getProducer()
	{
		return _producer;
	}
	
	protected String getProducerName()
	{
		return _pname + _pnamesuf;
	}
	
	public void close()
	{
		try {
			if (!_queue.isClosed())
			{
				_queue.close();
				_producer = null;				
			}
		} catch (Exception e)
		{
			_queue = null;
			_producer = null;
			_pname = null;
			throw new BasisRuntimeException(e);
		}
		_queue = null;
		_producer = null;
		_pname = null;
	}

	public void poolInit()
	{
	}
	
	public void poolFree()
	{
		synchronized(this)
		{
			close();
		}
	}
}
