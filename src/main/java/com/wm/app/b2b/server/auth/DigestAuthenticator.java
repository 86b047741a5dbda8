package com.wm.app.b2b.server.auth;

import com.wm.util.Config;

/*   
 * DigestAuthenticator - Utility class that will provide the Authenticate field for an HTTP response.
 */

public class DigestAuthenticator {

    private static String opaque;
	private final static String QOP = "auth";
	private static String key;
	
	protected static long lastTimestamp = 0;
    protected static final Object lastTimestampLock = new Object();	
	
    private DigestAuthenticator() {}
    
    /**
     * Gets the authentication header string for an HTTP response.
     * A new nonce is always generated. If the nonce sent in the request
     * is stale, the stale field is included set to true.
     * @return Authentication header string for the realm
     */
    public static String getAuthenticationHeader(String remoteHost, String nonce) {
    	// Staleness only adds stale=true to the header. A fresh nonce is issued in both cases.
    	boolean isNonceStale=false;
    	if(nonce != null) {
    		isNonceStale = isNonceStale(nonce);
    	}
        String authenticateHeader = null;
        if(isNonceStale){ // Nonce in previous request is stale (ie: Expired)
        	authenticateHeader = new StringBuilder().append("Digest realm=\"").append(Config.getHttpSecurityRealm())
        			.append("\", qop=\"").append(QOP).append("\", nonce=\"").append(generateNonce(remoteHost))
        			.append("\", opaque=\"").append(getOpaque()).append("\", stale=true")
        			.toString();
        } else { // No nonce sent in the request, or the nonce is not stale
        	authenticateHeader = new StringBuilder().append("Digest realm=\"").append(Config.getHttpSecurityRealm())
        			.append("\", qop=\"").append(QOP).append("\", nonce=\"").append(generateNonce(remoteHost))
        			.append("\", opaque=\"").append(getOpaque()).append("\"")
        			.toString();
        }

        return authenticateHeader;
    }

    public static String generateNonce(String remoteHost) {
        long currentTime = System.currentTimeMillis();
	    synchronized (lastTimestampLock) {
	          // Keeps nonce times strictly increasing across threads. Two calls in the same
	          // millisecond, say 1000, get 1000 and 1001, so no two nonces share a time.
	          if (currentTime > lastTimestamp) {
	        	lastTimestamp = currentTime;
	          } else {
	        	currentTime = ++lastTimestamp;
	          }
        }
        String hostTimeStampKey = remoteHost + ":" + currentTime + ":" + getKey();
        byte[] buffer = DigestUtil.getDigest(hostTimeStampKey.getBytes());
        // The format is "<time>:<encoded digest>". isNonceStale reads the time back from the part
        // before the first colon.
        String nonce = currentTime + ":" +  DigestUtil.encode(buffer);
		
		// Store nonce in cache
        NonceInfo info = new NonceInfo(currentTime, 100);
        NonceCacheManager.getInstance().put(nonce, info);	
        
	    return nonce;
    }

    public static String getOpaque() {
        // Made on first use and kept for the life of the process, so a restart issues a different
        // value.
        if (opaque == null) {
         opaque = DigestUtil.generateUniqueRandomNumber();
        }

        return opaque;
    }
	
	public static String getKey() {
        if (key == null) {
            key = DigestUtil.generateUniqueRandomNumber();
        }
	    return key;
    }
	
    public static String authenticate(ISCredentials credentials) {
        DigestInfo digestInfo = credentials.getDigestInfo();
        // opaque and key are read directly, so they are null until a challenge header has been
        // built in this process.
        if (digestInfo.validate(opaque, key, QOP)) {
            return digestInfo.authenticate();
        }
        return null;
    }
	
	private static boolean isNonceStale(String nonce) {
        int i = nonce.indexOf(":");

        // A nonce with no colon, nothing after the colon, or a non-numeric time is not reported
        // stale. It just gets a new nonce without stale=true.
        if (i < 0 || (i + 1) == nonce.length()) {
            return false;
        }

        long nonceTime;

        try {
            nonceTime = Long.parseLong(nonce.substring(0, i));
        } catch (NumberFormatException nfe) {
            return false;
        }
	
        return DigestUtil.isNonceStale(nonceTime);
	}
	
    public static String getQop() {
        return QOP;
    }
}
