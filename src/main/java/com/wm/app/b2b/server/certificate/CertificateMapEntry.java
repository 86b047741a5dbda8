package com.wm.app.b2b.server.certificate;

import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.Codable;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;

/**
 *  The instances of this type is an entry of <code>CertificateMapper.</code>
 *  @see com.wm.app.b2b.server.certificate.CertificateMapper
 *  @see com.wm.app.b2b.server.certificate.CertificateMapDBUtil
 */

public class CertificateMapEntry implements Codable, IDataPortable {
    
/**
 *  The certificate usage, "Verification".
 *  @see #getUsage
 *  @see #setUsage
 */    
    public static final int CERT_USAGE_VERIFY = 10;

/**
 *  The certificate usage, "Encryption".
 *  @see #getUsage
 *  @see #setUsage
 */

    public static final int CERT_USAGE_ENCRYPT = 20;

/**
 *  The certificate usage, "Verification and Encryption".
 *  @see #getUsage
 *  @see #setUsage
 */

    public static final int CERT_USAGE_VERIFYENCRYPT = 30;

/**
 *  The certificate usage, "Message authentication".
 *  @see #getUsage
 *  @see #setUsage
 */

    public static final int CERT_USAGE_MESSAGEAUTH = 40;

/**
 *  The certificate usage, "SSL".
 *  @see #getUsage
 *  @see #setUsage
 */

    public static final int CERT_USAGE_SSL = Integer.MAX_VALUE;   	
    /**
     * Indexed by position: getUsageInt and getUsageString map entry 0 to CERT_USAGE_VERIFY, 1 to
     * ENCRYPT, 2 to VERIFYENCRYPT, 3 to MESSAGEAUTH and 4 to SSL, so reordering this array changes
     * both mappings.
     */
    static final String USAGES[] = {
        "Verify", "Encrypt", "Verify and Encrypt", "Message Authentication", 
        "SSL Authentication"
    };
    
    /**
     * Order and spelling of these keys are the encoded field names used by getValue, setValue,
     * setValues and getValues; changing them changes how stored entries are read back.
     */
    static final String KEYS[] = {
        "user", "certificate", "usage"
    }; 
        
    private User _user;
    private int _usage;
    private X509Certificate _cert;
    
    protected CertificateMapEntry() {}
    
/**
 *  Constructor of <code>CertificateMapEntry.</code> 
 *  The certificate usage is set to <code>CERT_USAGE_SSL</code> by default.
 *  @param user the user to be associate with the given certificate. Shall not
 *               be <code>null</code>.
 *  @param cert The certificate to be associated with the user. Shall not
 *               be <code>null</code>.
 */

    public CertificateMapEntry(User user, X509Certificate cert) {
    	// Integer.MAX_VALUE is the value of CERT_USAGE_SSL, so this constructor creates an SSL
    	// entry.
    	this(user, cert, Integer.MAX_VALUE);
    }
    
/**
 *  Constructor of <code>CertificateMapEntry.</code>
 *  @param user the user to be associate with the given certificate. Shall not
 *               be <code>null</code>.
 *  @param cert The certificate to be associated with the user. Shall not
 *               be <code>null</code>.
 *  @param usage the certificate usage.
 *  @see #CERT_USAGE_VERIFY
 *  @see #CERT_USAGE_ENCRYPT
 *  @see #CERT_USAGE_VERIFYENCRYPT
 *  @see #CERT_USAGE_SSL
 */

	public CertificateMapEntry(User user, X509Certificate cert, int usage) {
		// The setters only assign, so null user or certificate is not rejected here even though
		// the docs say it shall not be null.
		this();
		setUser(user);
		setCertificate(cert);
		setUsage(usage);
	}
    
 /**
  *  Gets the integer value of the given certificate usage string.
  *  @param usageName The certificate usage string. Valid strings are:
  *               "Verify", "Encrypt", "Verify and Encrypt", "Message Authentication",
  *               and "SSL Authentication"
  *  @return  integer value of the certificate usage string. @see <code>setUsage(int)</code>
  *           for valid integer values. If the given string is invalid, return <code>-1.</code>
  */  
        
    public static int getUsageInt(String usageName) {
		// Null, empty and unknown names all fall through to -1; matching is case-sensitive.
		if (usageName != null && usageName.length() > 0) {
			  if (USAGES[0].equals(usageName))
			         return CERT_USAGE_VERIFY;
			  if (USAGES[1].equals(usageName))
			         return CERT_USAGE_ENCRYPT;
			  if ((USAGES[2].equals(usageName)))
			         return CERT_USAGE_VERIFYENCRYPT;
			  if ((USAGES[3].equals(usageName)))
			         return CERT_USAGE_MESSAGEAUTH;
			  if (USAGES[4].equals(usageName))
			         return CERT_USAGE_SSL;
    	}
		return -1;
    }
    
 /**
  *  Gets string describing the certificate usage for the given integer
  *  value.
  *  @param usage the certificate usage. Should be equal to one of the 
  * following: <code>CERT_USAGE_VERIFY, CERT_USAGE_ENCRYPT, CERT_USAGE_VERIFYENCRYPT.
  *               CERT_USAGE_MESSAGEAUTH, CERT_USAGE_SSL</code>.
  *  @return the String description of the certificate usage.
  *  @see #CERT_USAGE_VERIFY
  *  @see #CERT_USAGE_ENCRYPT
  *  @see #CERT_USAGE_VERIFYENCRYPT
  *  @see #CERT_USAGE_SSL
  *  @see #CERT_USAGE_MESSAGEAUTH
  *  
  */      
        
