/*
 * Holds the signing settings for issued SAML tokens and converts them to and from an IData record:
 * an issuer name, a keystore alias, a key alias and a time to live in seconds. setIData and
 * getIData use the same keys, IssuerName, IssuerKeystoreAlias, IssuerKeyAlias and
 * TimeToLiveSeconds. A record written by getIData therefore restores the same values.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/**
 * This object models the keystore alias and issuer key name used for signing SAML Tokens.
 * 
 */
public class TokenIssuerConfig implements IDataCodable {
	private String issuerName;
	private String issuerKeyStoreAlias;
	private String issuerKeyAlias;
	private int ttl;

	/**
	 * Fields absent from the record stay null, except ttl, which falls back to 300.
	 */
	public TokenIssuerConfig(IData idata) {
		this.setIData(idata);
	}
	
	public TokenIssuerConfig(String issuerName, String issuerKeyStoreAlias, String issuerKeyAlias, int ttl) {
		this.issuerName = issuerName;
		this.issuerKeyStoreAlias = issuerKeyStoreAlias;
		this.issuerKeyAlias = issuerKeyAlias;
		this.ttl = ttl;
	}

	public String getIssuerName() {
		return issuerName;
	}

	public void setIssuerName(String issuerName) {
		this.issuerName = issuerName;
	}

	public String getIssuerKeyStoreAlias() {
		return issuerKeyStoreAlias;
	}

	public void setIssuerKeyStoreAlias(String issuerKeyStoreAlias) {
		this.issuerKeyStoreAlias = issuerKeyStoreAlias;
	}

	public String getIssuerKeyAlias() {
		return issuerKeyAlias;
	}

	public void setIssuerKeyAlias(String issuerKeyAlias) {
		this.issuerKeyAlias = issuerKeyAlias;
	}

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	/**
	 * Populates the object using the supplied IData object.
	 * 
	 * @param config contains the details used to populate the token issuer configuration.
	 */
	@Override
	public void setIData(IData config) {
		IDataCursor cursor = config.getCursor();
		setIssuerName(IDataUtil.getString(cursor, "IssuerName"));
		// The key is spelled IssuerKeystoreAlias with a lower-case s, and getIData writes the same
		// spelling. A record that uses the field's capitalization leaves the alias null.
		setIssuerKeyStoreAlias(IDataUtil.getString(cursor, "IssuerKeystoreAlias"));
		setIssuerKeyAlias(IDataUtil.getString(cursor, "IssuerKeyAlias"));
		// A record without TimeToLiveSeconds gets 300 seconds, whereas a missing clock skew in
		// SAMLIssuer becomes 0.
		setTtl(IDataUtil.getInt(cursor, "TimeToLiveSeconds", 300));
		cursor.destroy();
	}

	@Override
	public IData getIData() {
		// Builds a new record on each call, with the int ttl stored under TimeToLiveSeconds.
		IData config = IDataFactory.create();
		IDataCursor cursor = config.getCursor();

		IDataUtil.put(cursor, "IssuerName", issuerName);
		IDataUtil.put(cursor, "IssuerKeystoreAlias", issuerKeyStoreAlias);
		IDataUtil.put(cursor, "IssuerKeyAlias", issuerKeyAlias);
		IDataUtil.put(cursor, "TimeToLiveSeconds", ttl);
		
		cursor.destroy();
		return config;
	}
	

}
