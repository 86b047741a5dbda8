/*
 * Maps transaction resource ids (xrids) to XAResources and back for the transaction resolver
 * registry. An xrid is a connection alias, optionally followed by DELIM and a broker name whose
 * spaces are replaced by BLANK. formXRID builds that string, and parseConnectionAlias and
 * parseBrokerURL split it apart again. resolve opens a transacted session on the named alias,
 * optionally aimed at the parsed broker, and records its XAResource in _map, which release later
 * clears. The static check for the clustering class decides whether the session-based formXRID
 * includes the broker name at all.
 */
package com.wm.app.b2b.server.jms;

import com.webmethods.jms.impl.WmXASessionImpl;
import com.wm.app.b2b.server.jca.transactions.ResourceResolutionException;
import com.wm.app.b2b.server.jca.transactions.ResourceResolver;
import com.wm.app.b2b.server.jca.transactions.ResourceResolverIf;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

public class JMSResourceResolver implements ResourceResolverIf
{
    /**
     * Holds each XAResource handed out by resolve, keyed to the xrid it came from; release uses it
     * only to test membership.
     */
    private Map<XAResource, String> _map = new HashMap<XAResource, String>();
    /*
     * Below are special words/formats used for parsing/forming xrid from connection alias and broker name
     */
    private static final String DELIM = "\\DELIM";
    /**
     * Replaces every space in a broker name so the xrid holds no spaces; parseBrokerURL turns it
     * back into spaces.
     */
    private static final String BLANK = "\\BLANK";
    private static boolean isBrokerClusteringAvailable;
    
    static {
        // Only a successful class load sets the flag true; a ClassNotFoundException leaves c null
        // and the flag false.
        Object c = null;
        try {
            c = Class.forName("com.webmethods.jms.loadbalance.connection.WmClusterConnectionImpl");
        }
        catch (ClassNotFoundException cnfe) {
        }
        if(c != null) {
            isBrokerClusteringAvailable = true;
        } else {
            isBrokerClusteringAvailable = false;
        }
    }
    
    /**
     * Release a resource by removing it from the Map.
     *
     * @param xar   XAResource that we want to release/remove
     *
     * @return  true if the resource was found and removed
     */
    public boolean release(XAResource xar) {
        // Returns true only for a resource that resolve recorded and that has not been released
        // yet, so releasing it a second time returns false.
        String xrid = _map.get(xar);
        boolean released = false;

        if (xrid != null) {
            released = true;
            _map.remove(xar);
        }
        return released;
    }
    
    /**
     * Resolve a XARid and return the XAResource for it.
     *
     * @param   xrid    resource id that we are trying to resolve
     *
     * @return  resolved XAResource, or null if the session is not an XASession
     *
     * @exception ResourceResolutionException   if we are really not able
     *    to resolve an XAResource.
     */
    public XAResource resolve(String xrid) throws ResourceResolutionException {
        ConnectionAlias connAlias = null;
        XAResource resource = null;
        // This relies on JMSSubsystem.startUp having run, because only startUp creates the runtime
        // configuration.
        RuntimeConfiguration rt = JMSSubsystem.getInstance().getRuntimeConfiguration();
        try {
        	String connAliasStr =  parseConnectionAlias (xrid);
            connAlias = rt.getConnectionAlias(connAliasStr);
            
            String brokerURL = parseBrokerURL(xrid);
            
            TransactedSession tSession = null;
            // The broker is null when the xrid has no DELIM or only blank text after it; the
            // session is then created without a broker target.
            if(brokerURL == null) {
                tSession = connAlias.createTransactedSession("DEFAULT_CONSUMER_ASSET");
            } else {
                tSession = connAlias.createTransactedSession("DEFAULT_CONSUMER_ASSET", brokerURL);
            }

            Session session = tSession._session;
            // If the session is not XA, nothing is recorded and null is returned.
            if(session instanceof XASession) {
                XASession xaSession = (XASession) session;
                resource = xaSession.getXAResource();
                _map.put(resource, xrid);
            }
        
        } 
        catch (JMSSubsystemException ex) {
            throw new ResourceResolutionException(ex);
        }
        return resource;
    }

    public static void registerMe() {
        ResourceResolver.registerResolver(new JMSResourceResolver());
    }
    
    /**
     * Takes everything before the first DELIM, so "a1\DELIMbr\BLANKx" gives "a1"; an xrid without
     * DELIM is returned whole.
     */
    public static String parseConnectionAlias (final String xrid) 
    {
    	int index = xrid.indexOf(DELIM);
    	String connAlias = xrid;
    	if(index != -1) {
    		connAlias = xrid.substring(0, index);
    	}
    	
    	return connAlias;
    }

    /**
     * With alias "a1" and broker "br x", the result is "a1\DELIMbr\BLANKx". A null or all-blank
     * broker yields just the alias.
     */
    public static String formXRID(final String connectionAlias, final String brokerURL) {
        String xrid = null;
        if(brokerURL == null || brokerURL.trim().length() == 0) {
            xrid = connectionAlias;
        } else {
            String canonicalizedBrokerName = brokerURL.replace(" ", BLANK);
            xrid = new StringBuffer(connectionAlias).append(DELIM).append(canonicalizedBrokerName).toString();
        }
        return xrid;
    }
    
    /**
     * Without clustering, the session's broker name is never read and the xrid is the bare alias;
     * getBrokerName may throw JMSException.
     */
    public static String formXRID(final String connectionAlias, final WmXASessionImpl resource) throws JMSException {
        String xrid = null; 
        if(isBrokerClusteringAvailable) {
            String brokerName = resource.getBrokerName();
            xrid = formXRID(connectionAlias, brokerName);
        } else {
            xrid = connectionAlias;
        }
        return xrid;
    }
    
    /**
     * "a1\DELIMbr\BLANKx" gives "br x"; "a1" or "a1\DELIM " gives null, which makes resolve skip
     * the broker target.
     */
    public static String parseBrokerURL(final String xrid) {
        int index = xrid.indexOf(DELIM);
    	String brokerURL = null;
    	String canonicalisedBrokerURL = null;
    	if(index != -1) {
    		canonicalisedBrokerURL = xrid.substring(index + DELIM.length());
    		if(canonicalisedBrokerURL.trim().length() != 0) {
    		    brokerURL = canonicalisedBrokerURL.replace(BLANK, " ");
    		}
    	}
    	return brokerURL;
    }
}
