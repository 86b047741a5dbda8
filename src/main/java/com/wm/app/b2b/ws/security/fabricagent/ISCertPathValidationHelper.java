/*
 * Checks a partner's X.509 chain for the web-service security agent against a trust store chosen
 * per message. The trust-store alias comes from the endpoint's message info first. For provider
 * descriptors it then comes from the HTTPS listener on the request's port, and last from the
 * watt.security.trustStoreAlias server setting. createVerifier loads that store's trusted
 * certificates into a wmChainVerifier. Expired chains are refused, and the chain must pass both
 * the chain check and the trust check, or a SecurityException is thrown.
 */
package com.wm.app.b2b.ws.security.fabricagent;

import com.webmethods.fabric.agent.FabricMessageContext;
import com.webmethods.ws.security.helpers.CertPathValidationHelper;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.security.cert.wmChainVerifier;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.Config;
import com.wm.util.ServerException;
import com.wm.util.Values;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class ISCertPathValidationHelper implements CertPathValidationHelper {

    private static final String OUTBOUND_SSL_TRUSTSTORE_ALIAS = "watt.security.trustStoreAlias";

    public void validate(X509Certificate[] chain, FabricMessageContext context) {

        wmChainVerifier verifier = null;
        // The cast requires the agent to pass in an ISJAXRPCMessageContext, the type that
        // ISJAXRPCMessageContextFactory creates.
        ISJAXRPCMessageContext fabricContextOfIS  = (ISJAXRPCMessageContext) context;

        WSEndpoint endpoint  = fabricContextOfIS.getEndpoint();

        // Only a null alias falls through to the other sources, so a blank endpoint alias is still
        // used; the listener's alias, by contrast, must be non-blank.
        if(endpoint != null && endpoint.getMessageInfo() != null && endpoint.getMessageInfo().getTrustStoreAlias() != null){
            verifier = createVerifier(endpoint.getMessageInfo().getTrustStoreAlias());

        }else{
            if(fabricContextOfIS.getWebServiceDescriptor().isInbound()){
                // The listener key is built from the port, so a request on port 5543 looks up
                // "HTTPSListener@5543". A missing listener or a blank trustStore property leaves
                // verifier null.
                ServerListenerIf listener = ListenerAdmin.getListener("HTTPSListener@"+fabricContextOfIS.getListenerPort());

                if(listener != null){
                    Values properties = listener.getProperties();
                    String trustStoreAlias = properties.getString("trustStore");
                    if(trustStoreAlias != null && trustStoreAlias.trim().length() > 0){
                        verifier = createVerifier(trustStoreAlias);
                    }
                }
            }
        }
        // Reached for consumers without an endpoint alias and for providers whose listener
        // supplies none.
        if(verifier == null){
            verifier = createVerifier(Config.getProperty(OUTBOUND_SSL_TRUSTSTORE_ALIAS));
        }

        try{
            verifier.allowExpiredChains(false);
            // isTrustedChain runs only if verifyChain passed. Either failure, and any
            // CertificateException, is reported under message key 88.114.
            if(!verifier.verifyChain(chain) || !verifier.isTrustedChain(chain)){
                throw new com.webmethods.ws.security.SecurityException("com.wm.resources.B2BCoreMsgBundle", "88.114", new Exception("placeholder"));
            }
        }
        catch (CertificateException ce) {
            throw new com.webmethods.ws.security.SecurityException("com.wm.resources.B2BCoreMsgBundle", "88.114", ce);
        }
    }

    private wmChainVerifier createVerifier(String trustStoreAlias){
        wmChainVerifier verifier = new wmChainVerifier();
        Certificate[] authorities = null;

        try{
            authorities = ISKeyStoreAccessorUtil.getTrustedCertifcates(trustStoreAlias);

            // A null certificate list still yields a verifier, just with no authorities added.
            if(authorities != null){
                for (Certificate authorityCert : authorities) {
                    verifier.addTrustedCertificate((X509Certificate) authorityCert);
                }
            }
        }
        catch (ServerException se) {
            // A failure to read the trust store is reported under key 88.119.
            throw new com.webmethods.ws.security.SecurityException(FabricAgentUtil.B2BCORE_MSG_BUNDLE, "88.119", se);
        }

        return verifier;
    }
}
