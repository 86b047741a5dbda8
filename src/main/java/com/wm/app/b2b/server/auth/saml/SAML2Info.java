/*
 * Reads a SAML 2.0 assertion into the fields of SAMLInfo and checks its signature. process() must
 * run first. It casts the held object to an Assertion and keeps it in the assertion field. It then
 * copies the issuer, validity window, ID, signed flag, issue time and confirmation method, and
 * either the NameID user or the holder-of-key certificates, plus one optional attribute value.
 * verify and verifyTrust then test that stored assertion against a certificate found by truststore
 * alias and certificate alias.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.rahas.impl.util.SAML2KeyInfo;
import org.apache.rahas.impl.util.SAML2Utils;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.X509Data;

public class SAML2Info extends SAMLInfo 
{
	/**
	 * These URIs are compared with the Method of the first SubjectConfirmation to choose the
	 * METHOD value in process.
	 */
	public static final String CONFIRM_METHOD_HOLDER_OF_KEY = "urn:oasis:names:tc:SAML:2.0:cm:holder-of-key";
	public static final String CONFIRM_METHOD_SENDER_VOUCHES = "urn:oasis:names:tc:SAML:2.0:cm:sender-vouches";
	public static final String CONFIRM_METHOD_BEARER = "urn:oasis:names:tc:SAML:2.0:cm:bearer";

	public static final String NAMEID_FORMAT_TRANSIENT = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";
	
	/**
	 * Only process sets this, and only when the held object is an Assertion; verify and
	 * verifyTrust dereference it, so they depend on process having run.
	 */
	private Assertion assertion = null;
	

	public SAML2Info(Object samlObject) throws LoginException
	{
		super(samlObject);
	}
	
	/**
	 * Never throws: any exception raised while reading, including the LoginException for an
	 * unknown confirmation method, is kept through setException for callers to check with
	 * getException. A null or non-Assertion object leaves every field untouched.
	 */
	public void process() 
	{
		if ( samlObject == null || !(samlObject instanceof Assertion) )
			return;
		
		try 
		{
			assertion = ((Assertion)samlObject);
			
			setIssuerName(assertion.getIssuer().getValue());
						
			Conditions conditions = assertion.getConditions();
						
			// Conditions take precedence, and the window in the first confirmation's
			// SubjectConfirmationData is read only when there is no Conditions element. Each bound
			// becomes epoch milliseconds, or null when it is absent.
			if ( conditions != null )
			{
				setNotBefore(conditions.getNotBefore() != null ? conditions.getNotBefore().getMillis() : null);
				setNotOnOrAfter(conditions.getNotOnOrAfter() != null ? conditions.getNotOnOrAfter().getMillis() : null);
			}
			else
			{
				Subject subject = assertion.getSubject();
				if ( subject != null )
				{
					List<SubjectConfirmation> subjectConfirmations = subject.getSubjectConfirmations();
					if ( subjectConfirmations != null && subjectConfirmations.size() > 0 )
			        {
						SubjectConfirmationData subjectConfirmationData = subjectConfirmations.get(0).getSubjectConfirmationData();
						if ( subjectConfirmationData != null )
						{
							setNotBefore(subjectConfirmationData.getNotBefore() != null ? subjectConfirmationData.getNotBefore().getMillis() : null);
							setNotOnOrAfter(subjectConfirmationData.getNotOnOrAfter() != null ? subjectConfirmationData.getNotOnOrAfter().getMillis() : null);
						}
			        }
				}
			}
			
			setAssertionID(assertion.getID());
			setSigned(assertion.isSigned());
			setIssueInstant(assertion.getIssueInstant().getMillis());
			
			// determine which confirmation method is being used 
			Subject subject = assertion.getSubject();
			// Only the first SubjectConfirmation counts; with no subject or an empty list the
			// method stays null and falls to the unsupported branch below.
			SubjectConfirmation subjectConfirmation = null;
			if ( subject != null )
			{
				List<SubjectConfirmation> subjectConfirmations = subject.getSubjectConfirmations();
				if ( subjectConfirmations != null && subjectConfirmations.size() > 0 )
		        {
					subjectConfirmation = subjectConfirmations.get(0);
		        }
			}
			String confMethod = null;
			if ( subjectConfirmation != null )
				confMethod = subjectConfirmation.getMethod();
			
			setConfirmationMethod(confMethod);
			
			// figure out methodType and get info pertaining to that methodType
			if ( CONFIRM_METHOD_HOLDER_OF_KEY.equals(confMethod) )
			{
				setMethodType(METHOD.HOK);
			}
			else if ( CONFIRM_METHOD_SENDER_VOUCHES.equals(confMethod) )
				setMethodType(METHOD.SV);
			else if ( CONFIRM_METHOD_BEARER.equals(confMethod) )
				setMethodType(METHOD.BEARER);
			else
			{
				// Caught by the outer handler and stored. By then the issuer, validity, ID and
				// confirmation method are already set, and methodType keeps its earlier value.
				throw new LoginException("SAML Confirmation method "+confMethod+" is not supported.");
			}
			 
			// Sender-vouches and bearer assertions name the user in the subject's NameID, while
			// holder-of-key ones carry a key, so only certificates are read from those.
			if ( getMethodType() == com.wm.app.b2b.server.auth.saml.SAMLInfo.METHOD.SV ||
					getMethodType() == com.wm.app.b2b.server.auth.saml.SAMLInfo.METHOD.BEARER )
			{
				NameID nameID = subject.getNameID();
				
				setNameQualifier(nameID.getNameQualifier());
				setNameIdFormat(nameID.getFormat());
				setUsername(nameID.getValue());
			}
			else if ( getMethodType() == SAMLInfo.METHOD.HOK )
			{
				
				try
				{
					 SAML2KeyInfo keyinfo = SAML2Utils.getSAML2KeyInfo(assertion, null, null);
					 setCerts(keyinfo.getCerts());
				}
				catch(Exception e)
				{
					// certificates stay unset when the key info cannot be read
				}
			}
				
			// If attribute name is not defined, then we don't care about the attribute.
			// If attribute name is defined, then we need to extract the value
			if ( getAttribName() != null )
			{
				// Statements are scanned in document order, and the first one that yields a value
				// for the configured name wins; attribValue stays unset if none does.
				List<AttributeStatement> attribStatements = assertion.getAttributeStatements();
				String attribValue = null;
				for ( AttributeStatement attribStatement : attribStatements )
				{
					attribValue = getAttributeValue(attribStatement.getAttributes());
					if ( attribValue != null )
					{
						setAttribValue(attribValue);
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			setException(e);
		}
	}
	
	/**
	 * Returns the text of the first value of the first attribute whose name equals getAttribName()
	 * case-sensitively. A same-named attribute with no values is passed over so a later one can
	 * match; null means no match.
	 */
	private String getAttributeValue(List<Attribute> attributes)
	{
		for (Attribute attrib : attributes)
		{
			if ( attrib.getName().equals(getAttribName()) )
			{
				List<XMLObject> valueList = attrib.getAttributeValues();
				for ( XMLObject obj : valueList )
				{
					return obj.getDOM().getTextContent();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Validates the assertion's XML signature with the public key of the certificate named by the
	 * two aliases; it returns normally on success and a failed check surfaces as an exception from
	 * the validator.
	 */
	@Override
	public void verify(String truststoreAlias, String certAlias) throws Exception 
	{
        // Let's now try to get the certificate
        X509Certificate cert = ISKeyStoreAccessorUtil.getCertifcate(truststoreAlias, certAlias);
		
		BasicX509Credential cred = new BasicX509Credential();
		cred.setEntityCertificate(cert);
			
		SignatureValidator validator = new SignatureValidator(cred);
		validator.validate(assertion.getSignature());		
	}
	
	/**
	 * Gives false for a null truststore alias or an unsigned assertion. Otherwise it returns
	 * SamlUtils.compareCerts on the configured certificate and on the first certificate of the
	 * first X509Data in the signature's KeyInfo.
	 */
	@Override
	public boolean verifyTrust(String truststoreAlias, String certAlias) throws Exception
	{
		X509Certificate cert1 = null;
		X509Certificate cert2 = null;
		
		if ( truststoreAlias != null )
		{
	        ISKeyStoreManager keyStoreMgr = ISKeyStoreManager.getInstance();
	        Certificate cert = keyStoreMgr.getCertifcate(truststoreAlias, certAlias);
	        cert1 = new iaik.x509.X509Certificate(cert.getEncoded());
            
			Signature signature = assertion.getSignature();
			if ( signature != null )
			{
				KeyInfo keyInfo = signature.getKeyInfo();
				X509Data x509Data = keyInfo.getX509Datas().iterator().next();
				org.opensaml.xml.signature.X509Certificate x509Certificate = x509Data.getX509Certificates().iterator().next();

				// The embedded certificate is Base64 text, so it is decoded and rebuilt as an iaik
				// certificate, the same class as cert1.
				cert2= new iaik.x509.X509Certificate(org.opensaml.xml.util.Base64.decode(x509Certificate.getValue()));
				
				return SamlUtils.compareCerts(cert1, cert2);
			}
				
		}
		
		return false;
		
	}

	
}
