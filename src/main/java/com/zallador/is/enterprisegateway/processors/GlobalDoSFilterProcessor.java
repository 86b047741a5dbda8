/*
 * Applies one gateway-wide limit on request rate and concurrency, with all checks done under a
 * single lock. Requests from trusted addresses skip the check. Every other request adds a
 * timestamp to a sliding window after timestamps older than the configured interval are removed.
 * Within both limits, the in-progress count goes up and the request passes. Otherwise "*" is
 * temporarily blocked through DoSHandler, a critical entry is logged, processError runs and an
 * exception is thrown. decrementInprogressRequestForIP lowers the count again.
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
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GlobalDoSFilterProcessor implements
		EnterpriseGatewayFilterProcessor {

	/**
	 * Created on the first getInstance call; no synchronization guards the null check.
	 */
	public static GlobalDoSFilterProcessor instance;
	private int globalInprogressCount;
	private ConcurrentLinkedQueue<Long> globalRequestCountForInterval = new ConcurrentLinkedQueue<Long>();

	/**
	 * Only the write side of this lock is used, so it acts as one exclusive lock shared by
	 * processFilter and decrementInprogressRequestForIP.
	 */
	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final Lock writeLock = readWriteLock.writeLock();

	private GlobalDoSFilterProcessor() {
	}

	public static GlobalDoSFilterProcessor getInstance() {
		if (null == instance) {
			instance = new GlobalDoSFilterProcessor();
		}
		return instance;
	}

	private void handleDenyOrBlock(DenialOfServiceFilter dosFilter)
			throws IOException {
		String remoteAddress = "*";
		DoSHandler.getInstance().addIPAddressToDenyList(dosFilter, remoteAddress,
				false);
		EnterpriseGatewayUtil.doSecurityLogging("329", "SUCCESS", new Object[] { remoteAddress });
	}

	public void decrementInprogressRequestForIP() {
		try {
			this.writeLock.lock();
			this.globalInprogressCount -= 1;
		} finally {
			this.writeLock.unlock();
		}
	}

	@Override
	public void processFilter(HTTPState httpState,
			EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig, HttpHeader internalRequestHeader)
			throws EnterpriseGatewayException {
		DenialOfServiceFilter dosGlobalFilter = (DenialOfServiceFilter) filter;

		if (JournalLogger.isLogEnabled(149, 5)) {
			 JournalLogger.logDebugPlus(4, 149, new Object[] {dosGlobalFilter.getName()});
		}

		try {
			this.writeLock.lock();

			// Trusted addresses return before they are timestamped or counted. The check works on
			// a clone of the filter.
			if (DoSHandler.getInstance().isIPTrusted(httpState.getHostAddr(), dosGlobalFilter.clone())) {
				return;
			}

			long currentTime = System.currentTimeMillis();

			// Age is in whole seconds using integer division. With an interval of 60, an entry
			// 61.2 s old gives 61 and is removed, while one 60.9 s old gives 60 and is kept.
			// Removal stops at the first entry that is young enough.
			while (!this.globalRequestCountForInterval.isEmpty()) {
				Long requestTime = this.globalRequestCountForInterval
						.peek();

				long timeDiff = (currentTime - requestTime) / 1000L;

				if (timeDiff > dosGlobalFilter.getMaxRequestInterval())
					this.globalRequestCountForInterval.poll();
				else {
					break;
				}
			}
			// The current request is queued before the limit check, so it counts toward its own
			// window.
			this.globalRequestCountForInterval.offer(Long
					.valueOf(currentTime));

			// Both limits are inclusive. With a limit of 100 requests in the window, the 100th
			// passes and the 101st fails. The in-progress count is compared before it is
			// incremented, so with a maximum of 5 a count of 5 passes and becomes 6.
			if ((this.globalRequestCountForInterval.size() <= dosGlobalFilter.getMaxRequestsInInterval()) &&
			        (this.globalInprogressCount <= dosGlobalFilter.getMaxRequestInProgress())) {
			    globalInprogressCount++;
			    return;
			}

			String reason = "";
			// When both limits are exceeded, the in-progress reason is the one reported.
			if (this.globalInprogressCount > dosGlobalFilter
					.getMaxRequestInProgress())
				reason = MessageFormatter.format(BundleUtil.getString(bundle, "149.17"), new Object[] {
						Integer.valueOf(dosGlobalFilter
								.getMaxRequestInProgress()) });
			else if (this.globalRequestCountForInterval.size() > dosGlobalFilter
					.getMaxRequestsInInterval()) {
				reason = MessageFormatter.format(BundleUtil.getString(bundle, "149.18"), new Object[] {
						Integer.valueOf(dosGlobalFilter
								.getMaxRequestsInInterval()),
						Integer.valueOf(dosGlobalFilter
								.getMaxRequestInterval()) });
			}

			String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.13"),
			        new Object[] {reason});

			JournalLogger.logCritical(15, 149, new Object[] {Integer.valueOf(dosGlobalFilter.getBlockInterval())});

			// The wildcard block is recorded before the error is processed and the exception is
			// thrown, so later requests are stopped by the deny list.
			handleDenyOrBlock(dosGlobalFilter);
			EnterpriseGatewayUtil.processError(dosGlobalFilter, failureMessage, alertConfig);
			throw new EnterpriseGatewayException(filter.getParentRule().getErrorMessage());
		} catch (IOException e) {
			throw new EnterpriseGatewayException(e);
		} catch (CloneNotSupportedException e) {
		    throw new EnterpriseGatewayException(e);
		} finally {
			// Unlocked in finally, which covers the trusted and allowed early returns as well as
			// every throw.
			this.writeLock.unlock();
		}
	}
}
