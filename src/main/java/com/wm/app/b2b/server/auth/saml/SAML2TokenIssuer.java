/*
 * Answers WS-Trust RequestSecurityToken messages that name a user in OnBehalfOf with a newly built
 * SAML 2.0 assertion; all other requests go to the Rahas SAML2TokenIssuer it extends. issue reads
 * the user name and takes the issuer, TTL and optional signing key from the default
 * TokenIssuerConfig. It adds a sender-vouches subject from createSubject, signs through
 * createSignKeyHolder when configured, and wraps the result in a RequestSecurityTokenResponse in a
 * new SOAP envelope. While working it changes the JVM-wide DocumentBuilderFactory property and
 * Axiom's DOOM flag, restores both in finally, and holds a static lock so concurrent requests
 * never see each other's settings.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.app.b2b.server.Server;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.impl.dom.jaxp.DocumentBuilderFactoryImpl;
import org.apache.axiom.om.util.UUIDGenerator;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.context.MessageContext;
import org.apache.rahas.RahasData;
import org.apache.rahas.TrustException;
import org.apache.rahas.TrustUtil;
import org.apache.rahas.impl.util.SignKeyHolder;
import org.apache.ws.security.util.XmlSchemaDateFormat;
import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * This class extends org.apache.rahas.impl.SAML2TokenIssuer and handles 
 * SAML Tokens with WS-Trust RequestSecurityToken Messages
 *
 * Sample WS-Trust RST messages:
 * 
1. <wst:RequestSecurityToken xmlns:wst="http://docs.oasis-open.org/ws-sx/ws-trust/200512">  
       <wst:TokenType>http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0</wst:TokenType>  
       <wst:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</wst:RequestType> 
       <wst:OnBehalfOf>
           <wsse:UsernameToken xmlns:wsse="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd">
              <wsse:Username>user1</wsse:Username>
           </wsse:UsernameToken>
       </wst:OnBehalfOf> 
       <wst:Claims Dialect="http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0" 
        xmlns:wsp="http://schemas.xmlsoap.org/ws/2004/09/policy">  
          <saml:AuthnContext xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion">  
             <saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:unspecif...  
             <ds:Signature xmlns:ds="http://www.w3.org/2000/09/xmldsig#">
                 ...
             </ds:Signature>
         </saml:AuthnContext>  
      </wst:Claims>
   </wst:RequestSecurityToken>  
 *
 * 2. <wst:RequestSecurityToken xmlns:wst="http://docs.oasis-open.org/ws-sx/ws-trust/200512">
	  <wst:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</wst:RequestType>
	  <wst:TokenType>http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0</wst:TokenType>
	  <wst:OnBehalfOf>
	     <wsse:UsernameToken xmlns:wsse="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd">
	        <wsse:Username>user1</wsse:Username>
	     </wsse:UsernameToken>
	  </wst:OnBehalfOf>
	</wst:RequestSecurityToken>
	
3. <wst:RequestSecurityToken xmlns:wst="http://docs.oasis-open.org/ws-sx/ws-trust/200512">
     <wst:TokenType>http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#samlv2.0</wst:TokenType>
     <wst:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</wst:RequestType>
     <wst:KeySize>1024</wst:KeySize>
     <wst:UseKey>
          <wsse:SecurityTokenReference wsu:Id="UseKey_x509_SAML" xmlns:wsu="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd" 
           xmlns:wsse="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd">
             <wsse:KeyIdentifier EncodingType="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary" ValueType="http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLAssertionID">_ef39030c-630a-45aa-9503-2660f7a4bc7d</wsse:KeyIdentifier>
          </wsse:SecurityTokenReference>
     </wst:UseKey>
</wst:RequestSecurityToken>  

 *
 */
public class SAML2TokenIssuer extends org.apache.rahas.impl.SAML2TokenIssuer 
{
	/**
	 * One lock for the whole class, because the system property and the DOOM flag changed in issue
	 * are global rather than per request.
	 */
	private static final Object PROPERTY_LOCK = new Object();