    public static String getUsageString(int usage) {
        if (usage == CERT_USAGE_VERIFY)
            return USAGES[0];
        if (usage == CERT_USAGE_ENCRYPT)
            return USAGES[1];
        if (usage == CERT_USAGE_VERIFYENCRYPT)
            return USAGES[2];
        if (usage == CERT_USAGE_MESSAGEAUTH)
            return USAGES[3];
        // Any value not matched above, including -1 or an unknown code, is reported as "SSL
        // Authentication".
        return USAGES[4];
    }
           
 /**
  *  Gets the user associated with the certificate.
  *  @return the user associate with the cert in the entry.
  */       
        
    public User getUser() {
        return _user;
    }
    
   /**
    * Gets the certificate in the entry.
    * @return the certificate in the entry.
    */
    
    public X509Certificate getCertificate() {
        return _cert;
    }
    
   /**
    *  Gets the certificate usage of the entry.
    *  @return the integer value of the certificate usage of the entry.
    *      @see #CERT_USAGE_VERIFY
    *  @see #CERT_USAGE_ENCRYPT
    *  @see #CERT_USAGE_VERIFYENCRYPT
    *  @see #CERT_USAGE_SSL
    *  @see #CERT_USAGE_MESSAGEAUTH
    */
    
    public int getUsage() {
        return _usage;
    }
 
/**
 * Sets the user associate with the certificate in the entry.
 * @param user The user associate with the certificate in the entry.
 */

    public void setUser(User user) {
        _user = user;
    }
    
/**
 * Sets the certificate in the entry.
 * @param cert the certificate in the entry.
 */
    
    public void setCertificate(X509Certificate cert) {
        _cert = cert;
    }
    
/**
 * Sets the certificate usage of the entry.
 * @param usage the integer value of the certificate usage of the entry.
 *      @see #CERT_USAGE_VERIFY
 *  @see #CERT_USAGE_ENCRYPT
 *  @see #CERT_USAGE_VERIFYENCRYPT
 *  @see #CERT_USAGE_SSL
 *  @see #CERT_USAGE_MESSAGEAUTH
 */
    
    public void setUsage(int usage) {
        _usage = usage;
    }
    
   /**
    *   Compares two CertificateMapEntry objects for equality.
    *   @param obj the other object 
    *  @return true if both objects contains same data members.
    */
    
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof CertificateMapEntry)) return false;
        CertificateMapEntry that = (CertificateMapEntry)obj;
        
        // Throws NullPointerException if this entry has a null user or certificate; the other
        // entry's nulls just yield false.
        return this.getUser().equals(that.getUser()) &&
               this.getCertificate().equals(that.getCertificate()) &&
               this.getUsage() == that.getUsage();
    }
    
 /**
  * Gets the keys to the entry values.
  * @return The keys to entry values.
  * @see Codable
  */
    
    public String[] getValueKeys() {
        return KEYS;
    }
    
   /**
    *  Gets the value of the entry relevant to the given key.
    *  @param key The key of the data element. Shall be one of the values in <code>getValueKeys.</code>
    *  @return value of the most appropriate data type, corresponds to the given key.
    *  @see getValueKeys
    *  @see Codable
    */
    
    public Object getValue(String key) {
        // key must be non-null; a null key throws NullPointerException.
        if (key.equals(KEYS[0]))
            return _user;
        if (key.equals(KEYS[1])) {
            try {
                // The certificate is exposed as its DER-encoded bytes; an encoding failure or null
                // certificate gives null instead of an exception.
                return _cert.getEncoded();
            }
            catch (Exception e) {
                return null;
            }
        }
        if ((key.equals(KEYS[2])))
           return Integer.toString(_usage);
        return null;
    }
    
    public void setValue(String key, Object value) {
        if (key.equals(KEYS[0])) {
            _user = (User)value;
            return;
        }
        else if (key.equals(KEYS[1])) {
            try {
            	// Decoding always produces an IAIK certificate, whatever class was stored
            	// originally.
            	_cert = new iaik.x509.X509Certificate(new ByteArrayInputStream((byte[])value));
            	return;
            } catch (Throwable t) {
				// A certificate that cannot be decoded is only logged; _cert keeps its previous
				// value, which is null for a freshly built entry.
				JournalLogger.logCritical(12, 9, t.getMessage());
            }
            return;
        }
        else if ((key.equals(KEYS[2]))) {
            // A missing usage value makes parseInt throw NumberFormatException, so the usage field
            // must be present in the data.
            _usage = Integer.parseInt((String)value);
            return;
        }
    }

	protected void setValues(Values values) {
		String[] keys = getValueKeys();
		// Every key is applied, so a missing user or certificate in the data sets that field from
		// a null value.
		for (int i = 0; i < keys.length; i++)
			setValue(keys[i], values.get(keys[i]));
	}

	protected Values getValues() {
		Values val = new Values();
		String[] keys = getValueKeys();
		for (int i = 0; i < keys.length; i++)
			val.put(keys[i], getValue(keys[i]));
		return val;
	}
    
   /**
    * 
    * Gets IDataPortable interface. @see IDataPortable
    * @return The IData interface of the mapper entry.
    */
    
    public IData getAsData() {
        return getValues().getIData();
    }
    
    /**
     * Sets the entry values from the given data.
     */
    
    public void setFromData(IData data) {
        setValues(Values.use(data));
    }          
}
