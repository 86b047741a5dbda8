/*
 * Sends a copy of the incoming request body to the ICAP service named by the filter's host, port
 * and service settings. When the scan reports the content as bad, it passes the failure to the
 * shared error path. When no cloned stream is available, nothing is scanned and the request goes
 * on. I/O and ICAP errors are both wrapped in EnterpriseGatewayException.
 */
package com.zallador.is.enterprisegateway.processors;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.ICAP;
import com.zallador.is.enterprisegateway.ICAPException;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.filters.AntiVirusScanFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;
import com.wm.util.i18n.MessageFormatter;

import java.io.IOException;
import java.io.InputStream;

public class AntiVirusScanFilterProcessor implements EnterpriseGatewayFilterProcessor {
	/**
	 * Created eagerly and keeps no per-request fields, so a single shared instance serves every
	 * call.
	 */
	private static AntiVirusScanFilterProcessor instance = new AntiVirusScanFilterProcessor();

	public static AntiVirusScanFilterProcessor getInstance() {
		return instance;
	}

	@Override
	public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
			HttpHeader internalRequestHeader) throws EnterpriseGatewayException {
		// Guarded so the debug entry and its argument array are only built when that log level is
		// enabled.
		if (JournalLogger.isLogEnabled(149, 5)) {

			JournalLogger.logDebugPlus(4, 149, new Object[] {filter.getName()});
		}

		String failureMessage;

		AntiVirusScanFilter antiVirusScanFilter = (AntiVirusScanFilter) filter;

		try {

			// The scan reads this cloned stream rather than the request's own input stream.
			InputStream clonedStream = httpState.getInStream().getClonedStream(-1L);
			// A new ICAP client is built for each request from the filter's current settings, with
			// the port boxed as an Integer.
			ICAP icap = new ICAP(antiVirusScanFilter.getIcapHost(), new Integer(antiVirusScanFilter.getIcapPort()),
					antiVirusScanFilter.getIcapService());
			boolean scanResult = true;

			// A null clone leaves scanResult at true, so the request passes unscanned.
			if (null != clonedStream) {

				scanResult = icap.scanStream(clonedStream);

				// A false result hands the filter, a localized message and the alert configuration
				// to processError, which decides how the rejection is reported.
				if (!scanResult) {

					failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.33"));

					EnterpriseGatewayUtil.processError(filter, failureMessage, alertConfig);
				}
			}
		} catch (IOException e) {
			throw new EnterpriseGatewayException(e);
		} catch (ICAPException e) {
			throw new EnterpriseGatewayException(e);
		}

	}

}