	@Override
	public SOAPEnvelope issue(RahasData data) throws TrustException
	{
		
		MessageContext inMsgCtx = data.getInMessageContext();
		synchronized (PROPERTY_LOCK) {
		// Saved before any change so that finally can restore it, or clear it if it was unset.
		String docBuilderFac = System.getProperty("javax.xml.parsers.DocumentBuilderFactory");
		try
        {
			// The user is read by position: the first child element of OnBehalfOf (a UsernameToken
			// in the samples), then its first child (Username). Text that is blank after trimming
			// counts as no user.
			OMElement onBehalfElem = data.getRstElement().getFirstChildWithName(new QName(data.getWstNs(), "OnBehalfOf"));
			String username = null;
			if ( onBehalfElem != null )
			{
				OMElement unameTokenElem = onBehalfElem.getFirstElement();
				if ( unameTokenElem != null )
				{
					OMElement uname = unameTokenElem.getFirstElement();

					// if onBehalfOf is with text node, then use the username
					String text = uname.getText();
					if ( text != null && !"".equals(text.trim()) )
					{
						username = text.trim();
					}
				}
			}
			
			// no OnBehalfOf user name. Pass control to the original implementation
			if ( username == null )
				return super.issue(data);
			
            // Reached only with a non-blank user. The earlier return to super.issue still runs
            // inside the lock and the finally block, and a TrustException it throws is rewrapped
            // by the handlers below.
            TokenIssuerConfig config = TokenIssuerConfigFactory.getDefaultTokenIssuerConfig();
			// The response envelope uses the same SOAP namespace as the incoming request.
			SOAPEnvelope env = TrustUtil.createSOAPEnvelope(inMsgCtx.getEnvelope().getNamespace().getNamespaceURI());
			
			// use the Xerces DocumentBuilderFactory while the assertion is built;
			// the previous setting, saved above, is restored in the finally block
			System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
		    
			// Registers OpenSAML's builders and marshallers; the builder lookups in createSubject
			// and the marshalling below depend on this.
			DefaultBootstrap.bootstrap();
			
			
			AssertionBuilder assertionBuilder = new AssertionBuilder();
            // The random UUID ID is what the RequestedAttachedReference later points to, as "#"
            // plus the ID.
            Assertion assertion = assertionBuilder.buildObject();
            assertion.setVersion(SAMLVersion.VERSION_20);
            assertion.setID(UUIDGenerator.getUUID());

            IssuerBuilder issuerBuilder = new IssuerBuilder();
            Issuer issuer = issuerBuilder.buildObject();
            issuer.setValue(config.getIssuerName());

            // Add the issuer to the assertion
            assertion.setIssuer(issuer);
            
            // Get the current time
            assertion.setIssueInstant(new DateTime());
            
            // Create the subject
            Subject subject = createSubject(data, username);
            assertion.setSubject(subject);
            
            // Create the conditions
            ConditionsBuilder conditionsBuilder = new ConditionsBuilder();
            Conditions conditions = conditionsBuilder.buildObject();
            
            DateTime creationDate = new DateTime();
            // The TTL is in seconds. With a TTL of 300 and creationDate at 1,000,000 ms,
            // NotOnOrAfter is 1,300,000 ms. This instant is taken apart from IssueInstant, so the
            // two can differ slightly, but the same pair feeds the Lifetime element below.
            DateTime expirationDate = new DateTime(creationDate.getMillis() + config.getTtl() * 1000);

            conditions.setNotBefore(creationDate);
            conditions.setNotOnOrAfter(expirationDate);
            
            // Add the conditions to the assertion
            assertion.setConditions(conditions);
                
            // Signs only when both the keystore alias and the key alias are non-empty. Otherwise
            // the assertion is just marshalled, which gives it the DOM that getDOM needs further
            // down.
            if (!Strings.isEmpty(config.getIssuerKeyStoreAlias()) && !Strings.isEmpty(config.getIssuerKeyAlias())) 
            {
                SignKeyHolder signKeyHolder = createSignKeyHolder(config.getIssuerKeyStoreAlias(), config.getIssuerKeyAlias());
                assertion = setSignature(assertion, signKeyHolder);
            }
            else 
            {
                MarshallerFactory marshallerFactory = Configuration.getMarshallerFactory();
                Marshaller marshaller = marshallerFactory.getMarshaller(assertion);
                marshaller.marshall(assertion);
            }
            
            OMElement rstrElem;
            
            // Version 1 places the RSTR straight in the SOAP body, while any other version nests
            // it one level deeper inside a collection element.
            int wstVersion = data.getVersion();
            if (1 == wstVersion) 
            {
                rstrElem = TrustUtil.createRequestSecurityTokenResponseElement(
                                                            wstVersion, env.getBody());
            } 
            else 
            {
                // Create the RSTRC and RSTR elements in WS-Trust specification
                OMElement rstrcElem = TrustUtil.createRequestSecurityTokenResponseCollectionElement(
                                                            wstVersion, env.getBody());
                rstrElem = TrustUtil.createRequestSecurityTokenResponseElement(
                                                            wstVersion, rstrcElem);
            }
            
            // Create the TokenType element
			TrustUtil.createTokenTypeElement(wstVersion, rstrElem)
			         .setText("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");

            // AppliesTo is echoed only when the request carried an address, using the request's
            // addressing namespace.
            if (data.getAppliesToAddress() != null) 
            {
                TrustUtil.createAppliesToElement(rstrElem, data.getAppliesToAddress(), data
                        .getAddressingNs());
            }
            
          // A same-document fragment reference to the assertion placed under
          // RequestedSecurityToken below.
          String id = "#" + assertion.getID();
          TrustUtil.createRequestedAttachedRef(wstVersion, rstrElem, id,
                        "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");
            
            // Writes the two lifetime instants as xs:dateTime text in UTC.
            DateFormat zulu = new XmlSchemaDateFormat();

            TrustUtil.createLifetimeElement(wstVersion, rstrElem, zulu.format(creationDate
                            .toDate()), zulu.format(expirationDate.toDate()));
            
            OMElement reqSecTokenElem = TrustUtil.createRequestedSecurityTokenElement(wstVersion, rstrElem);
            
			Node tempNode = assertion.getDOM();
			Element e = assertion.getDOM();
		    ByteArrayOutputStream byteArrayOutputStrm = new ByteArrayOutputStream();
		    DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
		    
		    DOMImplementationLS impl = (DOMImplementationLS) registry.getDOMImplementation("LS");
		    LSSerializer writer = impl.createLSSerializer();
		    LSOutput output = impl.createLSOutput();
		    output.setByteStream(byteArrayOutputStrm);
		    writer.write(e, output);
		    
		    String s = byteArrayOutputStrm.toString();
		    
		    // Makes DocumentBuilderFactory.newInstance return Axiom's DOOM factory; the finally
		    // block turns it off again.
		    DocumentBuilderFactoryImpl.setDOOMRequired(true);
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            
            DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
		    Document document = docBuilder.parse(new ByteArrayInputStream(s.trim().getBytes()));        		    
		    Element element = document.getDocumentElement();

		    // Deep-imports the assertion's DOM into the response's owner document so it can become
		    // a child of RequestedSecurityToken. Both casts require the Axiom elements of the
		    // envelope to be DOM nodes as well.
		    org.w3c.dom.Node n = ((Element)rstrElem).getOwnerDocument().importNode(tempNode, true);
		    
		    reqSecTokenElem.addChild(((OMNode)n));
			
			return env;
		} 
		catch (Exception e) 
		{
			// Both handlers log first and then wrap in ISTrustException; the second one also
			// covers Errors, which are not Exceptions.
			Server.logError(e);
            throw new ISTrustException(e.getMessage(), e);
		} 
		catch (Throwable t)
		{
			Server.logError(t);
			throw new ISTrustException(t);
		}
		finally
		{
            // Runs on every exit, the early delegation included, so the flag and the saved factory
            // property are back before the lock is released.
            DocumentBuilderFactoryImpl.setDOOMRequired(false);
            if ( docBuilderFac != null )
            	System.setProperty("javax.xml.parsers.DocumentBuilderFactory", docBuilderFac);
            else
            	System.clearProperty("javax.xml.parsers.DocumentBuilderFactory");
		}
		}
	}

