/*
 * Accepts a client's Kerberos service ticket on the server side through Java GSS and yields the
 * client principal it names. It is built with the ticket bytes, a service name and a name form.
 * run is meant to be called inside Subject.doAs so the service credential can come from that
 * subject, which is how KerberosValidator calls it. run fills delegatedCredential when the client
 * delegated its credential, and callers read it through the getter after run returns.
 */
package com.wm.app.b2b.server.auth;

import com.wm.util.JournalLogger;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.kerberos.KerberosPrincipal;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 *
 * <code>KerberosServiceExceptionAction</code> is the action that we perform to validate a Kerberos service ticket 
 *
 */
public class KerberosServiceExceptionAction implements PrivilegedExceptionAction<KerberosPrincipal> {   
  /**
   * These two mechanism OIDs are passed together when the acceptor credential is created, so one
   * credential covers both SPNEGO and plain Kerberos tickets.
   */
  private static final String JGSS_KERBEROS_TICKET_OID = "1.2.840.113554.1.2.2";
  
    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

  private byte [] ticket;
  private String serviceName;
  /**
   * Chooses the name type for serviceName: user-name form when true, host-based service form when
   * false.
   */
  private boolean isUsernameServiceNameForm = false;
  private GSSCredential delegatedCredential = null;
  
  /**
   * @return the delegatedCredential
   */
  public GSSCredential getDelegatedCredential() {
    return delegatedCredential;
  }

  /**
   * @param delegatedCredential the delegatedCredential to set
   */
  public void setDelegatedCredential(GSSCredential delegatedCredential) {
    this.delegatedCredential = delegatedCredential;
  }
 
  public KerberosServiceExceptionAction (byte [] ticket, String serviceName, boolean isUsernameServiceNameForm) {
    this.ticket = ticket;
    this.serviceName = serviceName;
    this.isUsernameServiceNameForm = isUsernameServiceNameForm;
  }
  
  public KerberosPrincipal run() throws GSSException {
    GSSManager gssManager = GSSManager.getInstance();
    Oid kerberos5Oid = new Oid(JGSS_KERBEROS_TICKET_OID);
    Oid spengoOid = new Oid(SPNEGO_OID);
    Oid [] oids = { spengoOid, kerberos5Oid };

    GSSName gssService = gssManager.createName(serviceName, isUsernameServiceNameForm ? GSSName.NT_USER_NAME : GSSName.NT_HOSTBASED_SERVICE);
    GSSCredential credentials = null;
    try {
      // ACCEPT_ONLY means this credential can only accept contexts, never initiate them.
      credentials = gssManager.createCredential(gssService, GSSCredential.DEFAULT_LIFETIME, oids, GSSCredential.ACCEPT_ONLY);
    } catch (GSSException e) {
      throw e;
    }
    
    GSSContext secContext = null;
    KerberosPrincipal principal = null;
    try {
      secContext = gssManager.createContext(credentials);
            secContext.acceptSecContext(ticket, 0, ticket.length);
      GSSName clientName = null;
      // When the client delegated its credential, the client name comes from that credential and
      // the credential is kept for the caller. Otherwise the context's source name is used.
      if (secContext.getCredDelegState()) {
          clientName = secContext.getDelegCred().getName();
                  setDelegatedCredential(secContext.getDelegCred());
          JournalLogger.log(64, 12, 5, clientName);
             
      } else {
          clientName =  secContext.getSrcName();
      }
      principal = new KerberosPrincipal(clientName.toString());
    } catch (GSSException e) {
      throw e;
    } finally {
      // Disposed on success and on failure alike.
      if( null != secContext ) {
        secContext.dispose();
      }
    }
    return principal;
  }

}
