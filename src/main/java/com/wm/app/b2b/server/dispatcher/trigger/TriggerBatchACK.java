/*
 * Batches acknowledgement sequence numbers for one broker transport and hands them to a shared
 * acker thread. Callers of queueAckToTransport append numbers into one of two buffers under
 * _ackListGate, registering with TriggerBatchACKManager on the first call. The manager's thread
 * calls doAcksToBroker, which swaps the buffers under the same lock and sends the detached one
 * outside it. A caller that finds the buffer at _batchSize marks it full and blocks on
 * _ackQueuePause until the next swap releases it.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

public class TriggerBatchACK {
	/**
	 * Null until the first queueAckToTransport call, so it also marks whether this instance has
	 * registered with the manager.
	 */
	private LatchedSemaphore _ackQueueWait;
	private LatchedSemaphore _ackQueuePause = new LatchedSemaphore();
	private int _batchSize;
	private LongArrayList _ackList0;
	private LongArrayList _ackList1;
	/**
	 * The buffer currently being filled, always one of _ackList0 or _ackList1, switched only
	 * inside doAcksToBroker under _ackListGate.
	 */
	private LongArrayList _ackList;
	private boolean _ackListFull;
	private Object _ackListGate = new Object();
	private BrokerBaseTransport _transport;
	private String _name;
	private boolean _debug=false;

	public TriggerBatchACK(String name, int batchSize) {
		_batchSize = batchSize;
		_ackList0 = new LongArrayList(batchSize);
		_ackList1 = new LongArrayList(batchSize);
		_ackList = _ackList0;
		_name = name;
	}
	
	/**
	 * Synchronized on this batcher, so while one caller waits for a full buffer to drain, other
	 * callers block on entry; the transport passed on the first call is the one used for every
	 * later acknowledgement.
	 */
	public synchronized void queueAckToTransport(long[] seqNos, BrokerBaseTransport transport) {
		if(_ackQueueWait == null) {
			_ackQueueWait = TriggerBatchACKManager.register(this);
			_transport = transport;
		}
		boolean done = false;
		if(seqNos != null && seqNos.length>0) {
		    while(!done) {
				synchronized(_ackListGate) {
					// Size is checked before the append, so a whole array is added even if it
					// overshoots: with batch size 10 and 8 queued, adding 5 numbers leaves 13,
					// since LongArrayList grows.
					if(_ackList.size() < _batchSize) {
						_ackList.add(seqNos);
						done = true;
					} else {
						_ackListFull = true;
						done = false;
					}
				}
				_ackQueueWait.semPost(); // tell transport acker there's work pending
				if(!done) {
					try {
						_ackQueuePause.semWaitReset();
					} catch (InterruptedException e) {
						_ackQueuePause.semReset();
					}
				}
		    }
		}
	}
	
	void doAcksToBroker() {
		LongArrayList currentList;
		int i;
		synchronized(_ackListGate) {			
			currentList = _ackList;
			if(_ackList == _ackList0) {
				// Producers keep filling the other buffer while this one is acknowledged outside
				// the lock.
				_ackList = _ackList1;
			} else {
				_ackList = _ackList0;
			}
			if(_ackListFull) {
				_ackListFull = false;
				_ackQueuePause.semPost();
			}
			i=0;
		}
		// toArray followed by clear empties the list, so the body runs at most once per call.
		for(;i<currentList.size();i++) {
			long[] acks = currentList.toArray();
			currentList.clear();
			if(acks.length>0) {
				if(_debug) {
					System.out.println("BrokerTransport Acking:"+acks.length);
				}
				try {
					_transport.acknowledge(acks);
				} catch(Throwable ex) {
					// if bulk failed, go and try them one by one
					long[] seqRetry = new long[1]; 
					for(int j=0;j<acks.length;j++) {
						seqRetry[0]=acks[j];
						try {
							_transport.acknowledge(seqRetry);
						} catch(Throwable ex2) {
							// Each single failure is logged with the bulk exception's text, the
							// bundle's unable-to-ack message and this batcher's name, and the loop
							// moves on to the next number.
							Object[] args =
								new Object[] {
									ex.toString(),
									Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle", DispatchExceptionBundle.UNABLE_TO_ACK),
									_name };
							JournalLogger.logCritical(49, 98, args);
						}
					}
				}
			}
		}
	}
	public class LongArrayList {
		private long[] _al;
		private int _size;
		public LongArrayList(int capacity) {
			_al = new long[capacity];
			_size = 0;
		}
		public LongArrayList(long[] al) {
			_al = new long[al.length];
			System.arraycopy(al,0,_al,0,al.length);
			_size = al.length;
		}
		public int size() {
			return _size;
		}
		public void clear() {
			_size = 0;
		}
		public long get(int i) {
			if(i < _size) {
				return _al[i]; 
			} else {
				return -1;
			}
		}
		public void add(long l) {
			if(_size < _al.length) {
				_al[_size] = l;
				_size++;
			} else {
				long[] al = new long[_size+1];
				System.arraycopy(_al,0,al,0,_size);
				al[_size] = l;
				_al = al;
				_size++;
			}
		}
		public void add(long[] l) {
			// Strict less-than: with capacity 10 and size 5, adding 5 numbers reallocates an exact
			// 10-slot array instead of filling the existing one.
			if(_size + l.length < _al.length) {
				System.arraycopy(l,0,_al,_size,l.length);
				_size += l.length;
			} else {
				long[] al = new long[_size+l.length];
				System.arraycopy(_al,0,al,0,_size);
				System.arraycopy(l,0,al,_size,l.length);
				_al = al;
				_size = al.length;
			}
		}
		public long[] toArray() {
			long[] ret = new long[_size];
			System.arraycopy(_al,0,ret,0,_size);
			return ret;
		}
	}
}