    /**
     * Builds the signing material from the keystore named keyStoreName through ISKeyStoreManager.
     * Any failure, such as an alias with no chain, becomes a TrustException with a fixed message
     * and no cause.
     */
    public SignKeyHolder createSignKeyHolder(String keyStoreName,
            String keyAlias) throws TrustException {
        SignKeyHolder signKeyHolder = new SignKeyHolder();
        try {
            // load the key store and the certificate chain of the key
        	ISKeyStoreManager keyStoreMgr = ISKeyStoreManager.getInstance();
        	KeyStore keyStore = keyStoreMgr.getKeyStore(keyStoreName);
        	Certificate[] certChain = keyStore.getCertificateChain(keyAlias);
            
        	// Each chain entry is rebuilt as an iaik certificate from its encoding; entry 0, the
        	// key's own certificate, decides the algorithm below.
        	X509Certificate[] certs = new X509Certificate[certChain.length];
        	for ( int i = 0; i < certChain.length; ++i )
        	{
        		certs[i] = new iaik.x509.X509Certificate(certChain[i].getEncoded());
        	}
            
        	KeyStore.PrivateKeyEntry privateKeyEntry = keyStoreMgr.getPrivateKeyEntry(keyStoreName, keyAlias);
            
        	// Determine the signature algorithm
            String sigAlgo = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
            String pubKeyAlgo = certs[0].getPublicKey().getAlgorithm();
        	
            // Only a DSA key switches to dsa-sha1; any other key algorithm keeps rsa-sha1.
            if (pubKeyAlgo.equalsIgnoreCase("DSA")) 
            	sigAlgo = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";

            signKeyHolder.setIssuerCerts(certs);
            signKeyHolder.setIssuerPK(privateKeyEntry.getPrivateKey());
            signKeyHolder.setSignatureAlgorithm(sigAlgo);
            
            return signKeyHolder;
        } 
        catch (Exception e) 
        {
            throw new TrustException("Error creating issuer signature");
        }
    }
    
