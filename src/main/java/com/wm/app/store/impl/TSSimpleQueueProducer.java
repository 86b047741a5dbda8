/*
 * Thin producer adapter that forwards each put, whether one message or an array, straight to the
 * simple queue's persist method and holds no other state.
 */
package com.wm.app.store.impl;

import com.wm.app.store.ISimpleQueueProducer;
import com.wm.app.store.TSException;

public class TSSimpleQueueProducer implements ISimpleQueueProducer
{
    private TSSimpleQueue _sq;

    public TSSimpleQueueProducer(TSSimpleQueue sq) throws TSException
    {
        _sq = sq;
    }

    public void put(Object msg) throws TSException
    {
        _sq.persist(msg);
    }

    public void put(Object msgs[]) throws TSException
    {
        _sq.persist(msgs);
    }
}
