/*
 * Holds one OpenID Connect identity provider's settings: its published metadata (endpoints,
 * supported values) and this server's registered client values. setIData loads the settings from a
 * webMethods IData and getIData writes them back, so the object can be stored and restored through
 * IDataCodable. setIData first checks that any named userinfo service exists, then copies each key
 * that is present, then resets the calculated query parameters of the shared communicator. Numbers
 * and booleans are written to IData as strings and parsed back from strings, so the two methods
 * must keep the same key names and formats to round-trip.
 */
package com.zallador.is.oidc;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataCodable;

/**
* OpenId Connect Identity Provider Class
*
*/
public class IdProvider implements IDataCodable {

	public static final String SFDC_NAME = "salesforce.com";
	/**
	 * Derived by concatenation, so the value is "salesforce.com_Test".
	 */
	public static final String SFDC_TEST_NAME = SFDC_NAME + "_Test";
	public static final int OIDC_CODE_FLOW = 0;
	public static final int OIDC_IMPLICIT_FLOW = 1;
	public static final String PASSWORD_ASTERISKS = "******";
	
	/**
	 * Starts as OIDC_CODE_FLOW (0); neither setIData nor getIData reads or writes it, so a round
	 * trip through IData leaves it at its current value.
	 */
	int oidcFlow = OIDC_CODE_FLOW;
	/**
	 * URL-encoded with %20 for spaces, so it decodes to "login consent select_account".
	 */
	public static final String DEFAULT_PROMPT = "login%20consent%20select_account";
		
	/**
	 * Kept as a plain string and turned into an NSName only when getUserInfoService is called;
	 * setIData validates it through checkUserInfoService before storing it.
	 */
	String userinfo_service = null; // webMethods pipeline service
	/**
	 * Set only when the IData value is exactly the string "true".
	 */
	boolean userinfo_svc_async = false;
	
	/**
	 * Created on first use by getCommunicator and bound to this instance; setIData resets its
	 * calculated query parameters after each load.
	 */
	private IdProviderCommunicator communicator = null;
	
	//Provider metadata
	String name;
	String issuer;
	String authorization_endpoint;
	private String token_endpoint;
	String userinfo_endpoint;
	String registration_endpoint;
	String revocation_endpoint;
	String jwks_uri;
	/**
	 * These array defaults apply until setIData finds the matching key; when a key is absent the
	 * default stays, and when it is present the array reference from the IData replaces it.
	 */
	String[] scopes_supported = new String[] { "openid" };
	String[] response_types_supported = new String[]{"code", "id_token", "token id_token"};
	String[] response_modes_supported = new String[]{"query", "fragment"};
	String[] grant_types_supported = new String[] { "authorization_code", "implicit" };
	String[] acr_values_supported;
	String[] display_values_supported;
	String[] subject_types_supported;
	String[] id_token_signing_alg_values_supported;
	String[] id_token_signing_enc_values_supported;
	String[] id_token_encryption_alg_values_supported;
	String[] id_token_encryption_enc_values_supported;
	String[] request_object_signing_alg_values_supported;
	String[] request_object_encryption_alg_values_supported;
	String[] request_object_encryption_enc_values_supported;
	String[] token_endpoint_auth_signing_alg_values_supported;
	String[] token_endpoint_auth_methods_supported = new String[] { "client_secret_basic" };
	String[] userinfo_signing_alg_values_supported;
	String[] claim_types_supported = new String[] { "normal" };
	String[] claims_supported;
	String service_documentation;
	String[] claims_locales_supported;
	String[] ui_locales_supported;
	/**
	 * Each of these flags is read back as true only when the IData value is exactly the string
	 * "true"; "TRUE", a Boolean object or null all yield false.
	 */
	boolean claims_parameter_supported = false;
	boolean request_parameter_supported = false;
	boolean request_uri_parameter_supported = true;
	boolean require_request_uri_registration = false;
	String op_policy_uri;
	String op_tos_uri;
	//Registered Client Metadata
	String clientId;
	String clientSecret;
	/**
	 * Stored in IData under "minumum_acr" as a string and parsed with Integer.parseInt, so a null
	 * or non-numeric value makes setIData throw NumberFormatException.
	 */
	int minimumACR = -1;
	/**
	 * Read from the "max_age" string with Long.parseLong, so the same NumberFormatException
	 * applies; written back with Long.toString, for example 300 becomes "300".
	 */
	long maxAge = 0;
	String display;
	String[] uiLocales;
	String[] claimsLocales;
	String redirectionEndpoint;
	String prompt;
	String id_token_signing_alg;
	String id_token_signing_enc;
	String id_token_encryption_alg;
	String id_token_encryption_enc;
	String request_object_signing_alg;
	String request_object_encryption_alg;
	String request_object_encryption_enc;
	String token_endpoint_auth_signing_alg;
	String response_type;
	String response_mode;
	String subject_type;
	String token_endpoint_auth_method;
	/**
	 * Host and port are kept as separate strings and only joined by
	 * getRedirectionEndpointHostAndPort.
	 */
	String redirection_endpoint_host;
	String redirection_endpoint_port;
	String redirection_endpoint_uri;
	boolean userReferencesUserInfo = false;
	String signedKeyAlias;
	String signedKeyStoreAlias;
	String decryptKeyAlias;
	String decryptKeyStoreAlias;
	
