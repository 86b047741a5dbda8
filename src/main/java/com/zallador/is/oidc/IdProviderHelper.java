package com.zallador.is.oidc;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;
import com.zallador.is.resources.OIDCResourceBundle;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.i18n.MessageFormatter;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Static helpers for OIDC tokens: verifies the RSA signature, decodes the JWT payload into IData,
 * and checks the claims against the IdProvider configuration. Every failure becomes an
 * OpenIDRedirectionException.
 */
public class IdProviderHelper {

	public static final String ISSUER = "iss";
	public static final String SUBJECT = "sub";
	public static final String EXPIRE_TIME = "exp";
	public static final String ISSUE_TIME = "iat";
	public static final String NOT_BEFORE_DATE = "nbf";
	public static final String AUDIENCE = "aud";
	public static final String PRINCIPAL = "prn";
	public static final String JWTID = "jti";
	public static final String TYPE = "typ";
	public static final String AUTH_PARTY = "azp";
	public static final String ASSERTED_CLAIM_VALUE = "acr";
	public static final String MAX_AGE = "max_age";
	public static final String AUTH_TIME = "auth_time";
	

	public IdProviderHelper() {
	}
	
	
	public static ResourceBundle getBundle() {
		String locName = OIDCResourceBundle.class.getName();
		Locale loc = InvokeState.getCurrentLocale();
		return BundleUtil.getBundle(locName, loc);
	}

	/**
	 * Messages are prefixed with their key, e.g. "[ISS.0019.7007] ...". When args is null the
	 * bundle text is returned without formatting, so callers that have no arguments pass
	 * (Object[]) null on purpose.
	 */
	public static String formatMessage(String key, Object... args) {
		ResourceBundle bundle = IdProviderHelper.getBundle();
		String msg = bundle.getString(key);
		StringBuilder sb = new StringBuilder();
		sb.append('[').append(key).append("] ");
		sb.append(args == null ? msg : MessageFormatter.format(msg, args));

		return sb.toString();
	}

	public static IData processSalesforceIdToken(String token, IdProvider provider ) throws OpenIDRedirectionException {
		return processSalesforceToken(token, provider, true);
	}
	
	/**
	 * Convenience method that validates and decodes the Base64 encoded AccessToken
	 * returned by another Id Provider (such as SalesForce). 
	 *
	 * @param token Base64 encoded object for the UserInfo AccessToken
	 * @param provider a pre-loaded IdProvider whose public key can be used to validate the token
	 * @return decoded iData object with any claims provided
	 * @exception OpenIDRedirectionException
	 */
	public static IData processSalesforceUserInfoToken(String token, IdProvider provider ) throws OpenIDRedirectionException {
		 return processSalesforceToken(token, provider, false );
	}
	
	/**
	 * Order matters: the signature is verified before the token is parsed or its claims are read,
	 * so claims from an unverified token are never used.
	 */
	private static IData processSalesforceToken(String token, IdProvider provider, boolean idToken) throws OpenIDRedirectionException{
		IData data = IDataFactory.create();
		JWT jwt = null;
		
		String tok = verifyRSASign(token, provider, idToken );
	    try {
	    	jwt = JWTParser.parse(tok );
	    	
		} catch (Exception e) {
			throw newOpenIDRedirectionException( e );
		}
		
		// Index 1 of the parsed parts is the payload; the header and signature parts are decoded
		// too but never read.
		Base64URL[] parts = jwt.getParsedParts();
		String[] jsonParts = new String[parts.length];
		// A parsed JWT with zero parts cannot be validated, so it is reported as unauthorized
		// instead of indexing into an empty array.
		if(parts.length > 0){
			for (int i=0; i < parts.length; i++) {
				jsonParts[i] = com.wm.util.Base64.decodeUTF8(parts[i].toJSONString() );
			}
			data = IdProviderHelper.convertTokenToIData(jsonParts[1], idToken );
			try{
				if( idToken ){
					IdProviderHelper.validateIDToken(data, provider);
				} else {
					IdProviderHelper.validateUserInfoToken(data, provider);
				}
				return data;
			} catch( OpenIDRedirectionException ore ){
				throw ore;
			} catch( Throwable t ){
				throw newOpenIDRedirectionException(t);
			}
		} else {
			String description = formatMessage("ISS.0019.7020", idToken? "ID Token" : "UserInfo Token", provider.getName() );
			OpenIDRedirectionException ex = IdProviderCommunicator.createException("401", "Unauthorized", "server_error", description, null);
			throw ex;
		}
	}

