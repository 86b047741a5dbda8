package com.wm.app.b2b.server.dispatcher;

import com.wm.util.sync.LatchedSemaphore;

/*************************************************************************
 * Throttle counts pending documents and lets callers suspend when the
 * pending count is above the low limit and the latch is closed.
 * <p>
 * The latch is closed when the pending count reaches the high limit (or the
 * low limit, if blocking before the high limit was requested) and opened
 * again when the pending count drops to the low limit or below.
*************************************************************************/
public class Throttle {
		
	private int _highLimit;	// Suspend dispatching new documents
	private int _lowLimit;		// Low limit, continue if below this limit
	private LatchedSemaphore _pendingBlock;
	private int _currentPending;
	private boolean _blockIfGreaterThanLowerLimit;
	private static final boolean _debug = false;
	
	/*************************************************************************
	 * Create a base throttle with the provided limits.
	 *************************************************************************/
	public Throttle(int highLimit, int lowLimit) {
		this(highLimit, lowLimit, false);
	}
	
	/**************************************************************************
	 * Create the base throttle with the given high & low limits
	 * @param highLimit The limit at which the dispatch should be suspended
	 * @param lowLimit The limit at which the dispatch should be resumed
	 * @param blockBeforeHighLimit Should dispatch suspend before the high water mark is hit?
	 *************************************************************************/
	public Throttle(int highLimit, int lowLimit, boolean blockBeforeHighLimit) {
		_highLimit = highLimit;
		// A negative low limit leaves it at 0.
		if (lowLimit >= 0) {
			_lowLimit = lowLimit;
		}
		// initial latch state depends on blockBeforeHighLimit
		_pendingBlock = new LatchedSemaphore(!blockBeforeHighLimit);
		_blockIfGreaterThanLowerLimit = blockBeforeHighLimit;
	}
	
	/*************************************************************************
	 * Check the throttle to see if the dispatch thread should suspend and
	 * wait for the pending count to drop to the configured low limit.
	 *
	 * @param waitTime Maximum time to wait
	 * @return current pending count of the throttle
	 *************************************************************************/
	public int checkForSuspend(long waitTime) throws InterruptedException {
		// The wait runs while holding _pendingBlock, which the increment and decrement methods
		// also lock.
		synchronized(_pendingBlock) {
			// Check if we need to suspend. (_currentPending > lowlimit)
			if(_currentPending > _lowLimit) {
				try {
					_pendingBlock.semWait((int) waitTime);
				} catch (InterruptedException ex) {
					throw ex;
				} catch (Exception e) {
				}
			} // If we were suspended then fall through
			return _currentPending;
		} // synchronized
	} // checkForSuspend
	
	
	/*************************************************************************
	 * Increases the current pending count by one.
	 *************************************************************************/
	public void incrPendingCnt() {
		incrPendingCnt(1);
	} // incrPendingCnt
	
	/*************************************************************************
	 * Increases the current pending count by the passed count
	 *************************************************************************/
	public void incrPendingCnt(int count) {
		synchronized(_pendingBlock) {
			_currentPending = _currentPending + count;
			if(_blockIfGreaterThanLowerLimit) {
				// In early-blocking mode the latch closes already at the low limit, so callers
				// suspend long before the high limit, e.g. at 10 of 100.
				if(_currentPending >= _lowLimit) {
					_pendingBlock.semReset();
				}
			} else {
				if(_currentPending >= _highLimit) {
					_pendingBlock.semReset();
				}				
			}
		}
	} // incrPendingCnt
	
	/*************************************************************************
	 * Decreases the current pending count by one.
	 *************************************************************************/
	public void decrPendingCnt() {
		decrPendingCnt(1);
	} // decrPendingCnt
	
	/*************************************************************************
	 * Decreases the current pending count by the passed count
	 *************************************************************************/
	public void decrPendingCnt(int count) { 
		synchronized(_pendingBlock) {
			// A decrement larger than the count clamps to 0 instead of going negative.
			if (_currentPending-count >= 0) {							
				_currentPending = _currentPending - count;
			} else {			
				/* Never let the pending count go negative. */
				_currentPending = 0;
			}

			if(_currentPending <= _lowLimit) {
				// Reopens the latch once the count is at or below the low limit, e.g. high 100,
				// low 50: closes at 100, reopens at 50.
				_pendingBlock.semPost();
			}
		}
	} // decrPendingCnt

	/*********************************************************
	 * Get the current high limit.
	 ********************************************************/
	public int getHighLimit() {
		return _highLimit;
	} // getHighLimit
	
	/*********************************************************
	 * Set the current high limit.
	 *********************************************************/
	public void setHighLimit(int highLimit) {
		synchronized(_pendingBlock) {
			_highLimit = highLimit;
		}
	} // setHighLimit
	
	/*********************************************************
	 * Get the current low limit.
	 *********************************************************/
	public int getLowLimit() {
		return _lowLimit;
	}
	
	/*********************************************************
	 * Set the current low limit.
	 *********************************************************/
	public void setLowLimit(int lowLimit) {
		synchronized(_pendingBlock) {
			_lowLimit = lowLimit;
		}
	} // setLowLimit
	
	/*************************************************************************
	 * Get the current pending count.
	 *************************************************************************/
	public int getCurrentPending(){
		synchronized(_pendingBlock) {
			return _currentPending;
		}
	} // getCurrentPending
} // class
