/*
 * Keeps the trusted SAML issuers in a registry backed by a file under the server's config
 * directory, keyed by issuer name, and offers add, rename, delete and lookup on it. A static
 * initializer sets the file path and opens the registry when the class is first used. Every method
 * then works on that shared registry unless init(String) points it elsewhere. Stored entries carry
 * the same four keys that SAMLIssuer reads, so getSAMLIssuer turns an entry straight into an
 * object. The class also lists each truststore with its certificate aliases in sorted order.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.util.IDataRegistry;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class SAMLIssuerUtil {
	private static String configFile = null;
	private static IDataRegistry issuers = null;

	static {
		// Builds the path as the config directory followed by security, saml and
		// trusted_saml_issuers.cnf, joined with the platform file separator.
		configFile = Server.getConfDir().getAbsolutePath() + File.separator + "security" + File.separator + "saml"
				+ File.separator + "trusted_saml_issuers.cnf";
		init();

	}

	public static void init() {
		init(configFile);
	}

	public static void init(String configFileName) {
		// Replaces the shared registry, so entries held by the previous one are no longer visible
		// through this class.
		issuers = new IDataRegistry(configFileName, new IDataXMLCoder());

	}

	public static IData getSAMLIssuers() {
		IData out = IDataFactory.create();
		// Merges every registry entry into a fresh IData, so callers receive a separate top-level
		// record instead of the registry object itself.
		IDataUtil.merge(issuers, out);
		return out;
	}

	public static void addIssuer(IData issuer) {
		IDataCursor cursor = issuer.getCursor();
		String oldIssuerName = IDataUtil.getString(cursor, "oldIssuerName");
		String issuerName = IDataUtil.getString(cursor, "IssuerName");
		// Handles a rename. When oldIssuerName differs from IssuerName, the old entry is removed
		// first: for example, old name A and new name B removes A and then stores B. A null or
		// equal old name just overwrites the entry stored under IssuerName.
		if (oldIssuerName != null && !oldIssuerName.equals(issuerName)) {
			deleteIssuer(oldIssuerName);
		}
		cursor.destroy();
		// Only the four issuer fields are stored, so pipeline extras such as oldIssuerName never
		// reach the registry.
		issuers.putWithWrite(issuerName, getIssuerFields(issuer));

	}

	private static IData getIssuerFields(IData pipeline) {
		IData issuer = IDataFactory.create();
		IDataCursor idc = pipeline.getCursor();
		IDataCursor idc2 = issuer.getCursor();
		idc2.insertAfter("IssuerName", IDataUtil.getString(idc, "IssuerName"));
		idc2.insertAfter("TruststoreAlias", IDataUtil.getString(idc, "TruststoreAlias"));
		idc2.insertAfter("CertAlias", IDataUtil.getString(idc, "CertAlias"));
		// A missing ClockSkew is stored as 0, which matches SAMLIssuer's default.
		idc2.insertAfter("ClockSkew", IDataUtil.getInt(idc, "ClockSkew", 0));

		idc.destroy();
		idc2.destroy();
		return issuer;
	}

	public static void deleteIssuer(String issuerName) {
		issuers.removeWithWrite(issuerName);
	}

	public static SAMLIssuer getSAMLIssuer(String issuerName) {
	   // An unknown name yields null rather than an exception.
	   IData data =  (IData)issuers.get(issuerName);
	   if(data!=null) {
		   return new SAMLIssuer(data);
	   }else {
		   return null;
	   }
	   

	}
	
	/**
	 * Adds four sample issuers that share one truststore alias and one certificate alias, each
	 * with zero clock skew; any existing entries with those names are overwritten.
	 */
	public static void createTestData() {
		SAMLIssuer issuer = new SAMLIssuer("SAMPLE STS","sts_truststore","sts",0);
		SAMLIssuerUtil.addIssuer(issuer.getIData());
		
		issuer = new SAMLIssuer("ESB STS","sts_truststore","sts",0);
		SAMLIssuerUtil.addIssuer(issuer.getIData());
		
		issuer = new SAMLIssuer("PicketLink STS","sts_truststore","sts",0);
		SAMLIssuerUtil.addIssuer(issuer.getIData());
		
		issuer = new SAMLIssuer("Metro STS","sts_truststore","sts",0);
		SAMLIssuerUtil.addIssuer(issuer.getIData());
		
	}
	
	public static IData[] getISTrustStoresAndAliases() throws Exception {
		List<IData> trustStores = new LinkedList<IData>();
		ISKeyStoreManager storeMgr = ISKeyStoreManager.getInstance();
		// The key stores are loaded on demand before their names are listed.
		if (!storeMgr.isStoresLoaded)
			storeMgr.loadAllStores();

		ISKeyStoresHelper ksHelper = ISKeyStoresHelper.getInstance();
		String[] allTrustStores = ksHelper.listTrustStoreNames();
		
		IData data = null;
		IData tsdata = null;
		for(String storeName : allTrustStores) {			
			data = storeMgr.getTrustStoreAsIData(storeName);
			tsdata = IDataFactory.create();
			ValuesEmulator.put(tsdata,"trustStoreName",storeName);			
			String[] certAliases = (String[])ValuesEmulator.get(data, "certficateAliases");
			// Sorts the alias array in place, so each truststore's aliases come back in ascending
			// string order.
			Arrays.sort(certAliases,0, certAliases.length);
			ValuesEmulator.put(tsdata, "certAliases", certAliases);

			trustStores.add(tsdata);
		}

		return trustStores.toArray(new IData[trustStores.size()]);
	}
	
	// for testing only
	public static void main(String[] args) {
		SAMLIssuerUtil.createTestData();
	}
}