	/**
	 * Leaves every field at its declared default; an IDataCodable can be filled afterwards with
	 * setIData.
	 */
	public IdProvider() {
	}
	
	/**
	 * Any exception from setIData, such as a missing userinfo service or a bad number, propagates
	 * out of this constructor.
	 */
	public IdProvider(IData idata) {
		setIData(idata);
	}
	
	public IdProviderCommunicator getCommunicator() {
		// The first call creates the communicator and later calls return that same instance, so
		// any values it calculates persist until setIData resets them.
		if (this.communicator == null) {
			this.communicator = new IdProviderCommunicator(this);
		}
		return this.communicator;
	}

	public String getName() {
		return this.name;
	}

	public String getIssuer() {
		return this.issuer;
	}

	public String getClientId() {
		return this.clientId;
	}

	public String getClientSecret() {
		return this.clientSecret;
	}
	
	/**
	 * Replaces the stored client secret with asterisks, so the clear-text
	 * value is no longer held by this object.
	 */
	public void hideClientSecret() {
		// After this call, getClientSecret and getIData both return the asterisks instead of the
		// secret.
		this.clientSecret = PASSWORD_ASTERISKS;
	}

	public String getAuthorizationEndpoint() {
		return this.authorization_endpoint;
	}
	
	public String getRedirectionEndpointHostAndPort() {
		// Joins the two separate string fields through IPAddressUtil; neither part is validated
		// here.
		return IPAddressUtil.concatHostAndPortString(this.redirection_endpoint_host, 
				this.redirection_endpoint_port);
	}
	
	public String getRedirectionEndpointURI() {
		return this.redirection_endpoint_uri;
	}
	
	/**
	 * Package-private; getIData reads the token endpoint through this getter.
	 */
	String getTokenEndpoint() {
		return this.token_endpoint;
	}
	

	
	
	public NSName getUserInfoService() {
		// No service configured gives null; otherwise a new NSName is built from the stored string
		// on each call.
		if (userinfo_service == null) {
			return null;
		}
		return NSName.create(userinfo_service);
	}

	/**
	 * Called by setIData before any field is assigned, so a rejected service name leaves this
	 * object unchanged. An absent key or a null value passes without checks.
	 */
	public void checkUserInfoService(IDataCursor cur) {
		String userInfoSvcName = null;

		if (cur.first("userinfo_service")) {
			userInfoSvcName = (String) cur.getValue();

			if (userInfoSvcName != null) {
				// The name's syntax is checked before the namespace lookup, so a malformed name
				// fails here instead of in the existence check.
				NSName.validateName(userInfoSvcName);
				NSName name = NSName.create(userInfoSvcName);

				// Confirm that the service exists:
				if (!Namespace.current().nodeExists(name)) {
					// The message text is looked up by its message id through IdProviderHelper.
					String msg = IdProviderHelper.formatMessage("ISS.0019.7031",
							"svcName");
					throw new IllegalArgumentException(msg);
				}
			}
		}
	}

