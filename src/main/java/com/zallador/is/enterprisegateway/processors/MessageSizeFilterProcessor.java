/*
 * Enforces a maximum request body size. A Content-Length header is compared directly with the
 * filter's byte limit; without one, chunked bodies are checked only when the filter asks for
 * content processing, by cloning the input stream and measuring the cloned chunk length. Every
 * failure goes through EnterpriseGatewayUtil.processError with message 149.1, and processFilter
 * throws nothing itself.
 */
package com.zallador.is.enterprisegateway.processors;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.filters.MessageSizeFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;
import com.wm.util.i18n.MessageFormatter;

import java.io.IOException;

public class MessageSizeFilterProcessor implements EnterpriseGatewayFilterProcessor {

	private static MessageSizeFilterProcessor instance = new MessageSizeFilterProcessor();

	private MessageSizeFilterProcessor() {
	}

	public static MessageSizeFilterProcessor getInstance() {
		return instance;
	}

	/*
	 * Throws an exception when the filter associated with this rule fails.
	 */
	@Override
	public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig, HttpHeader internalRequestHeader)
			throws EnterpriseGatewayException {

		if (JournalLogger.isLogEnabled(149, 5)) {
			JournalLogger.logDebugPlus(4, 149, new Object[] { filter.getName() });
		}

		MessageSizeFilter msgFilter = (MessageSizeFilter) filter;
		HttpHeader requestHeader = httpState.getReqHdr();
		String contentLengthStr = requestHeader.getFieldValue("Content-Length");
		String chunked = requestHeader.getFieldValue("Transfer-Encoding");
		// Exact, case-sensitive match, so a value such as "gzip, chunked" is not treated as
		// chunked.
		boolean isRequestChunked = "chunked".equals(chunked);

		// Content-Length takes precedence; the chunked path runs only when that header is absent.
		if (contentLengthStr != null) {
			try {
				long contentLength = Long.parseLong(contentLengthStr);

				// With a limit of 1048576 bytes, a header value of "2000000" parses above it and
				// is reported.
				if (contentLength > msgFilter.getMessageSizeInBytes()) { // Checking content length is sufficient
					String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.1"),
							new Object[] { msgFilter.getMaxMessageSize() });
					EnterpriseGatewayUtil.processError(filter, failureMessage, alertConfig);
				}

			} catch (NumberFormatException e) {
				// An unparsable Content-Length is ignored.
			}
		} else if (isRequestChunked && msgFilter.isContentProcessRequired()) { // Only in case of chunked we will check if Post body is
																				// required.
			try {
				// When the parent rule's action is "ALERT", -1 is passed instead of the byte
				// limit; any other action passes the limit.
				long maxSize = -1;
				if (!"ALERT".equals(filter.getParentRule().getAction())) {
					maxSize = msgFilter.getMessageSizeInBytes();
				}
				// The stream is cloned at most once per request, so an earlier clone is reused.
				if (!httpState.getInStream().isStreamIsCloned()) {
					httpState.getInStream().getClonedStream(maxSize);
				}
				validateChunkLength(httpState, alertConfig, msgFilter);

			} catch (IOException e) {
				String message = e.getMessage();
				// Only an IOException whose message is exactly "Size exceed." counts as a size
				// failure; any other IOException ends the check without an error.
				if (message != null && message.equals("Size exceed.")) {
					String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.1"),
							new Object[] { msgFilter.getMaxMessageSize() });
					EnterpriseGatewayUtil.processError(msgFilter, failureMessage, alertConfig);
				}
			}
		}
	}

	private void validateChunkLength(HTTPState httpState, EnterpriseGatewayAlert alertConfig, MessageSizeFilter msgFilter) throws EnterpriseGatewayException {
		// A null length skips the check; otherwise the total chunk length is compared with the
		// same byte limit as the header.
		Long totalChunkLength = httpState.getInStream().getClonedChunkLength();
		if (totalChunkLength != null && msgFilter.getMessageSizeInBytes() < totalChunkLength) {
			String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.1"),
					new Object[] { msgFilter.getMaxMessageSize() });
			EnterpriseGatewayUtil.processError(msgFilter, failureMessage, alertConfig);
		}
	}
}
