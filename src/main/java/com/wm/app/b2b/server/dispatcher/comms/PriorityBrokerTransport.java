/*
 * Builds the broker client behind a dispatcher transport, with priority ordering turned on for
 * delivered documents. createBrokerClient takes host, broker name, client group, app name and
 * credentials from the factory, and lets the connection properties override the client id and
 * group. It then fills a BrokerConnectionDescriptor whose reconnect, state sharing, event
 * ordering, connection sharing and observer registration depend on which suffixes the client id
 * contains. It applies basic or SSL authentication and tries to connect with keepalive and
 * redelivery counting, retrying without them on a broker error. Broker failures are rethrown as
 * transport exceptions.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import COM.activesw.api.client.BrokerConnectionDescriptor;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.enums.KeystoreType;
import COM.activesw.api.client.enums.TruststoreType;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Broker transport version that supports priority based ordering.
 */

public class PriorityBrokerTransport extends ControlledBrokerTransport {

    static final boolean _debug = false;


    /**
     * Constructor
     *
     * @param btf         the broker transport factory
     * @param props       the transport connection properties
     * @param id          the transport id
     * @exception         TransportException if an error occurs
     */
    public PriorityBrokerTransport(
        BrokerTransportFactory btf, IData props, String id) throws TransportException
    {
        super(btf, props, 4, id);
    }