	public boolean isUserInfoServiceAsync() {
		return this.userinfo_svc_async;
	}

	public String getClientSecretPassmanAlias() {
		// The alias is the provider name plus a fixed suffix, e.g. name "salesforce.com" gives
		// "salesforce.com_ClientSecret"; a null name gives "null_ClientSecret" by string
		// concatenation.
		return this.getName() + "_ClientSecret";
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("idProvider: name=");
		sb.append(this.getName()).append(", issuer_id=").append(this.getIssuer());
		return sb.toString();
	}
	
	public String[] getAcr_values_supported() {
		return acr_values_supported;
	}

	public void setAcr_values_supported(String[] acr_values_supported) {
		this.acr_values_supported = acr_values_supported;
	}

	public long getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(long maxAge) {
		this.maxAge = maxAge;
	}

	public boolean userReferencesUserInfo() {
		return userReferencesUserInfo;
	}

	public void setUserReferencesUserInfo(boolean userReferencesUserInfo) {
		this.userReferencesUserInfo = userReferencesUserInfo;
	}

	public String getSignedKeyAlias() {
		return signedKeyAlias;
	}

	public void setSignedKeyAlias(String signedKeyAlias) {
		this.signedKeyAlias = signedKeyAlias;
	}

	public String getSignedKeyStoreAlias() {
		return signedKeyStoreAlias;
	}

	public void setSignedKeyStoreAlias(String signedKeyStoreAlias) {
		this.signedKeyStoreAlias = signedKeyStoreAlias;
	}

	public String getDecryptKeyAlias() {
		return decryptKeyAlias;
	}

	public void setDecryptKeyAlias(String decryptKeyAlias) {
		this.decryptKeyAlias = decryptKeyAlias;
	}

	public String getDecryptKeyStoreAlias() {
		return decryptKeyStoreAlias;
	}

	public void setDecryptKeyStoreAlias(String decryptKeyStoreAlias) {
		this.decryptKeyStoreAlias = decryptKeyStoreAlias;
	}