	/**
	 * This method will verify the signature of a received JWS token.
	 *
	 * @param token - The JWS encoded ID token (or UserInfo token) to be validated using the public key contained within the IdProvider
	 * and the signed KeyStore and alias contained within the provider object.
	 * @param provider - The Id Provider object that is to be referenced in the verification
	 * @param idToken - true for an ID token, false for a UserInfo token
	 * @return String returns the original token passed into the method.
	 * @exception OpenIDRedirectionException Thrown to indicate the signature has not been verified.
	 *
	 */
	public static String verifyRSASign(String token, IdProvider provider, boolean idToken ) throws OpenIDRedirectionException {
		// Validates the signature of the provided JWS using the public key from 
		// the identity provider.

		SignedJWT jwsObject = null;
		
		if( provider == null ){
			throw new IllegalArgumentException("provider is null");
		}
		
		// An empty token is rejected before parsing so the caller gets the token-specific message
		// instead of a parser error.
		if( token == null || token.length() == 0 ){
			throw createTokenProcessingException(null, idToken, "ISS.0019.7016" );
		}

		boolean sigVerified;
		
		try {
			jwsObject = SignedJWT.parse(token);
			// The key is fetched by the "kid" header, so a token without a key id fails in
			// getPublicKey before any verification is attempted.
			RSASSAVerifier verifier = new RSASSAVerifier( getPublicKey( provider, jwsObject.getHeader().getKeyID(), idToken ));
			sigVerified = jwsObject.verify( verifier );
				
			if( !sigVerified ){
				throw createTokenProcessingException(null, idToken, "ISS.0019.7006" );
			}
			return token;
		} catch (OpenIDRedirectionException ore){
			throw ore;
		} catch (Throwable t) {
			throw newOpenIDRedirectionException(t);
		}
				
	}

	
	
	/**
	 * Signs the JWSObject in place with the provider's RSA private key and returns the same
	 * instance. The key entry must be RSA, or the cast fails and is wrapped by the catch-all.
	 */
	public static final JWSObject signToken(JWSObject token, IdProvider provider, boolean idToken ) throws OpenIDRedirectionException{
		try {
			// Get the signed private key and key store.
			PrivateKey key = ISKeyStoreAccessorUtil.getPrivateKeyEntry(provider.getSignedKeyStoreAlias(), provider.getSignedKeyAlias()).getPrivateKey();
			RSASSASigner signer = new RSASSASigner((RSAPrivateKey) key);
			token.sign(signer);
			return token;
		} catch (OpenIDRedirectionException ore1){
			throw ore1;
		} catch (JOSEException e) {
			throw createTokenProcessingException(e, idToken, "ISS.0019.7037" );
		} catch (Throwable t) {
			throw newOpenIDRedirectionException(t);
		}
	}
	
	/*
	 * Decodes the JSON formatted string and creates an iData object containing 
	 * the key/value pairs of the JSON string.
	 * 
	 */
	private static IData convertTokenToIData( String tokenStr, boolean idToken ) throws OpenIDRedirectionException{
		// A null payload yields a null IData.
		if (tokenStr == null) { return null; }
		// getBytes uses the platform default charset, while the payload was decoded as UTF-8;
		// non-ASCII claims rely on the two matching.
		ByteArrayInputStream is = new ByteArrayInputStream(tokenStr.getBytes());
		IData d = null;
		try {
			d = new IDataJSONCoder().decode(is);
		} catch (Exception e) {
			throw createTokenProcessingException(e, idToken, "ISS.0019.7038" );
		}
		return d;
		
	}
	
	/*
	 * Convenience method that retrieves the public key from the Id Provider, reads the key
	 * and returns a RSAKey object containing the provider's public key 
	 */
	
	private static RSAKey getPublicKey(IdProvider provider, String keyId, boolean idToken ) throws OpenIDRedirectionException{
		RSAKey rsakey;
		
		if( keyId == null ){
			throw createTokenProcessingException(null, idToken, "ISS.0019.7039" );
		}
		
		String keyJson;
		try {
			// A failure from the communicator already carries its own status, so it propagates;
			// any other error, including malformed key JSON, becomes a 401 naming the key id.
			keyJson = provider.getCommunicator().getProviderKey( keyId );
			rsakey = RSAKey.parse( keyJson );
		} catch( OpenIDRedirectionException ore ){
			throw ore;
		} catch (Exception e) {
			
			String description = formatMessage("ISS.0019.7040", keyId, provider.getName() );
			OpenIDRedirectionException ex = IdProviderCommunicator.createException(e, "401", "Unauthorized", "server_error", description, null);
			throw ex;
		}
		return rsakey;
	}

