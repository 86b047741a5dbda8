package com.wm.app.b2b.ws.security.fabricagent;

import com.webmethods.fabric.agent.FabricAgent;
import com.webmethods.fabric.agent.handler.jaxrpc.JAXRPCMessageContext;
import com.webmethods.fabric.agent.policy.IPolicyManager;
import com.webmethods.fabric.agent.policy.Policy;
import com.webmethods.ws.security.helpers.X509TokenHelper;
import com.wm.app.b2b.server.jaxrpc.SOAPMessageContext;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSHandler;

import java.security.cert.Certificate;
import java.util.Map;

import javax.xml.rpc.handler.MessageContext;
import javax.xml.soap.SOAPMessage;

import org.apache.ws.security.components.crypto.Crypto;

/**
 * IS-backed message context; most accessors pass through to the wrapped SOAPMessageContext.
 */
public class ISJAXRPCMessageContext extends JAXRPCMessageContext {
	
	/**
	 * Context key under which the user authenticated from a UsernameToken is stored.
	 */
	public static final String MESSAGE_USER_FROM_USER_NAME_TOKEN = "@MESSAGE_USER_FROM_USER_NAME_TOKEN";
	
	public static final String MESSAGE_USER_FROM_X509_TOKEN = "@MESSAGE_USER_FROM_X509_TOKEN";
	
	/**
	 * IS Specific Message Context
	 */
	protected SOAPMessageContext _isMsgCtx;
	
	/**
	 * Crypto implementation is their owns.
	 */
	private Crypto _crypto = null;
	
	/**
	 * The private key alias can be provided in the policy or the clients properties
	 * In that case, the Handler/Merlin implementation will make sure that the correct 
	 * private key alias is resolved and sets it in the message context.
	 */
	private String _resolvedPrivateKeyAlias = null;
	
	/**
	 * The private key password can be provided in the policy or the clients properties
	 * In that case, the Handler/Merlin implementation will make sure that the correct 
	 * private key password is resolved and sets it in the message context.
	 */
	private char[] _resolvedPrivateKeyPassword = null;
	
	private Certificate _partnerCertFromSignatureToken = null;
	
	private Certificate _partnerCertFromX509AuthToken = null;
	
	private X509TokenHelper.Operation _operation  = null;
	
	/**
	 * The creator of this needs to ensure that the input parameter always has the
	 * com.wm.app.b2b.server.jaxrpc.SOAPMessageContext always.
	 * 
	 * @param msgCtx
	 * @param handlerConfig
	 */
	public ISJAXRPCMessageContext(MessageContext msgCtx, Map handlerConfig) {
		super(msgCtx, handlerConfig);
		
		// The cast throws ClassCastException unless the context given is the IS
		// SOAPMessageContext.
		_isMsgCtx = (SOAPMessageContext)msgCtx;
		// Has to run after _isMsgCtx is set, since it reads that field's service descriptor.
		setEffectivePolicies();
		set("@IS_SERVER", getWebServiceDescriptor().isInbound());
	}


	/**
	 * Stores each handler's policy name under its policy type; handlers with a blank type or name
	 * are skipped.
	 */
	private void setEffectivePolicies() {
		for(WSHandler handler : _isMsgCtx.getWebServiceDescriptor().getHandlers()){
			String policyType        = handler.getPolicyType();
			String effectivePolicyId = handler.getEffectivePolicyName(); // NOTE: "policyId" is a misnomer; it is actually the name of the policy, not the ID.
			
			// A later handler with the same type overwrites an earlier one.
			if(policyType != null && policyType.trim().length() > 0 &&
			   effectivePolicyId != null && effectivePolicyId.trim().length() > 0){
				set(policyType, effectivePolicyId);
			}				
		}

	}

	public Policy getEffectivePolicy(){
		IPolicyManager manager  = FabricAgent.getInstance().getPolicyManager();	
		// Reads the policy name stored by setEffectivePolicies under this handler's configured
		// policyType.
		String policyId = (String) get((String)_config.get("policyType"), String.class);
		Policy effectivePolicy = null;
		
		// Returns null when no policy name was stored for the type.
		if(policyId != null && policyId.length() > 0){
			effectivePolicy = manager.lookupPolicy(policyId);
		}
		return effectivePolicy;
	}
	
	public SOAPMessage getMessage() {
		return _isMsgCtx.getMessage();
	}

	public void setMessage(SOAPMessage message) {
		_isMsgCtx.setMessage(message);
	}
	
	public boolean isInbound() {
		return _isMsgCtx.isInbound();
	}

	public SOAPMessageContext.PassedinInfo getPassedinInfo() {
		return _isMsgCtx.getPassedinInfo();
	}

	public WSEndpoint getEndpoint() {
		return _isMsgCtx.getEndpoint();
	}

	public NSWSDescriptor getWebServiceDescriptor() {
		return _isMsgCtx.getWebServiceDescriptor();
	}

	public Crypto getCrypto() {
		return _crypto;
	}

	public void setCrypto(Crypto crypto) {
		_crypto = crypto;
	}

	
	public String getResolvedPrivateKeyAlias() {
		return _resolvedPrivateKeyAlias;
	}

	public void setResolvedPrivateKeyAlias(String privateKeyAlias) {
		_resolvedPrivateKeyAlias = privateKeyAlias;
	}

	public char[] getResolvedPrivateKeyPassword() {
		return _resolvedPrivateKeyPassword;
	}

	public void setResolvedPrivateKeyPassword(char[] privateKeyPassword) {
		_resolvedPrivateKeyPassword = privateKeyPassword;
	}

	public Certificate getPartnerCertFromSignatureToken() {
		return _partnerCertFromSignatureToken;
	}

	public void setPartnerCertFromSignatureToken(Certificate partnerCertFromSignatureToken) {
		_partnerCertFromSignatureToken = partnerCertFromSignatureToken;
	}

	public Certificate getPartnerCertFromX509AuthToken() {
		return _partnerCertFromX509AuthToken;
	}

	public void setPartnerCertFromX509AuthToken(Certificate partnerCertFromX509AuthToken) {
		_partnerCertFromX509AuthToken = partnerCertFromX509AuthToken;
	}

	public X509TokenHelper.Operation getOperation() {
		return _operation;
	}

	public void setOperation(X509TokenHelper.Operation operation) {
		_operation = operation;
	}
	
	public int getListenerPort() {
		return _isMsgCtx.getListenerPort();
	}
}