	/**
	 * Reads keys one at a time with cur.first; a present key with a null value still overwrites
	 * the field with null, and a value of the wrong type throws ClassCastException at the cast.
	 * Fields assigned before a failing parse keep their new values.
	 */
	@SuppressWarnings("restriction")
	public void setIData(IData idata) {
		IDataCursor cur = idata.getCursor();
		
		// Validation runs before any assignment, so an unknown userinfo service aborts the whole
		// load.
		checkUserInfoService(cur);
		if (cur.first("name")) {
			this.name = (String) cur.getValue(); 
		}
		if (cur.first("issuer")) {
			this.issuer = (String) cur.getValue();
		}
		if (cur.first("authorization_endpoint")) {
			this.authorization_endpoint = (String) cur.getValue();
		}
		if (cur.first("token_endpoint")) {
			this.token_endpoint = (String) cur.getValue();
		}
		if (cur.first("userinfo_endpoint")) {
			this.userinfo_endpoint = (String) cur.getValue();
		}
		if (cur.first("registration_endpoint")) {
			this.registration_endpoint = (String) cur.getValue();
		}
		if (cur.first("revocation_endpoint")) {
			this.revocation_endpoint = (String) cur.getValue();
		}
		if (cur.first("jwks_uri")) {
			this.jwks_uri = (String) cur.getValue();
		}
		if (cur.first("display")) {
			this.display = (String)cur.getValue();
		}
		if (cur.first("ui_locales")) {
			// Arrays are stored by reference, so later changes to the caller's array show through
			// this object.
			this.uiLocales = (String[]) cur.getValue();
		}
		if (cur.first("claims_locales")) {
			this.claimsLocales = (String[]) cur.getValue();
		}
		if (cur.first("redirection_endpoint")) {
			this.redirectionEndpoint = (String)cur.getValue();
		}
		if (cur.first("client_id")) {
			this.clientId = (String) cur.getValue();
		}
		if (cur.first("client_secret")) {
			this.clientSecret = (String) cur.getValue();
		}
		if (cur.first("prompt")) {
			this.prompt = (String) cur.getValue();
		}
		if (cur.first("scopes_supported")) {
			this.scopes_supported = (String[]) cur.getValue();
		}
		if (cur.first("acr_values_supported")) {
			this.acr_values_supported = (String[]) cur.getValue();
		}
		if (cur.first("grant_types_supported")) {
			this.grant_types_supported = (String[]) cur.getValue();
		}
		if (cur.first("acr_values_supported")) {
			this.acr_values_supported = (String[]) cur.getValue();
		}
		if (cur.first("claim_types_supported")) {
			this.claim_types_supported = (String[]) cur.getValue();
		}
		if (cur.first("claims_supported")) {
			this.claims_supported = (String[]) cur.getValue();
		}
		if (cur.first("claims_locales_supported")) {
			this.claims_locales_supported = (String[]) cur.getValue();
		}
		if (cur.first("ui_locales_supported")) {
			this.ui_locales_supported = (String[]) cur.getValue();
		}
		if (cur.first("service_documentation")) {
			this.service_documentation = (String)cur.getValue();
		}
		if (cur.first("claims_parameter_supported")) {
			// Only the exact string "true" sets the flag; any other value, including null, turns a
			// default of true into false.
			this.claims_parameter_supported = "true".equals(cur.getValue());
		}
		if (cur.first("request_parameter_supported")) {
			this.request_parameter_supported = "true".equals(cur.getValue());
		}
		if (cur.first("request_uri_parameter_supported")) {
			this.request_uri_parameter_supported = "true".equals(cur.getValue());
		}
		if (cur.first("op_policy_uri")) {
			this.op_policy_uri = (String)cur.getValue();
		}
		if (cur.first("op_tos_uri")) {
			this.op_tos_uri = (String)cur.getValue();
		}
		if (cur.first("id_token_signing_alg_values_supported")) {
			this.id_token_signing_alg_values_supported = (String[]) cur.getValue();
		}
		if (cur.first("id_token_signing_enc_values_supported")) {
			this.id_token_signing_enc_values_supported = (String[]) cur.getValue();
		}
		if (cur.first("id_token_encryption_alg_values_supported")) {
			this.id_token_encryption_alg_values_supported = (String[]) cur.getValue();
		}
		if (cur.first("id_token_encryption_enc_values_supported")) {
			this.id_token_encryption_enc_values_supported = (String[]) cur.getValue();
		}
		if (cur.first("request_object_signing_alg_values_supported")) {
			this.request_object_signing_alg_values_supported = (String[]) cur.getValue();
		}
		if (cur.first("request_object_encryption_alg_values_supported")) {
			this.request_object_encryption_alg_values_supported = (String[]) cur.getValue();
		}
		if (cur.first("request_object_encryption_enc_values_supported")) {
			this.request_object_encryption_enc_values_supported = (String[]) cur.getValue();
		}
		if (cur.first("token_endpoint_auth_signing_alg_values_supported")) {
			this.token_endpoint_auth_signing_alg_values_supported = (String[]) cur.getValue();
		}
		if (cur.first("userinfo_signing_alg_values_supported")) {
			this.userinfo_signing_alg_values_supported = (String[]) cur.getValue();
		}
		if (cur.first("response_types_supported")) {
			this.response_types_supported = (String[]) cur.getValue();
		}
		if (cur.first("response_modes_supported")) {
			this.response_modes_supported = (String[]) cur.getValue();
		}
		if (cur.first("display_values_supported")) {
			this.display_values_supported = (String[]) cur.getValue();
		}
		if (cur.first("subject_types_supported")) {
			this.subject_types_supported = (String[]) cur.getValue();
		}
		if (cur.first("token_endpoint_auth_methods_supported")) {
			this.token_endpoint_auth_methods_supported = (String[]) cur.getValue();
		}
		// Reads the "minumum_acr" key, the same key getIData writes, so a stored value
		// round-trips.
		if (cur.first("minumum_acr")) {
			// The value must be a String holding an int; any other object type fails at the cast.
			this.minimumACR = Integer.parseInt((String) cur.getValue());
		}
		if (cur.first("max_age")) {
			this.maxAge = Long.parseLong((String) cur.getValue());
		}
		if (cur.first("id_token_signing_alg")) {
			this.id_token_signing_alg = (String)cur.getValue();
		}
		if (cur.first("response_type")) {
			this.response_type = (String)cur.getValue();
		}
		if (cur.first("subject_type")) {
			this.subject_type = (String)cur.getValue();
		}
		if (cur.first("token_endpoint_auth_method")) {
			this.token_endpoint_auth_method = (String)cur.getValue();
		}
		if (cur.first("response_type")) {
			this.response_type = (String)cur.getValue();
		}
		if (cur.first("id_token_signing_enc")) {
			this.id_token_signing_enc = (String)cur.getValue();
		}
		if (cur.first("id_token_encryption_alg")) {
			this.id_token_encryption_alg = (String)cur.getValue();
		}
		if (cur.first("id_token_encryption_enc")) {
			this.id_token_encryption_enc = (String)cur.getValue();
		}
		if (cur.first("request_object_signing_alg")) {
			this.request_object_signing_alg = (String)cur.getValue();
		}
		if (cur.first("request_object_encryption_alg")) {
			this.request_object_encryption_alg = (String)cur.getValue();
		}
		if (cur.first("request_object_encryption_enc")) {
			this.request_object_encryption_enc = (String)cur.getValue();
		}
		if (cur.first("token_endpoint_auth_signing_alg")) {
			this.token_endpoint_auth_signing_alg = (String)cur.getValue();
		}
		if (cur.first("redirection_endpoint_host")) {
			this.redirection_endpoint_host = (String)cur.getValue();
		}
		if (cur.first("redirection_endpoint_port")) {
			this.redirection_endpoint_port = (String)cur.getValue();
		}
		if (cur.first("redirection_endpoint_uri")) {
			this.redirection_endpoint_uri = (String)cur.getValue();
		}
		if (cur.first("signedKeyAlias")) {
			this.signedKeyAlias = (String)cur.getValue();
		}
		if (cur.first("signedKeyStoreAlias")) {
			this.signedKeyStoreAlias = (String)cur.getValue();
		}
		if (cur.first("decryptKeyAlias")) {
			this.decryptKeyAlias = (String)cur.getValue();
		}
		if (cur.first("decryptKeyStoreAlias")) {
			this.decryptKeyStoreAlias = (String)cur.getValue();
		}
		if (cur.first("userinfo_service")) {
			// Safe to store directly because checkUserInfoService has already validated this same
			// key at the start of the method.
			this.userinfo_service = (String) cur.getValue();
		}
		if (cur.first("userinfo_svc_async")) {
			this.userinfo_svc_async = "true".equals(cur.getValue());
		}
		if (cur.first("userReferencesUserInfo")) {
			this.userReferencesUserInfo = "true".equals(cur.getValue());
		}
		// Runs last so the communicator recalculates its query parameters from the newly loaded
		// fields; it also creates the communicator if none exists yet.
		this.getCommunicator().resetCalculatedQueryParams();
	}

