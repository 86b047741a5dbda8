/*
 * Loads and saves token issuer settings as IData XML. The default path
 * (conf/security/saml/esb_sts.xml under the server config directory) is fixed once at class load.
 * create decodes any given file into a TokenIssuerConfig, and writeToFile encodes one back from
 * its IData.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class TokenIssuerConfigFactory {

	private static String configFile = null;
	static {
		// Computed once when the class loads, so later calls to getDefaultTokenIssuerConfig always
		// read this same path.
		configFile = Server.getConfDir().getAbsolutePath() + File.separator + "security" + File.separator + "saml" + File.separator + "esb_sts.xml";		
	}


	public static TokenIssuerConfig getDefaultTokenIssuerConfig() throws IOException{
		return create(configFile);
	}

	public static TokenIssuerConfig create(String configFile) throws IOException {
		IDataXMLCoder coder = new IDataXMLCoder();
		IData config = coder.decode(new FileInputStream(configFile));
		return new TokenIssuerConfig(config);
	}

	public static void writeToFile(String configFile, TokenIssuerConfig config) throws IOException {
		IDataXMLCoder coder = new IDataXMLCoder();
		coder.encode(new FileOutputStream(configFile), config.getIData());
	}
}
