/*
 * Validates a Kerberos ticket received by the server and returns the client principal it carries.
 * validate logs in through JAAS with the configured client principal and password, then picks a
 * service name. It runs KerberosServiceExceptionAction as the logged-in subject so the ticket is
 * accepted with that subject's credentials. A delegated client credential, when present, is handed
 * to the caller's shared state map and to the current HTTP state. The KerberosSettings overload
 * converts its argument to Values and follows the same path, and instance() lazily creates one
 * shared validator.
 */
package com.wm.app.b2b.server.auth;

import com.zallador.client.auth.UsernamePasswordCallbackHandler;
import com.zallador.client.kerberos.KerberosException;
import com.zallador.client.kerberos.KerberosSettings;
import com.zallador.client.kerberos.KerberosUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.security.Principal;
import java.security.PrivilegedActionException;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 *
 * <code>KerberosValidator</code> validates a Kerberos ticket using the configured service principal.
 *
 *
 */
public class KerberosValidator {

  private static KerberosValidator instance;

  /**
   * Synchronized so concurrent first calls create only one instance.
   */
  public static synchronized KerberosValidator instance() {
    if (instance == null) {
      instance = new KerberosValidator();
    }
    return instance;
  }

  /**
   * Throws KerberosException when the settings are null, the JAAS login fails or the login yields
   * no principals. A failure inside the privileged action is logged and null is returned instead.
   */
  public KerberosPrincipal validate(byte[] token, Values kerberosSettings, Map sharedState) throws KerberosException {
    if ( kerberosSettings == null) {
      throw new KerberosException("Unable to validate kerberos ticket because Kerberos Settings are not specified");
    }

    // decodeKerberosClientPassword receives the settings wrapped under the key kerberosSettings
    // before clientPassword is read below.
    Values props = new Values();
    props.put("kerberosSettings", kerberosSettings);
    ListenerManager.decodeKerberosClientPassword(props);
    String username = kerberosSettings.getString("clientPrincipal");
    String password = kerberosSettings.getString("clientPassword");
    String contextName = kerberosSettings.getString("jaasContext");
    String servicePrincipalFrom = kerberosSettings.getString("servicePrincipalForm");
    String servicePrincipal = kerberosSettings.getString("servicePrincipal");

    // The name form defaults to user-name. Only servicePrincipalForm equal to hostbased, in any
    // letter case, switches to host-based, so HostBased gives false while null or username gives
    // true.
    boolean isUsernameServiceNameForm = true;
    if (servicePrincipalFrom != null && servicePrincipalFrom.toLowerCase().equals("hostbased")) {
      isUsernameServiceNameForm = false;
    }
    UsernamePasswordCallbackHandler callbackHandler = new UsernamePasswordCallbackHandler(username, password);
    LoginContext loginContext = null;
    try {
      if (callbackHandler == null) {
        loginContext = new LoginContext(contextName);
      } else {
        loginContext = new LoginContext(contextName, callbackHandler);
      }
      // The subject filled by this login supplies the credentials used in doAs below.
      loginContext.login();
      JournalLogger.log(58, 12, 5, username == null ? "NULL" : username);
    } catch (LoginException ex) {
      ex.printStackTrace();
      Server.logError(ex);
      throw new KerberosException(ex.getMessage());
    }
    Subject subject = loginContext.getSubject();
    String service = null;
    Set<Principal> principals = subject.getPrincipals();
    // An empty principal set is an error even when servicePrincipal is configured, because this
    // check comes first.
    if (principals.isEmpty()) {
      throw new KerberosException("kerberosLoginError - No Client principals found after login");
    }
    // The configured service principal, if set, becomes the service name; otherwise the first
    // principal of the logged-in subject does, and with several principals the set's iteration
    // order decides which one.
    if (servicePrincipal != null && servicePrincipal.length() > 0) {
      service = servicePrincipal;
    } else {
      service = principals.iterator().next().getName();
    }

    KerberosServiceExceptionAction action = new KerberosServiceExceptionAction(token, service, isUsernameServiceNameForm);
    KerberosPrincipal principal = null;
    try {
      // The action's GSSException arrives wrapped in PrivilegedActionException.
      principal = Subject.doAs(subject, action);
      // set the delegated credential in the shared state
      if (action.getDelegatedCredential() != null && sharedState != null) {
        sharedState.put("is.kerberos.delegation.cred", action.getDelegatedCredential());
      }
      // If it's an HTTP request, store the delegated credential in the HTTP state
      if (action.getDelegatedCredential() != null && InvokeState.getCurrentState().getProtocolInfoIf() instanceof HTTPState) {
        // Reached only for HTTP requests that carry a delegated credential, which is then set on
        // that request's HTTP state.
        HTTPState httpState = (HTTPState) InvokeState.getCurrentState().getProtocolInfoIf();
        if (httpState != null) {
          httpState.setDelegatedGSSCredential(action.getDelegatedCredential());
        }
      }
    } catch (PrivilegedActionException e) {
      // On a failed acceptance the error is logged and principal stays null, so callers must treat
      // null as a rejected ticket.
      e.printStackTrace();
      Server.logError(e);
    }
    return principal;
  }

  public KerberosPrincipal validate(byte[] token, KerberosSettings kerberosSettings, Map sharedState) throws KerberosException {
    if (kerberosSettings == null) {
      throw new KerberosException("Unable to validate kerberos ticket because Kerberos Settings are not specified");
    }
    // Converted to Values so both settings types run through the same validation path.
    Values kerberosValues =  KerberosUtil.getIDataKrbSettingsFromKerberosSettings(kerberosSettings);     
    return validate(token, kerberosValues, sharedState);
  }
}