	/**
	 * Validates the ID token returned by the IdProvider. 
	 * 
	 * @param token
	 * @param provider
	 */
	 public static void validateIDToken( IData token, IdProvider provider ) throws OpenIDRedirectionException, ThirdPartyAuthRequiredException{
		 
		 IDataMap tok = new IDataMap( token );
		
			Object issuer =  tok.get( ISSUER );	
			Object audience = tok.get( AUDIENCE );	
			Object authparty = tok.get( AUTH_PARTY );	
			Object expiretime = tok.get( EXPIRE_TIME );
			Object issuetime = tok.get( ISSUE_TIME );
			Object assertedclaimvalue = tok.get( ASSERTED_CLAIM_VALUE );
			Object maxage = tok.get( MAX_AGE );
			Object authtime = tok.get( AUTH_TIME );
				
		 String clientid = provider.getClientId();
		  
		 // validate required items
		 
		 // issuer
		 if( !validate(issuer, provider.getIssuer())){
			 String msg = formatMessage("ISS.0019.7007", getValue(issuer) );
			 throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
		 }
		 
		 // clientid
		 // either single data value or array of values
		 if( !validate(audience,clientid) ){
			 String msg = formatMessage("ISS.0019.7008", getValue(audience));
			 throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
		 } 
		 
		 // authorized party must be present if aud has multiple values
		 if( audience != null && ( audience instanceof String [] ) ){
			 if( ((String[])audience).length > 1 && authparty == null ){
				 String msg = formatMessage("ISS.0019.7009", getValue(audience));
				 throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
			 }
		 } 
		 
		 if( authparty != null  && !validate(authparty,clientid) ){
			 String msg = formatMessage("ISS.0019.7010", new String [] {getValue(authparty), clientid});
			 throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
		 } 
		 
		 long curtime = System.currentTimeMillis();
		 
		 // convert exp to milliseconds
		 
		 long exptime = convertTime(expiretime);
		 
		 if( curtime > exptime ){
			 String msg = formatMessage("ISS.0019.7011", new Date(exptime).toString(), new Date(curtime).toString());
			 throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
		 } 
		 
		 // A configured max age of 0 or less disables the issue-time check. Example: 300 seconds
		 // means 300000 ms, so an "iat" more than five minutes ago or in the future is rejected.
		 long tokenage = provider.getMaxAge() * 1000L;
		 if( tokenage > 0 ){
			 long toktime = convertTime( issuetime );
			 long tokdur = curtime - toktime;
			 if( tokdur < 0 || tokdur > tokenage  ){
				 String msg = formatMessage("ISS.0019.7012", new Date(toktime).toString(), new Date(curtime).toString(), Long.toString(tokenage / 1000) );
				 throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
			 }
		 } 
		 
		 // Validate the assertion claim value. If the Id Provider returned a level of 
		 // assurance, it must match one of the values supported at the Id provider
					
		 if (assertedclaimvalue != null) {
			 if( !validate(assertedclaimvalue, provider.getAcr_values_supported()) ){
				 String msg = formatMessage("ISS.0019.7013", getValue(assertedclaimvalue), getValue(provider.getAcr_values_supported()));
				 throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
			 }
		 }
							
		 // Validate the max age claim value. If a max age is defined, the IdProvider
		 // must also supply an auth_time parameter containing time since last user 
		 // login. 
		
		 if (maxage != null) {
			 if (authtime == null) {
				 String msg = formatMessage("ISS.0019.7014", (Object[]) null);
				 throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
			 }
			 
			 //convert values
			 long age = convertTime( maxage );
			 long atime = convertTime( authtime );
			 long authdur = curtime - atime;
			 
			 if (authdur > age) {
				 String msg = formatMessage("ISS.0019.7015", getValue(maxage), new Date(atime).toString(), new Date(curtime).toString());
				 throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
			 }
		 }
	 }
	 

