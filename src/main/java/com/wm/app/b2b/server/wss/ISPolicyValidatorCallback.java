package com.wm.app.b2b.server.wss;

import com.zallador.wsstack.jaas.callback.MultiLoginPolicyValidatorCallback;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;

import java.util.List;

import javax.security.auth.Subject;

import org.apache.axis2.context.MessageContext;
import org.apache.rampart.RampartException;
import org.apache.rampart.RampartMessageData;
import org.apache.rampart.ValidatorData;
import org.apache.ws.security.WSSecurityEngineResult;

/*
 * Policy callback to capture successful validation of credential and place them on to IS stack. 
 */
public class ISPolicyValidatorCallback extends MultiLoginPolicyValidatorCallback {
    /**
     * The IS user session key that can be used to obtain the current IS user from the IS
     * message context reference. 
     */
    public static final String IS_USER = "is.currentUser";

    @Override
    public void validate(ValidatorData data, List<WSSecurityEngineResult> results) throws RampartException {
        // Refresh authentication config cache before validating.
        AuthenticationManager.refreshConfig();
        // The security results are validated before any Subject is read, so a failure throws
        // before the session user changes.
        super.validate(data, results);

        RampartMessageData msgData = data.getRampartMessageData();
        MessageContext msgContext = msgData.getMsgContext();  
        // The Subject stored on the context by the superclass validation becomes the IS session
        // user. A non-Subject value leaves the session user as it was.
        Object messageSubject = msgContext.getProperty("sin.jaas.msg.subject");
        // Place the message-level Subject on to the IS stack
        if (messageSubject != null && messageSubject instanceof Subject) {
            InvokeState.setSessionUser((Subject)messageSubject);
        }
        // The user may come from an earlier session even when no message Subject was set here.
        User user = InvokeState.getCurrentUser();
        // Add the current IS user to the message context
        if (user != null) {
            msgContext.setProperty(IS_USER, user.getName());
        }
    }
}
