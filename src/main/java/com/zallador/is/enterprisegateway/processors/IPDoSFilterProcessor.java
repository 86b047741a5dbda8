/*
 * Limits how often and how many requests at once each client key (host address plus local port)
 * may send. Each processFilter call takes the write lock, drops timestamps older than the filter's
 * interval, records the new one, and lets the request through when both the window count and the
 * in-progress count are within the filter's limits. Otherwise the address goes to the DoS
 * handler's deny list, the error is reported and an exception is thrown. The in-progress count
 * only falls through decrementInprogressRequestForIP, so each admitted request needs one matching
 * call to it. Both maps are shared by all callers of the single instance.
 */
package com.zallador.is.enterprisegateway.processors;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.filters.DenialOfServiceFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;
import com.wm.util.i18n.MessageFormatter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class IPDoSFilterProcessor implements EnterpriseGatewayFilterProcessor {

	/**
	 * Created lazily by getInstance and shared by every caller, so the two maps below hold state
	 * for all requests.
	 */
	public static IPDoSFilterProcessor instance;
	/**
	 * Per client key, request arrival times in milliseconds; they are appended under the write
	 * lock, so the oldest is always at the head.
	 */
	private ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>> requestCountForInterval = new ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>>();
	/**
	 * Per client key, requests admitted and not yet decremented; the first request from a key sets
	 * it to 1.
	 */
	private ConcurrentHashMap<String, Integer> inProgressRequest = new ConcurrentHashMap<String, Integer>();
	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final Lock writeLock = readWriteLock.writeLock();
	/**
	 * Starts at 0, so the first processFilter call always passes the 600000 ms check in
	 * initDosCleaner and runs clearMaps.
	 */
	private long lastTimeCleaned;

	private IPDoSFilterProcessor() {
		
	}

	public static synchronized IPDoSFilterProcessor getInstance() {
		if (null == instance) {
			instance = new IPDoSFilterProcessor();
		}
		return instance;
	}

	/**
	 * A case-insensitive "Block" action passes false as the last argument to
	 * addIPAddressToDenyList, and any other action passes true; either way a security log entry
	 * with id 329 follows.
	 */
	private void handleDenyOrBlock(String remoteAddress, DenialOfServiceFilter dosIPFilter) throws IOException {
		if (dosIPFilter.getAction().equalsIgnoreCase("Block")) {
			DoSHandler.getInstance().addIPAddressToDenyList(dosIPFilter, remoteAddress, false);
		} else {
			DoSHandler.getInstance().addIPAddressToDenyList(dosIPFilter, remoteAddress, true);
		}
		EnterpriseGatewayUtil.doSecurityLogging("329", "SUCCESS", new Object[] { remoteAddress });
	}
	
	/**
	 * Uses the write lock so this read-then-write cannot interleave with processFilter updating
	 * the same counter; an unknown key is left alone and the count is not kept at or above zero.
	 */
	public void decrementInprogressRequestForIP(HTTPState httpState) {
		try {
			writeLock.lock();
			String requestClient = httpState.getHostAddr() + "_" + httpState.getLocalPort();
			Integer inProgressCount = this.inProgressRequest.get(requestClient);
			if(null != inProgressCount) {
				this.inProgressRequest.put(requestClient, inProgressCount-1);				
			}			
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig, HttpHeader internalRequestHeader)
			throws EnterpriseGatewayException {
		DenialOfServiceFilter dosIPFilter = (DenialOfServiceFilter) filter;

		if (JournalLogger.isLogEnabled(149, 5)) {
			JournalLogger.logDebugPlus(4, 149, new Object[] { dosIPFilter.getName() });
		}
		// Read before the lock is taken, so this time drives the window trimming, the new queue
		// entry and the cleaner check.
		long currentTime = System.currentTimeMillis();
		try {
			writeLock.lock();
			// Trusted addresses return before anything is recorded; the finally block still runs
			// the cleaner and releases the lock.
			if (DoSHandler.getInstance().isIPTrusted(httpState.getHostAddr(), dosIPFilter.clone())) {
				return;
			}
			String requestClient = httpState.getHostAddr() + "_" + httpState.getLocalPort();
			ConcurrentLinkedQueue<Long> ipQueue = requestCountForInterval.get(requestClient);

			if (null != ipQueue) {
				// drop request timestamps older than the configured interval (seconds)
				while (!ipQueue.isEmpty()) {
					Long requestTime = ipQueue.peek();
					// Integer division truncates; with a 60 s interval, an entry 60900 ms old
					// gives 60 and is kept, while one 61500 ms old gives 61 and is dropped.
					long timeDiff = (currentTime - requestTime) / 1000L;
					if (timeDiff <= dosIPFilter.getMaxRequestInterval()) {
						break;
					}
					ipQueue.poll();
				}
				// The current request is counted before the limits are checked, so a rejected
				// request still takes a place in the window.
				ipQueue.offer(currentTime);
				requestCountForInterval.put(requestClient, ipQueue);
				Integer inProgressCount = this.inProgressRequest.get(requestClient);
				// With a limit of 5 per interval, the sixth request inside the window makes the
				// size 6 and fails; the in-progress check runs before the increment, so a key at
				// exactly the limit is admitted and moves one above it.
				if (ipQueue.size() <= dosIPFilter.getMaxRequestsInInterval() && null != inProgressCount && (inProgressCount <= dosIPFilter.getMaxRequestInProgress())) {
					this.inProgressRequest.put(requestClient, inProgressCount + 1);
					return;
				}
				// When both limits are exceeded, the in-progress message (149.11) is used rather
				// than the interval message (149.14).
				String reason = "";
				if (inProgressCount > dosIPFilter.getMaxRequestInProgress()) {
					reason = MessageFormatter.format(BundleUtil.getString(bundle, "149.11"), new Object[] { httpState.getHostAddr(), dosIPFilter.getMaxRequestInProgress() });					
				} else if (ipQueue.size() > dosIPFilter.getMaxRequestsInInterval()) {
					reason = MessageFormatter.format(BundleUtil.getString(bundle, "149.14"), new Object[] { httpState.getHostAddr(), dosIPFilter.getMaxRequestsInInterval(), dosIPFilter.getMaxRequestInterval() });
				}				
				
				String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.7"), new Object[] { reason });
				handleDenyOrBlock(httpState.getHostAddr(), dosIPFilter);
				EnterpriseGatewayUtil.processError(dosIPFilter, failureMessage, alertConfig);				
				if (dosIPFilter.getAction().equalsIgnoreCase("Block")) {
					JournalLogger.logWarning(9, 149, new Object[] { httpState.getHostAddr(), dosIPFilter.getBlockInterval() });
				}	
				// Thrown after deny-listing and error reporting, whatever the action, with the
				// parent rule's error message.
				throw new EnterpriseGatewayException(filter.getParentRule().getErrorMessage());
			} else {
				// First request from this key, or the first since clearMaps removed it: the window
				// starts with one entry and one request in progress.
				ipQueue = new ConcurrentLinkedQueue<Long>();
				if (ipQueue.offer(currentTime)) {
					requestCountForInterval.put(requestClient, ipQueue);
					inProgressRequest.put(requestClient, 1);
				} 
			}
		} catch (IOException e) {
			throw new EnterpriseGatewayException(e);
		} catch (CloneNotSupportedException e) {
			throw new EnterpriseGatewayException(e);
		} finally {
			// Runs inside the lock on every path, including the trusted return and thrown
			// exceptions, before the lock is released.
			initDosCleaner(dosIPFilter, currentTime);
			writeLock.unlock();
		}
	}

	private void initDosCleaner(DenialOfServiceFilter dosFilter, long currentTime) {
		if (currentTime - this.lastTimeCleaned > 600000) {
			clearMaps(dosFilter);
			this.lastTimeCleaned = currentTime;
		}
	}

	/**
	 * Trims every key's queue using the interval of the filter passed in, then removes keys whose
	 * queues became empty from both maps; keys with any recent timestamp keep their in-progress
	 * counts. It takes no lock itself.
	 */
	public void clearMaps(DenialOfServiceFilter dosFilter) {
		JournalLogger.logDebugPlus(12, 149, new Object[0]);
		if ((null == this.requestCountForInterval) || (null == this.inProgressRequest)) {
			return;
		}
		long currentTime = System.currentTimeMillis();
		Iterator<Map.Entry<String, ConcurrentLinkedQueue<Long>>> RequestCountForIntervalEntries = this.requestCountForInterval.entrySet().iterator();
		while (RequestCountForIntervalEntries.hasNext()) {
			Map.Entry<String, ConcurrentLinkedQueue<Long>> entry = RequestCountForIntervalEntries.next();
			ConcurrentLinkedQueue<Long> ipQueue = entry.getValue();
			while (!ipQueue.isEmpty()) {
				Long requestTime = ipQueue.peek();
				long timeDiff = (currentTime - requestTime) / 1000L;
				if (timeDiff <= dosFilter.getMaxRequestInterval()) {
					break;
				}
				ipQueue.poll();
			}
			if (ipQueue.isEmpty()) {
				String ipAddress = entry.getKey();
				// Removing through the entry-set iterator is supported by ConcurrentHashMap and
				// keeps iterating over the remaining keys.
				RequestCountForIntervalEntries.remove();
				this.inProgressRequest.remove(ipAddress);
			}
		}
	}
}
