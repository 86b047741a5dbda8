package com.zallador.is.oauth.config;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;

/**
 * A class to represent a OAuth 2.0 Access Token. The grant it belongs to is its base token;
 * an expire time of 0 or less means the access token does not expire.
 */
public class AccessToken extends ConfigBase {

	/** @hidden {@link Serializable} */
	private static final long serialVersionUID = 1L;

	/** The names of columns in the table that holds access token data in OAuth database */
	public static String[] ACCESSTOKEN_COLUMNS = {
		"ACCESSTOKEN_ID",
		"TOKEN_ID",
		"CREATED_TIME",
		"EXPIRE_TIME"
	};

	private String access_token_id;
	private String token_id;
	private long   created_time;
	private long   expire_time;
	/**
	 * Neither read by setMap nor written by getAsMap; it is only set through setBaseToken.
	 */
	private Token  base_token;

	public AccessToken() {
		super();
	}

	/**
	 * Constructor. Map is used to store configuration details.
	 */
	public AccessToken(AbstractMap<String, Object> map) {
		super();
		this.setMap(map);
	}

	public void setAccessTokenId(String accessTokenId) {
		this.access_token_id = accessTokenId;
	}

	public String getAccessTokenId() {
		return this.access_token_id;
	}

	public String getTokenId() {
		return this.token_id;
	}

	public void setTokenId(String tokenId) {
		this.token_id = tokenId;
	}

	public long getCreatedTime() {
		return this.created_time;
	}

	public void setCreatedTime(long createdTime) {
		this.created_time = createdTime;
	}

	/** The time in milliseconds when the token expires; 0 or less for never. */
	public long getExpireTime() {
		return this.expire_time;
	}

	public void setExpireTime(long expireTime) {
		this.expire_time = expireTime;
	}

	/** True when the token has an expire time and it has passed. */
	public boolean isExpired() {
		// An expire time of 0 or less never expires. At exactly the expire time the token already
		// counts as expired.
		return expire_time > 0 && System.currentTimeMillis() >= expire_time;
	}

	/** The grant this access token was issued for. */
	public Token getBaseToken() {
		return this.base_token;
	}

	public void setBaseToken(Token baseToken) {
		this.base_token = baseToken;
	}

	@Override
	public void setMap(AbstractMap<String, Object> map) {
		if (map == null) {
			return;
		}
		// Accepts either "access_token_id" or "access_token"; the first wins when both are present.
		String accessTokenId = (String) map.get("access_token_id");
		if (accessTokenId == null) {
			accessTokenId = (String) map.get("access_token");
		}
		setAccessTokenId(accessTokenId);
		setTokenId((String) map.get("token_id"));
		Object created = map.get("created_time");
		// Any Number is taken as a long. A missing or non-number value leaves the field as it was,
		// which is 0 on a new token, so a map without expire_time gives a token that does not
		// expire.
		if (created instanceof Number) {
			setCreatedTime(((Number) created).longValue());
		}
		Object expires = map.get("expire_time");
		if (expires instanceof Number) {
			setExpireTime(((Number) expires).longValue());
		}
	}

	@Override
	public void getAsMap(AbstractMap<String, Object> map) {
		if (map == null) {
			return;
		}
		map.put("access_token_id", getAccessTokenId());
		map.put("token_id",        getTokenId());
		// The long values are stored boxed as Long.
		map.put("created_time",    getCreatedTime());
		map.put("expire_time",     getExpireTime());
	}

	@Override
	public String toString() {
		// A new formatter on each call, since a shared SimpleDateFormat is not thread-safe. A
		// created time of 0 prints as the epoch in local time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuffer sb = new StringBuffer();
		sb.append("{value=");
		sb.append(getAccessTokenId());
		sb.append(", created=");
		sb.append(sdf.format(new Date(getCreatedTime())));
		sb.append(", expires=");
		sb.append(getExpireTime() > 0 ? sdf.format(new Date(getExpireTime())) : "never");
		sb.append('}');
		return sb.toString();
	}
}
