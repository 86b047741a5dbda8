/*
 * Holds the settings for one trusted SAML token issuer and converts them to and from an IData
 * record: the issuer name, a truststore alias, a certificate alias and an integer clock skew.
 * setIData and getIData read and write the same four keys, so a record produced by getIData
 * rebuilds an object with equal values. The issuer entries that SAMLIssuerUtil stores use these
 * keys too, which lets such an entry be passed straight to the IData constructor.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/**
 * This object models the issuer name, truststore alias, certificate alias and clock skew used to validate a SAML token
 * 
 */
public class SAMLIssuer implements IDataCodable {
	private String issuerName;
	private String trustStoreAlias;
	private String certAlias;
	private int clockSkew;

	/**
	 * Builds the object through setIData, so a key missing from the record leaves its string field
	 * null and the clock skew 0.
	 */
	public SAMLIssuer(IData idata) {
		setIData(idata);
	}

	public SAMLIssuer(String issuerName, String truststoreAlias, String certAlias, int clockSkew) {
		this.issuerName = issuerName;
		this.trustStoreAlias = truststoreAlias;
		this.certAlias = certAlias;
		this.clockSkew = clockSkew;
	}
	
	public String getIssuerName() {
		return issuerName;
	}

	public void setIssuerName(String issuerName) {
		this.issuerName = issuerName;
	}

	public String getTruststoreAlias() {
		return trustStoreAlias;
	}

	public void setTruststoreAlias(String truststoreAlias) {
		this.trustStoreAlias = truststoreAlias;
	}

	public String getCertAlias() {
		return certAlias;
	}

	public void setCertAlias(String certAlias) {
		this.certAlias = certAlias;
	}

	public int getClockSkew() {
		return clockSkew;
	}

	public void setClockSkew(int clockSkew) {
		this.clockSkew = clockSkew;
	}

	/**
	* Populates the object using the supplied IData object.
	* 
	* @param issuer contains the details used to populate SAML Issuer.
	*/
	@Override
	public void setIData(IData issuer) {
		IDataCursor cursor = issuer.getCursor();
		setIssuerName(IDataUtil.getString(cursor, "IssuerName"));
		setTruststoreAlias(IDataUtil.getString(cursor, "TruststoreAlias"));
		setCertAlias(IDataUtil.getString(cursor, "CertAlias"));
		// A record with no ClockSkew entry gets 0 rather than an error.
		setClockSkew(IDataUtil.getInt(cursor, "ClockSkew", 0));
		
		// The cursor is released only after all four keys have been read.
		cursor.destroy();
	}

	@Override
	public IData getIData() {
	       // Each call builds a new record, so changes a caller makes to it do not reach this
	       // object's fields.
	       IData config = IDataFactory.create();
	        IDataCursor cursor = config.getCursor();

	        IDataUtil.put(cursor, "IssuerName", issuerName);
	        IDataUtil.put(cursor, "TruststoreAlias",trustStoreAlias);
	        IDataUtil.put(cursor, "CertAlias",certAlias );
	        IDataUtil.put(cursor, "ClockSkew", clockSkew );

	        cursor.destroy();
	        return config;
	}
	
	
}
