package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.X509Module;
import com.wm.app.b2b.server.auth.X509Token;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.JournalLogger;

import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.login.LoginException;

/**
 * X509LoginModule :
 * 		Logs in the user that a client's X.509 certificate is mapped to (certificate-to-user
 * 		mapping), for the chain that an HTTPS listener's handshake gave. When the listener
 * 		names a truststore, the chain must be trusted by it. Credentials without a chain are
 * 		left to the other modules.
 */
public class X509LoginModule extends AbstractLoginModule {

	public boolean authenticate(SagCredentials userCreds) throws LoginException {
		X509Certificate[] chain = userCreds.getX509CertChain();
		// Without a chain this module does not apply; returning false leaves the login to the
		// other modules.
		if (chain == null || chain.length == 0)
			return false;
		// Only server credentials name a listener truststore; for any other credentials, and when
		// none is named, the mapping alone decides.
		String trustStore = (userCreds instanceof ISCredentials) ? ((ISCredentials) userCreds).getListenerTruststore() : null;
		if (trustStore != null) {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ISKeyStoreManager.getInstance().getTrustStore(trustStore));
				((X509TrustManager) tmf.getTrustManagers()[0]).checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
				JournalLogger.logDebugPlus(4, 19, 12);
			} catch (Exception e) {
				JournalLogger.log(17, 12, 6);
				return false;
			}
		}
		userId = new X509Module().processToken(new X509Token(chain));
		if (userId == null)
			return false;
		// The mapped user replaces whatever name the credentials carried.
		userCreds.setUserName(userId);
		return true;
	}
}
