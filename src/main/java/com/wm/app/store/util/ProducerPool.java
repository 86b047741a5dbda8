/*
 * Object pool of PooledProducer instances that share one store factory. createObject builds each
 * member with the pool name as its queue-name prefix, and getProducer casts whatever allocate
 * returns.
 */
package com.wm.app.store.util;

import com.wm.app.store.ITSFactory;
import com.wm.util.pool.ObjectPool;
import com.wm.util.pool.PooledObject;

public class ProducerPool extends ObjectPool 
{
	protected ITSFactory _factory;
	
	public ProducerPool(int minSize, int maxSize, ITSFactory factory)
	{
	    super(minSize, maxSize, "IProducerPool", true);
	    init(factory);
	}
	
	public ProducerPool(int minSize, int maxSize, String tname, ITSFactory factory)
	{
	    super(minSize, maxSize, tname, true);
	    init(factory);
	}

	protected final void init(ITSFactory factory)
	{
		_factory = factory;
	}
	
	/**
	 * Package-private so that PooledProducer, in the same package, can reach the factory when it
	 * opens or creates its queue.
	 */
	ITSFactory getFactory()
	{
		return _factory;
	}
	
	public synchronized PooledProducer getProducer()
	{
		return (PooledProducer) allocate();
	}

	public synchronized PooledProducer getProducer(long time)
	{
		return (PooledProducer) allocate(time);
	}

	public PooledObject createObject()
	{
		return new PooledProducer(this, getPoolName());
	}
}
