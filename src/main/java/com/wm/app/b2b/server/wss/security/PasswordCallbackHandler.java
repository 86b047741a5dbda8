/*
 * Fills WSS4J password callbacks from the current Axis2 message context. handle picks the in-flow
 * or out-flow routine from the flow and from whether the context is server side. Each routine
 * walks every callback and, by its usage, either sets a password or throws
 * UnsupportedCallbackException. A password is the callback's own identifier, the username-token
 * password resolved from the stored security context, or a password-manager entry.
 */
package com.wm.app.b2b.server.wss.security;

import com.wm.passman.PasswordManagerException;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.axis2.context.MessageContext;
import org.apache.ws.security.WSPasswordCallback;

/**
 * The CallbackHandler is needed for handling Key password encryption/decryption.
 * 
 * We will mainly use this to return passwords configured in IS password manager 
 * store.
 *
 */
public class PasswordCallbackHandler implements CallbackHandler {
	
	@Override
	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {
		// With no message context bound to the thread, handle returns and leaves every callback
		// unfilled.
		MessageContext currentMessageContext = MessageContext.getCurrentMessageContext();
		if (currentMessageContext != null) {
			int flow = currentMessageContext.getFLOW();
			if (currentMessageContext.isServerSide()) {
				switch (flow) {
				case MessageContext.IN_FLOW:
				case MessageContext.IN_FAULT_FLOW:
					handleInFlow(callbacks, true);
					break;
				case MessageContext.OUT_FLOW:
				case MessageContext.OUT_FAULT_FLOW:
					handleOutFlow(callbacks, true);
					break;
				default:
					break;
				}
			} else {
				switch (flow) {
				case MessageContext.IN_FLOW:
				case MessageContext.IN_FAULT_FLOW:
					handleInFlow(callbacks, false);
					break;
				case MessageContext.OUT_FLOW:
					handleOutFlow(callbacks, false);
					break;
				// The client side has no out-fault branch, so out-fault callbacks on the client
				// also land here untouched.
				default:
					break;
				}

			}
		}
	}
	
	private void handleOutFlow(Callback[] callbacks, boolean isServerSide) throws UnsupportedCallbackException {
		int type;
		// Each callback is cast to WSPasswordCallback, so any other callback type fails with
		// ClassCastException.
		for (int i = 0; i < callbacks.length; i++) {
			WSPasswordCallback pwcb = (WSPasswordCallback)callbacks[i];
			type = pwcb.getUsage();
			switch(type) {
			case 1:
				throw new UnsupportedCallbackException(callbacks[i]);
			case 2:				
				// Reads the context that AbstractCrypto stores under $IS.SECURITY.CONTEXT and uses
				// element 1 of the resolved pair as the password.
				SecurityContext context = (SecurityContext) MessageContext.getCurrentMessageContext().getProperty("$IS.SECURITY.CONTEXT");
				String[] usernamePassword = WSSecurityUtil.resolveUsernamePassword(context);
				pwcb.setPassword(usernamePassword[1]);
				break;
			case 3:
				// The password equals the identifier, so identifier k gets password k.
				// EncryptionCrypto accepts only such a pair and then fetches the real key password
				// itself.
				pwcb.setPassword(pwcb.getIdentifier());
				break;
			case 7:
				break;
			default:
				throw new UnsupportedCallbackException(callbacks[i]);
			}
		}
	}

	private void handleInFlow(Callback[] callbacks, boolean isServerSide) throws UnsupportedCallbackException {
		int type;
		for (int i = 0; i < callbacks.length; i++) {
			WSPasswordCallback pwcb = (WSPasswordCallback)callbacks[i];
			type = pwcb.getUsage();
			switch(type) {
			case 1:
				pwcb.setPassword(pwcb.getIdentifier());
				break;
			case 2:
			case 5:
				// On server side, non-text passwords are resolved from the password manager
				if (isServerSide 
						&& !"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText".equals(pwcb.getType())) {
					try {
						pwcb.setPassword(WSSecurityUtil.getClearTextPassword(pwcb.getIdentifier()));
					} catch (PasswordManagerException e) {
						throw new UnsupportedCallbackException(callbacks[i], e.getMessage());
					}
				} else {
					throw new UnsupportedCallbackException(callbacks[i]);
				}
				
				break;
			case 3:
				throw new UnsupportedCallbackException(callbacks[i]);
			// Usage 7 is accepted without setting any password.
			case 7:
				break;
			default:
				throw new UnsupportedCallbackException(callbacks[i]);
			}
		}
	}
}
