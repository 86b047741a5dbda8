/*
 * Holds a transport headers map, a status and a status message. The setter replaces all three
 * under the object lock, so each getter sees a complete set, though separate getter calls may read
 * from different sets.
 */
package com.wm.app.b2b.server.wss;

import java.util.Map;

class TransportInfoBean {
	private Map<?, ?> transportHeadersMap = null;

	private Integer transportStatus = null;

	private String transportStatusMessage = null;

	public synchronized void setTranportInfo(Map<?, ?> transportHeadersMap, Integer status, String statusMessage) {
		this.transportHeadersMap = transportHeadersMap;
		transportStatus = status;
		transportStatusMessage = statusMessage;

	}

	public synchronized Map<?, ?> getTransportHeadersMap() {
		return transportHeadersMap;
	}

	public synchronized Integer getTransportStatus() {
		return transportStatus;
	}

	public synchronized String getTransportStatusMessage() {
		return transportStatusMessage;
	}

}