    /**
     * Builds a sender-vouches subject whose name is the OnBehalfOf user name.
     * Any Claims in the request are ignored.
     */
    private Subject createSubject(RahasData data, String username) throws Exception
    {
        // Uses builders registered by DefaultBootstrap.bootstrap(), which issue calls before this
        // method.
        XMLObjectBuilderFactory builderFactory = org.opensaml.Configuration.getBuilderFactory();
        
        // Create the subject builder
        SAMLObjectBuilder<Subject> subjectBuilder = (SAMLObjectBuilder<Subject>) builderFactory.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
        Subject subject = subjectBuilder.buildObject();
        
        // Create the NameIdentifier     
        NameIDBuilder builder = new NameIDBuilder();
        NameID nameID = builder.buildObject();
        
        nameID.setValue(username);
        // A fixed qualifier, the same for every issued assertion.
        nameID.setNameQualifier("urn:zallador:integrationserver");
        subject.setNameID(nameID);
        
        // Create the SubjectConfirmation
        SAMLObjectBuilder<SubjectConfirmation> subjectConfirmationBuilder = (SAMLObjectBuilder<SubjectConfirmation>) builderFactory.getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        SubjectConfirmation subjectConfirmation = subjectConfirmationBuilder.buildObject();
        // This is the URI that SAML2Info maps to METHOD.SV, so reading the assertion back gives
        // this user as its username. No SubjectConfirmationData is attached, so the validity
        // window comes from Conditions.
        subjectConfirmation.setMethod(SAML2Info.CONFIRM_METHOD_SENDER_VOUCHES);
        subject.getSubjectConfirmations().add(subjectConfirmation);

        return subject;
    }
}
