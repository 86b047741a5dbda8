/*
 * Consumer handle that passes every read, ack and nack call straight to the TSSimpleQueue it was
 * created with. Read position, acknowledgment state and locking therefore all live in that queue,
 * and one queue's handles share them.
 */
package com.wm.app.store.impl;

import com.wm.app.store.ISimpleQueueConsumer;
import com.wm.app.store.TSException;

public class TSSimpleQueueConsumer implements ISimpleQueueConsumer {

	TSSimpleQueue _sq;

	public TSSimpleQueueConsumer(TSSimpleQueue sq) throws TSException {
		_sq = sq;
	}

	public Object get() throws TSException {
		return _sq.get();
	}

	public Object[] get(int count) throws TSException {
		return _sq.get(count);
	}

	public Object getWait(int time) throws TSException {
		return _sq.getWait(time);
	}

	public Object[] getWait(int count, int time) throws TSException {
		return _sq.getWait(count, time);
	}

	public void ack() throws TSException {
		_sq.ack();
	}

	public void nack() throws TSException {
		_sq.nack();
	}

}
