/*
 * Supplies usernames and passwords to the security agent's username-token handling and
 * authenticates incoming tokens against the server. getUser and getPassword prefer the credentials
 * passed in with the call and fall back to the endpoint's message info. login accepts only
 * plain-text passwords, authenticates them through AuthenticationManager and stores the resulting
 * User on the message context. Authentication problems are journaled and turned into SOAP faults
 * built by FabricAgentUtil.
 */
package com.wm.app.b2b.ws.security.fabricagent;

import com.webmethods.fabric.agent.FabricMessageContext;
import com.webmethods.ws.security.SOAPFaultConstants;
import com.webmethods.ws.security.helpers.UsernameTokenHelper;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.auth.BasicToken;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.util.JournalLogger;

public class ISUsernameTokenHelper implements UsernameTokenHelper {

    public String getPassword(FabricMessageContext context, String user) {
        String password = null;

        // With no user there is nothing to look up, so null is returned.
        if(user == null){
            return password;
        }
        ISJAXRPCMessageContext fabricContextOfIS = (ISJAXRPCMessageContext) context;

        // If the requested user matches the passed-in user, the passed-in password is returned.
        // Any other name gets the endpoint's configured password, or null when there is no
        // endpoint message info.
        if(user.equals(fabricContextOfIS.getPassedinInfo().getUser())){
            password = fabricContextOfIS.getPassedinInfo().getPassword();

        }else{
            WSEndpoint endpoint = fabricContextOfIS.getEndpoint();

            if(endpoint != null && endpoint.getMessageInfo() != null){
                password = endpoint.getMessageInfo().getPassword();
            }
        }
        return password;
    }


    public String getUser(FabricMessageContext context) {
        ISJAXRPCMessageContext fabricContextOfIS  = (ISJAXRPCMessageContext) context;

        // A provider-side descriptor handling a message that is not inbound is refused with key
        // 88.116.
        if (fabricContextOfIS.getWebServiceDescriptor().isInbound() && !fabricContextOfIS.isInbound()) {
            throw new com.webmethods.ws.security.SecurityException(FabricAgentUtil.B2BCORE_MSG_BUNDLE, "88.116", new Exception("placeholder"));
        } 

        String user = fabricContextOfIS.getPassedinInfo().getUser();

        // The endpoint user is consulted only when no user was passed in; if both are missing,
        // null is returned.
        if(user == null){
            WSEndpoint endpoint = fabricContextOfIS.getEndpoint();

            if(endpoint != null && endpoint.getMessageInfo() != null){
                user = endpoint.getMessageInfo().getUser();
            }
        }

        return user;
    }

    public String login(FabricMessageContext context, String user, String pass, String passwordType) {
        // Only the PasswordText type is accepted. Any other type, including null, goes to the else
        // branch and faults as an unsupported token.
        if ("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText".equals(passwordType)) {
            BasicToken token = new BasicToken(user, pass);

            try {
                User authenticatedUser = AuthenticationManager.processToken(token);

                // A null result from processToken and an AccessException are both journaled under
                // facility 88 and become FAILED_AUTHENTICATION faults; they differ only in message
                // code, 104 versus 105.
                if (authenticatedUser == null) {
                    JournalLogger.logError(104, 88, new String[] { user });
                    throw FabricAgentUtil.createSOAPFaultException(SOAPFaultConstants.FAILED_AUTHENTICATION, 104, 88, user);
                } 

                // The authenticated User is attached to this message's context under
                // MESSAGE_USER_FROM_USER_NAME_TOKEN.
                context.set(ISJAXRPCMessageContext.MESSAGE_USER_FROM_USER_NAME_TOKEN, authenticatedUser);

                // The agent receives the authenticated user's stored password, not the one
                // supplied in the token.
                return authenticatedUser.getPassword();
            } catch (AccessException ae) {
                JournalLogger.logError(105, 88, new String[] { user });
                throw FabricAgentUtil.createSOAPFaultException(SOAPFaultConstants.FAILED_AUTHENTICATION, 105, 88, user);
            }
        } else {
            JournalLogger.logError(103, 88, new String[] { passwordType });
            throw FabricAgentUtil.createSOAPFaultException(SOAPFaultConstants.UNSUPPORTED_SECURITY_TOKEN, 103, 88, passwordType);
        }
    }
}
