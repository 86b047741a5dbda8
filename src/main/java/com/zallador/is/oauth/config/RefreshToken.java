package com.zallador.is.oauth.config;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;

/**
 * A class to represent a OAuth 2.0 Refresh Token.
 */
public class RefreshToken extends ConfigBase {

	/** @hidden {@link Serializable} */
	private static final long serialVersionUID = 1L;

	// ----------------------------------------------------------------------------
	// Constants / static
	// ----------------------------------------------------------------------------

	/** The table that holds refresh token data in OAuth database */
	public static final String REFRESHTOKEN_TABLE = "IS_OAUTH_REFRESHTOKEN";
	
	/** The names of columns in the table that holds refresh token data in OAuth database */
	public static String[] REFRESHTOKEN_COLUMNS = {
		"REFRESHTOKEN_ID",
		"TOKEN_ID",
		"REMAINING_REFRESHES",
		"CREATED_TIME",
		"LAST_REFRESHED_TIME"
	};
	
	// ----------------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------------

	private String refresh_token_id;
	private String token_id;
	private int    remaining_refreshes;
	private long   created_time;
	private long   last_refreshed_time;
	
	// ----------------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------------

	/**
	 * Constructor.
	 */
	public RefreshToken() {
		super();
	}
	
	/**
	 * Constructor. Map is used to store configuration details.
	 */
	public RefreshToken(AbstractMap<String, Object> map) {
		super();
		
		this.setMap(map);
	}

	
	// ----------------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------------

	/**
	 * Set the refresh token ID.
	 * 
	 * @param  refreshTokenId  the refresh token ID
	 */	
	public void setRefreshTokenId(String refreshTokenId) {
		this.refresh_token_id = refreshTokenId;
	}
	
	/**
	 * Get the refresh token ID.
	 * 
	 * @return refreshTokenId  the refresh token ID
	 */	
	public String getRefreshTokenId() {
		return this.refresh_token_id;
	}

	/**
	 * Get the token ID.
	 * 
	 * @return tokenId the token ID
	 */	
	public String getTokenId() {
		return this.token_id;
	}
	
	/**
	 * Set the token ID.
	 * 
	 * @param tokenId the token ID
	 */	
	public void setTokenId(String tokenId) {
		this.token_id = tokenId;
	}
	
	/**
	 * set the number of remaining configured refreshes.
	 * 
	 * @param remainingRefreshes the number of remaining configured refreshes
	 */
	public void setRemainingRefreshes(int remainingRefreshes) {
		this.remaining_refreshes = remainingRefreshes;
	}
	
	/**
	 * Get the number of remaining configured refreshes.
	 * 
	 * @return the number of remaining configured refreshes
	 */
	public int getRemainingRefreshes() {
		return this.remaining_refreshes;
	}
	
	/**
	 * Get the time of token creation.
	 * 
	 * @return the time of token creation as a long value
	 */	
	public long getCreatedTime() {
		return this.created_time;
	}
	
	/**
	 * Set the creation time as a long value.
	 * 
	 * @param createdTime the creation time as a long value
	 */	
	public void setCreatedTime(long createdTime) {
		this.created_time = createdTime;
	}
	
	/**
	 * Set the last refreshed date of the token.
	 * 
	 * @param lastRefreshedTime the date the token was last refreshed
	 */
	public void setLastRefreshedTime(long lastRefreshedTime) {
		this.last_refreshed_time = lastRefreshedTime;
	}
	
	/**
	 * Get the last refreshed date of the token.
	 * 
	 * @return the date the token was last refreshed
	 */
	public long getLastRefreshedTime() {
		return this.last_refreshed_time;
	}
	
	@Override
	public void setMap(AbstractMap<String, Object> map) {
		
		if (map == null) {
			return;
		}

		// Accepts either "refresh_token_id" or "refresh_token"; the first wins when both are
		// present.
		String refreshTokenId = (String)map.get("refresh_token_id");
		if (refreshTokenId == null) {
			refreshTokenId = (String)map.get("refresh_token");
		}
		setRefreshTokenId(refreshTokenId);
		setTokenId(           (String)map.get("token_id"));
		
		// The value must be an Integer; a missing key unboxes null and throws
		// NullPointerException, and a String throws ClassCastException.
		setRemainingRefreshes((Integer)map.get("remaining_refreshes"));
		// Same rule as above with Long: created_time is required and must be a Long.
		setCreatedTime(       (Long) map.get("created_time"));
		
		// Unlike created_time this key is optional; when absent the previous value, 0 by default,
		// is kept.
		Object lastRefresh = map.get("last_refreshed_time");
		if (lastRefresh != null) {
			setLastRefreshedTime((Long) lastRefresh);
		}
	}
	
	@Override
	public void getAsMap(AbstractMap<String, Object> map) {
		
		if (map == null) {
			return;
		}
		
		map.put("refresh_token_id",         getRefreshTokenId());
		map.put("token_id",                 getTokenId());
		
		// Numbers are stored boxed as Integer and Long, the types setMap casts back to.
		map.put("remaining_refreshes",      getRemainingRefreshes());
		map.put("created_time",             getCreatedTime());
		map.put("last_refreshed_time",      getLastRefreshedTime());
	}
	
	@Override
	public String toString() {
		// A new formatter is built per call since SimpleDateFormat is not thread-safe. A
		// never-refreshed token shows lastRefreshed as the epoch in local time, since 0 is
		// formatted.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuffer sb = new StringBuffer();
		sb.append("{value=");
		sb.append(getRefreshTokenId());
		sb.append(", created=");
		sb.append(sdf.format(new Date(getCreatedTime())));
		sb.append(", lastRefreshed=");
		sb.append(sdf.format(new Date(getLastRefreshedTime())));
		sb.append(", refreshesRemaining=");
		sb.append(getRemainingRefreshes());
		sb.append('}');
		
		return sb.toString();
	}
}