	/**
	 * Builds a new IData from the current fields, including null entries for unset ones. Booleans
	 * and numbers become strings, for example minimumACR -1 becomes "-1", so that setIData can
	 * parse them back. The client secret is written as currently held, which is the asterisks once
	 * hideClientSecret has run.
	 */
	@Override
	public IData getIData() {
		IData idata= IDataFactory.create(new Object[][] {
			{"name", this.name},
			{"issuer", this.issuer},
			{"authorization_endpoint", this.authorization_endpoint},
			{"token_endpoint", this.getTokenEndpoint()},
			{"userinfo_endpoint", this.userinfo_endpoint},
			{"registration_endpoint", this.registration_endpoint},
			{"revocation_endpoint", this.revocation_endpoint},
			{"jwks_uri", this.jwks_uri},
			{"display", this.display},
			{"ui_locales", this.uiLocales},
			{"claims_locales", this.claimsLocales},
			{"redirection_endpoint", this.redirectionEndpoint},
			{"client_id", this.clientId},
			{"client_secret", this.clientSecret},
			{"prompt", this.prompt},
			{"scopes_supported", this.scopes_supported},
			{"grant_types_supported", this.grant_types_supported},
			{"acr_values_supported", this.acr_values_supported},
			{"claim_types_supported", this.claim_types_supported},
			{"claims_supported", this.claims_supported},
			{"claims_locales_supported", this.claims_locales_supported},
			{"ui_locales_supported", this.ui_locales_supported},
			{"service_documentation", this.service_documentation},
			{"claims_parameter_supported", Boolean.toString(this.claims_parameter_supported)},
			{"request_parameter_supported", Boolean.toString(this.request_parameter_supported)},
			{"request_uri_parameter_supported", Boolean.toString(this.request_uri_parameter_supported)},
			{"op_policy_uri", this.op_policy_uri},
			{"op_tos_uri", this.op_tos_uri},
			{"id_token_signing_alg_values_supported", this.id_token_signing_alg_values_supported},
			{"id_token_signing_enc_values_supported", this.id_token_signing_enc_values_supported},
			{"id_token_encryption_alg_values_supported", this.id_token_encryption_alg_values_supported},
			{"id_token_encryption_enc_values_supported", this.id_token_encryption_enc_values_supported},
			{"request_object_signing_alg_values_supported", this.request_object_signing_alg_values_supported},
			{"request_object_encryption_alg_values_supported", this.request_object_encryption_alg_values_supported},
			{"request_object_encryption_enc_values_supported", this.request_object_encryption_enc_values_supported},
			{"token_endpoint_auth_signing_alg_values_supported", this.token_endpoint_auth_signing_alg_values_supported},
			{"userinfo_signing_alg_values_supported", this.userinfo_signing_alg_values_supported},
			{"response_types_supported", this.response_types_supported},
			{"response_modes_supported", this.response_modes_supported},
			{"display_values_supported", this.display_values_supported},
			{"subject_types_supported", this.subject_types_supported},
			{"token_endpoint_auth_methods_supported", this.token_endpoint_auth_methods_supported},
			{"minumum_acr", Integer.toString(this.minimumACR)},
			{"max_age", Long.toString(this.maxAge)},
			{"id_token_signing_alg", this.id_token_signing_alg},
			{"response_type", this.response_type},
			{"subject_type", this.subject_type},
			{"token_endpoint_auth_method", this.token_endpoint_auth_method},
			{"response_type", this.response_type},
			{"id_token_signing_enc", this.id_token_signing_enc},
			{"id_token_encryption_alg", this.id_token_encryption_alg},
			{"id_token_encryption_enc", this.id_token_encryption_enc},
			{"request_object_signing_alg", this.request_object_signing_alg},
			{"request_object_encryption_alg", this.request_object_encryption_alg},
			{"request_object_encryption_enc", this.request_object_encryption_enc},
			{"token_endpoint_auth_signing_alg", this.token_endpoint_auth_signing_alg},
			{"redirection_endpoint_host", this.redirection_endpoint_host},
			{"redirection_endpoint_port", this.redirection_endpoint_port},
			{"redirection_endpoint_uri", this.redirection_endpoint_uri},
			{"signedKeyAlias", this.signedKeyAlias},
			{"signedKeyStoreAlias", this.signedKeyStoreAlias},
			{"decryptKeyAlias", this.decryptKeyAlias},
			{"decryptKeyStoreAlias", this.decryptKeyStoreAlias},
			{"userinfo_service", this.userinfo_service},
			{"userinfo_svc_async", Boolean.toString(this.userinfo_svc_async)},
			{"userReferencesUserInfo", Boolean.toString(this.userReferencesUserInfo)}
			});
		// The caller receives a new IData, so changes to it do not alter this provider until it is
		// passed back to setIData.
		return idata;
	}

}