	 /**
	 * Validates the UserInfo token returned by the IdProvider. 
	 * 
	 * @param token
	 * @param provider
	 */
	 public static void validateUserInfoToken( IData token, IdProvider provider ) throws OpenIDRedirectionException {
		 
		 IDataMap tok = new IDataMap( token );
		 String msg = null;

		 // get sub
		 String sub = tok.getAsNonEmptyString( SUBJECT );

		 // sub must be present
		 if( sub == null ){
			 msg = formatMessage("ISS.0019.7025", new Object [] {null});
			 throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
		 }

		 // get iss
		 String iss = tok.getAsNonEmptyString( ISSUER );

		 // if present, iss must match the IdProvider issuer
		 if( iss != null ){
			 if( !validate(iss, provider.getIssuer())){
				 msg = formatMessage("ISS.0019.7026", new Object [] {getValue(iss), provider.getIssuer()} );
				 throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
			 }
		 }

		 // get aud
		 String aud = tok.getAsNonEmptyString( AUDIENCE );

		 // If present, aud must match the IdProvider client id
		 if( aud != null ){
			 String clientid = provider.getClientId();
			 if( !validate(aud,clientid) ){
				 msg = formatMessage("ISS.0019.7027", new Object [] {getValue(aud), clientid});
				 throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
			 }
		 } 	 
	 }

	 
	 /*
	  * Convenience method that will convert the object passed in to a string. If the object is null
	  * it will return the string "null".
	  */
	 private static String getValue( Object obj ){
		 if( obj == null ){
			 return "null";
		 }
		 String value = obj.toString();
		 
		 if( obj instanceof String[] ){
			 StringBuffer buffer = new StringBuffer();
			 for( String s : (String[]) obj ){
				 buffer.append( s );
				 buffer.append( ", " );
			 }
			 value = buffer.toString();
			 // Removes the trailing ", " left by the loop, e.g. {"a","b"} gives "a, b".
			 value = value.substring(0, value.length()-2);
		 }
		 
		 if( obj instanceof String ){
			 value = (String) obj;
		 }
		 
		 return value;
	 }
	 
	 /*
	  * Convenience method that converts a unix time stamp to milliseconds.
	  * Tokens store times as second based upon epoch clock.
	  */
	 private static long convertTime( Object time ){
		 long exptime = 0;
		 if( time == null ){
			 return -1;
		 }
		 
		 if( time instanceof String ){
			 try{
				 Long t = new Long(time.toString());
				 exptime = t * 1000;
			 } catch( Exception e ){
				 return -1;
			 }
		 } else if( time instanceof Long ){
			 exptime = ((Long)time).longValue() * 1000;
		 } else {
			 try{
				 Long t = new Long(time.toString());
				 exptime = t * 1000;
			 } catch( Exception e ){
				 return -1;
			 }
		 }
		 return exptime;
	 }
	 
	 /*
	  * Convenience method that will validate the claims returned vs the config items passed in.
	  * Handles either a string or string array as a claim
	  * claim: the claim being verified
	  * value: the value to be compared to value(s) in claim
	  */
	 private static boolean validate( Object claim, String value ){
		 if( value == null || claim == null ){
			 return false;
		 }
		 if( claim instanceof String [] ){
			 String [] claims = (String []) claim;
			 for( String c : claims ){
				 if( c.equals(value) ){
					 return true;
				 }
			 }
			 return false;
		 } else if(  claim instanceof String ){
			 if(( (String) claim).equals(value) ){
				 return true;
			 }
			 return false;
		 }
		 
		 return false;
	 }
	 
	 /*
	  * Convenience method that will validate the claim returned vs each of the config items passed in.
	  * claim: the claim to be verified
	  * values: a string array of values to compare to
	  */
	 private static boolean validate(Object claim, String[] values) {
		if( claim == null || values == null || values.length == 0){
			return false;
		}
		for(String s : values){
			if(validate(claim,s)){
				return true;
			}
		}
		return false;
	}

	 private static OpenIDRedirectionException createTokenProcessingException(Throwable t, boolean idToken, String code ) {
		String tkn = idToken ? "ID Token" : "UserInfo Token";		 
		String msg = formatMessage(code, tkn );
		return IdProviderCommunicator.createException(t, "401", "Unauthorized", "server_error", msg, null);
	 }

		
	/**
	 * An existing OpenIDRedirectionException is returned unchanged. Any other throwable is copied
	 * as message and stack trace only, without a cause or status code.
	 */
	private static OpenIDRedirectionException newOpenIDRedirectionException(Throwable t){
		OpenIDRedirectionException redirEx = null;
		if( t instanceof OpenIDRedirectionException ){
			redirEx = (OpenIDRedirectionException) t;
		} else {
			OpenIDRedirectionException ex = new OpenIDRedirectionException(t.getLocalizedMessage());
			ex.setStackTrace(t.getStackTrace());
			redirEx = ex;
		}
		return redirEx;
	}
	

}
