package com.zallador.is.oidc.store;

import com.zallador.is.oidc.IdProvider;
import com.zallador.is.oidc.OpenIDPasswordHelper;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import com.wm.util.i18n.MessageFormatter;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the loaded OpenID providers in memory, keyed by config file name and by issuer ID, and
 * writes changes through StoreUtil to one JSON file per provider.
 */
public class IdProviderStore
{
	private static HashMap<String, IdProvider> providers = new HashMap<>();
	/**
	 * Always rebuilt from providers after a change, so it must never be edited directly; providers
	 * without an issuer are absent from it.
	 */
	private static HashMap<String, IdProvider> providersByIssuerId = new HashMap<>();


	/**
	 * Matches any string holding at least one character other than an asterisk, so "***" fails
	 * while "a**" and "" behave differently: "" does not match and is left alone.
	 */
	private static Pattern pattern = Pattern.compile(".*[^\\*].*"); // Check if string includes anything besides asterisks


	static ResourceBundle getBundle()
	{
		return BundleUtil.getBundle("com.zallador.is.resources.OIDCResourceBundle");
	}


	static String formatMessage(String key)
	{
		String msg = getBundle().getString(key);

		return MessageFormatter.format(msg);
	}


	/**
	 * Message text comes from the OIDC bundle, so key must be one of its ISS.0019 entries or
	 * getString throws.
	 */
	static String formatMessage(String key, Object... args)
	{
		String msg = getBundle().getString(key);

		return MessageFormatter.format(msg, args);
	}


	/**
	 * Returns false when any config file failed to load, yet still finishes start-up so the
	 * built-in salesforce.com provider always exists afterwards.
	 */
	public static boolean init() throws IOException
	{
		boolean status = false;

		try
		{
			// Clears and refills providers, so a second call drops every in-memory change not yet
			// on disk.
			status = StoreUtil.loadProviders(providers);

			updateProvidersByIssuerIdMap(providers);
			handleClientSecretUpdates(providers);
		}
		catch (Exception e)
		{
			// A failure here leaves status false but must not stop the built-in configuration step
			// that follows.
			status = false;
			e.printStackTrace();
		}

		// Runs after loading, since it decides from the loaded map whether salesforce.com needs a
		// fresh file.
		ensureMinimumConfiguration();

		return status;
	}


	/**
	 * When users save the client_secret field it is actually saved to the
	 * secure password store. The client_secret property is then replaced with
	 * asterisks and the asterisk value is written to the config file.
	 *
	 * However, the client_secret field can be edited manually in the config
	 * file. In this case, the client_secret value will contain something other
	 * than asterisks and this secret needs to be stored in the password store.
	 *
	 * At server start-up, this method is called to handle manual changes to the
	 * client_secret property.
	 *
	 * @param providerMap
	 *            the Map of IdProviders to use when checking for client_secrets
	 *            to write to the password store. Save all client secrets to the
	 *            secure password store that are not composed entirely of
	 *            asterisks.
	 * @throws Exception
	 */
	private static void handleClientSecretUpdates(HashMap<String, IdProvider> providerMap) throws Exception
	{
		Set<String> providerNames = providerMap.keySet();

		// Iterating the key set while saveProvider puts into the same map is only safe because the
		// key already exists, so no structural change happens.
		for (String name : providerNames)
		{
			IdProvider provider = providerMap.get(name);
			String secret = provider.getClientSecret();

			if (secret != null)
			{
				Matcher matcher = pattern.matcher(secret);

				if (matcher.matches()) // Match means string is not entirely composed of asterisks
				{
					// For a provider named "acme" the alias is "acme_ClientSecret"; renaming a
					// provider leaves the old alias behind.
					String pwAlias = name + "_ClientSecret";
					OpenIDPasswordHelper.savePassword(pwAlias, secret); // Save client secret to password store under an internal alias
					// Must run before saveProvider so the file on disk gets asterisks rather than
					// the plain secret.
					provider.hideClientSecret();
					saveProvider(provider, name);
				}
			}
		}
	}


	/**
	 * Update the providersByIssuerId map using the supplied map of
	 * IdProviders. The IdProvider's issuer ID field provides the key.
	 *
	 * @param providersByName
	 *            The providers map to use when updating the
	 *            providersByIssuerId map.
	 */
	private static void updateProvidersByIssuerIdMap(HashMap<String, IdProvider> providersByName)
	{
		// Built in a separate map and swapped in at the end so readers never see a half-filled
		// index.
		HashMap<String, IdProvider> tempMap = new HashMap<>();
		Set<String> providerNames = providersByName.keySet();

		for (String name : providerNames)
		{
			IdProvider provider = providersByName.get(name);
			String issuer = provider.getIssuer();

			if (issuer != null)
			{
				// Two providers with the same issuer collide; the one iterated last wins, and
				// HashMap order is not defined.
				tempMap.put(issuer, provider);
			}
		}

		providersByIssuerId = tempMap;
	}


	/**
	 * Certain config files are considered critical for normal operations. This
	 * method ensures that these configurations are intact.
	 *
	 * Creates configuration file for Salesforce.com (built-in provider) if it
	 * does not exist when the server boots up.
	 *
	 * @throws IOException
	 */
	private static void ensureMinimumConfiguration() throws IOException
	{
		// Salesforce.com
		IdProvider sfdc = getProvider("salesforce.com");

		// Missing means either no file or a file that failed to load; in the second case the bad
		// file is kept as a backup before being overwritten.
		if (sfdc == null)
		{
			if (StoreUtil.configExists("salesforce.com"))
			{ // Keep the existing config file as a backup before a fresh one is written
				StoreUtil.renameConfigBackup("salesforce.com");
			}

			sfdc = createSalesforceConfig(false);

			saveProvider(sfdc, "salesforce.com");
		}
		else
		{
			// A loaded provider proves the config is good, so any backup from an earlier repair is
			// discarded.
			StoreUtil.removeBackup("salesforce.com"); // does nothing if already
			// removed
		}
	}


