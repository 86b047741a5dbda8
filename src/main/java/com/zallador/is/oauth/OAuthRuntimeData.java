package com.zallador.is.oauth;

/**
 * OAuth details of the request a thread serves: the client and resource owner of the access
 * token it carried, and whether the gateway in front allowed OAuth access for it.
 */
public class OAuthRuntimeData {

	private String clientId;
	private String resourceOwnerId;
	/**
	 * Fixed at construction. The no-argument form gives false, so such data is empty until a
	 * client or owner is set.
	 */
	private final boolean oauthAccessAllowed;

	public OAuthRuntimeData() {
		this(false);
	}

	/**
	 * @param oauthAccessAllowed what the gateway's OAuth filter decided for the request
	 */
	public OAuthRuntimeData(boolean oauthAccessAllowed) {
		this.oauthAccessAllowed = oauthAccessAllowed;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getResourceOwnerId() {
		return resourceOwnerId;
	}

	public void setResourceOwnerId(String resourceOwnerId) {
		this.resourceOwnerId = resourceOwnerId;
	}

	/** True when the request carried no OAuth client or owner and the gateway allowed no OAuth access. */
	public boolean isEmpty() {
		// An allowing gateway decision on its own is enough to make the data non-empty.
		return clientId == null && resourceOwnerId == null && !oauthAccessAllowed;
	}
}
