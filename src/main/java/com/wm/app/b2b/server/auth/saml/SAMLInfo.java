/*
 * Holds what was extracted from one SAML assertion so that authentication code can read it after
 * parsing. A subclass such as SAML2Info takes the raw object through the constructor, fills these
 * fields with the setters while processing, and implements the two signature checks. The accessors
 * are plain field access with no validation. Extraction failures are recorded in the exception
 * field instead of being thrown.
 */
package com.wm.app.b2b.server.auth.saml;

import java.security.cert.X509Certificate;

import javax.security.auth.login.LoginException;

public abstract class SAMLInfo  
{
	/**
	 * The assertion's confirmation style; SAML2Info maps the three SAML 2.0 confirmation-method
	 * URIs onto these values.
	 */
	public static  enum METHOD
	{
		HOK,	// holder of key
		SV,		// sender vouches
		BEARER 	// bearer
	}
	
	private String issuerName;
	/**
	 * Validity bounds in epoch milliseconds, as SAML2Info stores them; null means the assertion
	 * gave no such bound.
	 */
	private Long notBefore = null;
	private Long notOnOrAfter = null;
	private X509Certificate[] certs;
	/**
	 * Non-null when SAML2Info's processing stopped partway, leaving the fields after the failure
	 * point unset.
	 */
	private Exception exception;
	private String assertionID;
	private Long issueInstant = null;
	protected Object samlObject;
	private boolean signed = false;
	private String nameQualifier = null;
	private String nameIdFormat = null;
	private String username = null;
	/**
	 * Must be set before processing for SAML2Info to fill attribValue; null skips the attribute
	 * search entirely.
	 */
	private String attribName = null;
	private String attribValue = null;
	private String confirmationMethod = null;
	/**
	 * HOK also remains here when processing fails before the confirmation method is mapped, so
	 * check getException before relying on this value.
	 */
	private METHOD methodType = METHOD.HOK; // method defaults to HOK
	
	public SAMLInfo(Object samlObject) throws LoginException
	{
		setSamlObject(samlObject);
	}
	
	public String getIssuerName() {
		return issuerName;
	}

	public void setIssuerName(String issuerName) {
		this.issuerName = issuerName;
	}

	public Long getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(Long notBefore) {
		this.notBefore = notBefore;
	}

	public Long getNotOnOrAfter() {
		return notOnOrAfter;
	}

	public void setNotOnOrAfter(Long notOnOrAfter) {
		this.notOnOrAfter = notOnOrAfter;
	}

	public X509Certificate[] getCerts() {
		return certs;
	}

	public void setCerts(X509Certificate[] x509Certificates) {
		this.certs = x509Certificates;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}
	
	public void setAssertionID(String assertionID)
	{
		this.assertionID = assertionID;
	}
	
	public String getAssertionID()
	{
		return assertionID;
	}
	
	public void setIssueInstant(Long issuerInstant)
	{
		this.issueInstant = issuerInstant;
	}
	
	public Long getIssueInstant()
	{
		return issueInstant;
	}
	
	/**
	 * In SAML2Info, verify signals a bad signature by throwing, while verifyTrust answers through
	 * its boolean whether the embedded certificate matches the configured one.
	 */
	public abstract void verify(String truststoreAlias, String certAlias) throws Exception;
	public abstract boolean verifyTrust(String truststoreAlias, String certAlias) throws Exception;

	public void setSamlObject(Object samlObject) {
		this.samlObject = samlObject;
	}

	public Object getSamlObject() {
		return samlObject;
	}
	
	public void setSigned(boolean b)
	{
		this.signed = b;
	}

	public boolean isSigned()
	{
		return this.signed;
	}

	public String getNameQualifier() {
		return nameQualifier;
	}

	public void setNameQualifier(String nameQualifier) {
		this.nameQualifier = nameQualifier;
	}

	public String getUsername() 
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	/**
	 * @return the attribName
	 */
	public String getAttribName() {
		return attribName;
	}

	/**
	 * @param attribName the attribName to set
	 */
	public void setAttribName(String attribName) {
		this.attribName = attribName;
	}

	/**
	 * @return the attribValue
	 */
	public String getAttribValue() {
		return attribValue;
	}

	/**
	 * @param attribValue the attribValue to set
	 */
	public void setAttribValue(String attribValue) {
		this.attribValue = attribValue;
	}

	/**
	 * @return the confirmationMethod
	 */
	public String getConfirmationMethod() {
		return confirmationMethod;
	}

	/**
	 * @param confMethod the confirmationMethod to set
	 */
	public void setConfirmationMethod(String confMethod) {
		this.confirmationMethod = confMethod;
	}

	/**
	 * @return the methodType
	 */
	public METHOD getMethodType() {
		return methodType;
	}

	/**
	 * @param methodType the methodType to set
	 */
	public void setMethodType(METHOD methodType) {
		this.methodType = methodType;
	}
	
	/**
	 * @return the nameIdFormat
	 */
	public String getNameIdFormat() {
		return nameIdFormat;
	}

	/**
	 * @param nameIdFormat the nameIdFormat to set
	 */
	public void setNameIdFormat(String nameIdFormat) {
		this.nameIdFormat = nameIdFormat;
	}
}