	/**
	 * With test true, every endpoint points at test.salesforce.com and the name gets a "_Test"
	 * suffix.
	 */
	private static IdProvider createSalesforceConfig(boolean test)
	{
		String name = test ? "salesforce.com_Test" : "salesforce.com";
		String issuer = test ? "https://test.salesforce.com" : "https://login.salesforce.com";
		String authEndpoint = test ? "https://test.salesforce.com/services/oauth2/authorize"
				: "https://login.salesforce.com/services/oauth2/authorize";
		String tokenEndpoint = test ? "https://test.salesforce.com/services/oauth2/token"
				: "https://login.salesforce.com/services/oauth2/token";
		String revocationEndpoint = test ? "https://test.salesforce.com/services/oauth2/revoke"
				: "https://login.salesforce.com/services/oauth2/revoke";
		String userinfoEndpoint = test ? "https://test.salesforce.com/services/oauth2/userinfo"
				: "https://login.salesforce.com/services/oauth2/userinfo";
		String jwksUri = test ? "https://test.salesforce.com/id/keys" : "https://login.salesforce.com/id/keys";
		// Falls back to port 5555 when the system property is unset.
		String port = System.getProperty("watt.server.port", "5555");
		String host = null;

		try
		{
			host = Config.getLocalHost().getCanonicalHostName();
		}
		catch (UnknownHostException e)
		{
			// host stays null and is stored as such in redirection_endpoint_host, so the provider
			// is still created.
			Server.logError(e, formatMessage("ISS.0019.7004"));
		}

		// client_id "0" and an empty client_secret leave the provider unusable until an
		// administrator fills them in; the empty secret is skipped by the asterisk pattern at
		// start-up.
		IData data = IDataFactory.create(new Object[][] { { "name", name }, { "issuer", issuer }, { "client_id", "0" }, { "client_secret", "" },
				{ "authorization_endpoint", authEndpoint }, { "token_endpoint", tokenEndpoint }, { "revocation_endpoint", revocationEndpoint },
				{ "userinfo_endpoint", userinfoEndpoint }, { "jwks_uri", jwksUri },
				{ "scopes_supported", new String[] { "id", "api", "web", "full", "chatter_api", "visualforce", "refresh_token", "openid", "profile", "email", "address", "phone", "offline_access", "custom_permissions" } },
				{ "response_types_supported", new String[] { "code", "token", "token id_token" } }, { "grant_types_supported", new String[] { "authorization_code", "implicit" } },
				{ "claim_types_supported", new String[] { "normal" } }, { "claims_parameter_supported", Boolean.valueOf(false) },
				{ "request_parameter_supported", Boolean.valueOf(false) }, { "request_uri_parameter_supported", Boolean.valueOf(true) },
				{ "subject_types_supported", new String[] { "public" } }, { "id_token_signing_alg_values_supported", new String[] { "RS256" } },
				{ "display_values_supported", new String[] { "page", "popup", "touch" } },
				{ "token_endpoint_auth_methods_supported", new String[] { "client_secret_post", "private_key_jwt" } },
				{ "response_modes_supported", new String[] { "query", "fragment" } }, { "id_token_signing_alg", "RS256" }, { "response_type", "code" }, { "display", "page" },
				{ "prompt", "login" }, { "subject_type", "public" }, { "token_endpoint_auth_method", "client_secret_post" },
				{ "redirection_endpoint_host", host }, { "redirection_endpoint_port", port } });

		return new IdProvider(data);
	}


	/**
	 * Updates memory before disk, so on an IOException the map already holds the new provider
	 * while the file does not.
	 */
	public static void saveProvider(IdProvider provider, String name) throws IOException
	{
		providers.put(name, provider);

		// Writes under name rather than the provider's own name field, so the file name is what
		// identifies it on reload.
		StoreUtil.write(name, provider.getIData());

		// Rebuilds the whole issuer index each save, costing one pass over all providers.
		updateProvidersByIssuerIdMap(providers);
	}


	public static IdProvider getProvider(String name)
	{
		return providers.get(name);
	}


	public static IdProvider getProviderByIssuerId(String id)
	{
		return providersByIssuerId.get(id);
	}


	/**
	 * Returns null for null data rather than an empty provider.
	 */
	private static IdProvider providerFromIData(IData data)
	{
		IdProvider p = null;

		if (data != null)
		{
			p = new IdProvider();
			p.setIData(data);
		}

		return p;
	}


	/**
	 * Returns whether a provider was in memory; the file is deleted even when it was not.
	 */
	public static boolean deleteProvider(String name) throws IOException
	{
		Object provider = providers.remove(name); // IdProvider

		StoreUtil.deleteFile(name);

		updateProvidersByIssuerIdMap(providers);

		return provider != null;
	}


	public static boolean hasProvider(String name)
	{
		return providers.containsKey(name);
	}


	/**
	 * Order follows HashMap iteration and is not sorted.
	 */
	public static String[] getProviderNames()
	{
		Set<String> names = providers.keySet();
		String[] array = new String[names.size()];

		names.toArray(array);

		return array;
	}
}
