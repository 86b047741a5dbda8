/*
 * Runs one daemon thread that sends pending acknowledgements for every registered TriggerBatchACK.
 * Each batcher registers once and gets back the single shared _ackQueueWork semaphore; posting it
 * wakes the thread, which calls doAcksToBroker on each registered batcher and then waits again.
 * startAcker must be called before anything is sent, and stopAcker clears the run flag and posts
 * so the waiting thread wakes and leaves its loop.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

public class TriggerBatchACKManager {
	private static boolean _keepRunning=true;
	private static Thread _ackQueueRunner;
	private static LatchedSemaphore _ackQueueWork = new LatchedSemaphore();
	static private Vector _backs = new Vector();
	private static TriggerBatchACKManager _tbm;
	
	protected TriggerBatchACKManager() {
	}
	
	public static synchronized LatchedSemaphore register(TriggerBatchACK back) {
		if(!_backs.contains(back)) {
			_backs.add(back);
		}
		return _ackQueueWork;
	}
	
	public static synchronized void unregister(TriggerBatchACK back) {
		_backs.remove(back);
	}
	
	public static synchronized void startAcker() {
		// Only the first call creates and starts the thread; later calls do nothing.
		if(_tbm == null) {
			_tbm = new TriggerBatchACKManager();
			_ackQueueRunner = new Thread(_tbm.new AckQueueThread(),".TransportAcker");
			_ackQueueRunner.setDaemon(true);
			_ackQueueRunner.start();
		}
	}

	public static void stopAcker() {
		_keepRunning = false;
		_ackQueueWork.semPost();
	}
	
	class AckQueueThread implements Runnable {
		public void run() {
			try {
				while (_keepRunning) {
					try {
						// Vector's iterator fails fast if a batcher registers or unregisters
						// mid-pass; the catch below drops that exception and the outer loop starts
						// a fresh pass without waiting.
						Iterator iter = _backs.iterator();
						while(iter.hasNext()) {
							TriggerBatchACK back = (TriggerBatchACK)iter.next(); 
							back.doAcksToBroker();
						}
						try {
							_ackQueueWork.semWaitReset();
						} catch (InterruptedException e) {
							_ackQueueWork.semReset();
						}
					} catch(ConcurrentModificationException e) {
						
					}
				}
			} catch(Throwable t) {
						// Any other throwable ends the thread after one critical log entry.
						Object[] args =
							new Object[] {
								Server.getErrorText(t),
								Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle", DispatchExceptionBundle.UNABLE_TO_ACK),
								"TransportAcker" };
						JournalLogger.logCritical(49, 98, args);
			}
		}
	}
}