    /**
     * Fills the inherited connection fields and the descriptor, then creates _brokerClient.
     * clientId must already be non-null when no "clientID" property is given, because the suffix
     * checks below call indexOf on it.
     */
    @Override
    protected void createBrokerClient(BrokerTransportFactory btf, IData props, int type) throws TransportException {

        // Create BrokerClient using client group for this transport
        _connectionProperties = props;
        _type = type;

        IDataCursor cr = props.getCursor();

        if (cr.first("clientID"))                 // Did user forced a clientID?
        {
            clientId = (String)cr.getValue();
        }

        brokerHost = btf.getBrokerHost();
        brokerName = btf.getBrokerName();
        clientGroup = btf.getClientGroup();

        // A "clientGroup" connection property replaces the group taken from the factory.
        if (cr.first("clientGroup"))
        {
            clientGroup = (String)cr.getValue();
        }

        appName = btf.getAppName();

        // Stops before any descriptor is built when the host or the client group is missing.
        if (brokerHost == null || clientGroup == null) {
            Object [] args = { "Broker", "brokerHost" };
            throw new TransportException( DispatchExceptionBundle.class, DispatchExceptionBundle.INCOMPLETE_TRANSPORT_PROPERTIES, "", args );
        }

        String auth = btf.getClientAuth();
        // Matching is exact and case-sensitive, so any other value, including null, sets neither
        // flag and no auth info is added.
        sslAuth = "ssl".equals(auth);
        basicAuth = "basic".equals(auth);

        certfile = btf.getCertfile();
        certfileType = btf.getCertfileType();

        truststore = btf.getTruststore();
        truststoreType = btf.getTruststoreType();

        String pwd64 = btf.getPassword();
        byte ba [] = null;

        // The factory password is Base64 text; it is decoded from its ASCII bytes into passwd. If
        // that encoding is unsupported, passwd keeps its earlier value.
        if ( pwd64 != null && pwd64.length() > 0)
        {
            try
            {
                ba = pwd64.getBytes("ASCII");
                if (ba != null)
                    passwd = new String (Base64.decode(ba));
            }
            catch (UnsupportedEncodingException ue)
            {
            }
        }


        dname = btf.getDname();

        // An empty distinguished name is turned into null, so later code sees only one form of "no
        // value".
        if (dname != null && dname.length() == 0)
        {
            dname = null;
        }

        isEncrypted = btf.isEncrypted();
        
        // Set by the suffix checks below and acted on only after the broker client has been
        // created.
        boolean registerTransportObserver = false;

        _brokerConnectionDescriptor = new BrokerConnectionDescriptor();
        _brokerConnectionDescriptor.setPriorityOrdering(true);
        _brokerConnectionDescriptor.setAutomaticReconnect(true);

        //enable state propagation & control Shared Event Ordering
        if (    (clientId.indexOf("_AdminClient") >= 0
                ||clientId.indexOf("_SyncClient") >= 0)
        ){
            // Ids containing the admin or sync suffix get forced reconnect and no state sharing or
            // shared ordering.
            _brokerConnectionDescriptor.setForcedReconnect(true);
        }else{
            _brokerConnectionDescriptor.setStateShare(true);
            try {
                // DOC_ORDER defaults to 1, which gives "Publisher" ordering, and 0 gives "None".
                // Any other value leaves the descriptor's ordering unchanged, and a
                // BrokerException from the setter is ignored in the same way.
                int ordering = IDataUtil.getInt(cr, "DOC_ORDER", 1);
                if (1 == ordering) {
                    _brokerConnectionDescriptor.setSharedEventOrdering("Publisher");
                } else if (0 == ordering) {
                    _brokerConnectionDescriptor.setSharedEventOrdering("None");
                }
            } catch (BrokerException be) { }
        }
        //Turn Off DocumentOrdering on requester transports
        if (clientId.indexOf("_RequestReplyClient") >= 0) {
            try {
                // Comes after the block above, so a request-reply client always ends with no
                // shared ordering, even though it first took its DOC_ORDER setting.
                _brokerConnectionDescriptor.setSharedEventOrdering("None");
            } catch (BrokerException be) { }
        }

        // Ids with none of the four suffixes may share connections. A factory limit of 0 turns
        // sharing off, and any other value becomes the share limit. For example, a limit of 5
        // calls setConnectionShareLimit(5).
        if (clientId.indexOf("_DefaultClient") < 0 &&
                clientId.indexOf("_RequestReplyClient") < 0 &&
                clientId.indexOf("_SyncClient") < 0 &&
                clientId.indexOf("_AdminClient") < 0
        ) 
        {
            if (BrokerTransportFactory.CONNECTION_SHARE_LIMIT == 0) {
                _brokerConnectionDescriptor.setConnectionShare( false );
            } else {
                _brokerConnectionDescriptor.setConnectionShareLimit( BrokerTransportFactory.CONNECTION_SHARE_LIMIT );
            }
            registerTransportObserver = true;
        }
        else 
        {
            // Each of the four named client kinds gets its own connection.
            _brokerConnectionDescriptor.setConnectionShare(false);

            //register transport Observer for Reply channels 
            if (clientId.indexOf("_RequestReplyClient") >= 0)
            {
                registerTransportObserver = true;
            }
            if (clientId.indexOf("_DefaultClient") >= 0)
            {
                registerTransportObserver = true;
            }
            
        }
        
        if (clientId.indexOf("_RequestReplyClient") >= 0 ||
                clientId.indexOf("_DefaultClient") >= 0)
        {
            registerTransportObserver = true;
        }

        
        try {
            if (basicAuth) {
                // A null broker user throws NullPointerException here, which the Throwable handler
                // logs and wraps in a TransportException.
                brokerUser = btf.getBrokerUser().trim();
                brokerPassword = btf.getBrokerPassword();
                _brokerConnectionDescriptor.setAuthInfo(brokerUser , brokerPassword);
                if (isEncrypted) {
                    TruststoreType truststoreTypeEnum = TruststoreType.JKS;
                    if (truststoreType != null) {
                        try {
                            // An unknown truststore type name falls back to JKS.
                            truststoreTypeEnum = TruststoreType.valueOf(truststoreType);
                        } catch (IllegalArgumentException e) {}
                    }
                    // Without a truststore, no certificate is set and encryption stays off, even
                    // when isEncrypted is true.
                    if (truststore != null) {
                        _brokerConnectionDescriptor.setSSLCertificate(null, truststore,  null, truststoreTypeEnum, null);
                        _brokerConnectionDescriptor.setSSLEncrypted(isEncrypted);
                    }
                }
            } else if (sslAuth) {
                // Replaces the decoded value with the factory password as returned. A null
                // password is only logged, and connection setup continues.
                passwd = btf.getPassword();
                if ( passwd == null )
                {
                    JournalLogger.logCritical(109, 98,brokerHost);
                }
                // if OpenSSL is present
                if( this.isOpenSSLEnabled() )
                {
                    // Defaults are PKCS12 for the keystore and JKS for the truststore, each kept
                    // when the configured name is not a valid enum constant.
                    KeystoreType keystoreTypeEnum = KeystoreType.PKCS12;
                    if (certfileType != null) {
                        try {
                            keystoreTypeEnum = KeystoreType.valueOf(certfileType);
                        } catch (IllegalArgumentException e) {}
                    }

                    TruststoreType truststoreTypeEnum = TruststoreType.JKS;
                    if (truststoreType != null) {
                        try {
                            truststoreTypeEnum = TruststoreType.valueOf(truststoreType);
                        } catch (IllegalArgumentException e) {}
                    }

                    _brokerConnectionDescriptor.setSSLCertificate(
                            certfile, truststore, keystoreTypeEnum,
                            truststoreTypeEnum, passwd);
                }
                // Checked after the certificate step, so a missing certfile fails the SSL setup
                // whether or not OpenSSL is enabled.
                if ( certfile == null && sslAuth )
                    throw new TransportException( DispatchExceptionBundle.class, DispatchExceptionBundle.CERTFILE_REQUIRED_FOR_SSL, "", "");

                _brokerConnectionDescriptor.setSSLEncrypted(isEncrypted);
            }

            // redelivery count and keepalive support
            try {
                _brokerConnectionDescriptor.setRedeliveryCountEnabled(true);
                _brokerConnectionDescriptor.setAutomaticRedeliveryCount(true);
                    
                 // keepalive duration (sec)
                    int kdur = 30;
                // number of missed keepalive packs
                    int kmax = 15;
                // keepalive retry count
                    int kret = 1;
                    try {
                        // Config.getProperty takes the default first and the key second. A bad
                        // value stops the remaining lookups; for example, if dur is "abc", kdur
                        // stays 30 and kmax and kret keep 15 and 1.
                        String str = Config.getProperty(String.valueOf(kdur),"watt.server.brokerTransport.dur");
                        kdur = new Integer(str).intValue();
                        str = Config.getProperty(String.valueOf(kmax),"watt.server.brokerTransport.max");
                        kmax = new Integer(str).intValue();
                        str = Config.getProperty(String.valueOf(kret),"watt.server.brokerTransport.ret");
                        kret = new Integer(str).intValue();
                    } catch (Exception e) {}
                    
                    _brokerConnectionDescriptor.setKeepAlive(kdur, kmax, kret);
                        
                    _brokerClient = createInstance(brokerHost, brokerName, clientId, clientGroup, appName, _brokerConnectionDescriptor);
            }
            // retry without keepalive and redelivery count settings
            catch (BrokerException be) {
                // Any BrokerException from the redelivery, keepalive or createInstance calls lands
                // here. The retry sets keepalive to Integer.MAX_VALUE and turns redelivery
                // counting off. A second failure goes to the outer BrokerException handler.
                _brokerConnectionDescriptor.setKeepAlive(Integer.MAX_VALUE, Integer.MAX_VALUE, 1);
                _brokerConnectionDescriptor.setRedeliveryCountEnabled(false);
                _brokerConnectionDescriptor.setAutomaticRedeliveryCount(false);
                _brokerClient = createInstance(brokerHost, brokerName, clientId, clientGroup, appName, _brokerConnectionDescriptor);
            }
            // With the rules above, an id holding only the admin or sync suffix ends up without an
            // observer.
            if (registerTransportObserver) {
                registerTransportObserver();
            }
            try {
                _brokerCollationLocale = _brokerClient.getServerFilterCollationLocale();
            } catch (BrokerException e) {
                // If the broker cannot report its filter collation locale, an empty
                // language-and-country locale is used instead.
                _brokerCollationLocale = new Locale("", "");
            }
        } catch (BrokerException ex) {
            // Unavailable-broker errors become EndpointUnavailableException, and other broker
            // errors become TransportException, both carrying ex.toString().
            if (isBrokerUnavailable(ex)) {
                throw new EndpointUnavailableException( DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION, "", ex.toString() );
            }
            throw new TransportException( DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION, "", ex.toString() );
        } catch (Throwable t) {
            Server.logError(t);
            throw new TransportException(t);
        }
        // Reached only when the client was created without an exception.
        checkISBrokerVersion(_brokerClient);
    }
}
