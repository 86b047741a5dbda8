package com.wm.app.b2b.server.certificate;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.net.EncodeURL;
import com.wm.util.JournalLogger;

import iaik.utils.Util;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.sql.SQLException;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 *  Used to keep track of the X509 Certificates used for authentication,
 *  signing and encryption. Must be initialized before use.
 */

public class CertificateMapper {

    /**
     * Parses and normalizes an LDAP DN.
     */
    public static class WmCertParser {

        /**
         * Normalizes a DN such that it can
         * be compared to another DN using
         * simple String comparison.
         *
         * Normalization is performed in these ways.
         * (1) EmailAddress is replaced with EMAIL
         * (2) A leading OID is removed from an AT.
         * (3) All quotes (") are removed.
         * (4) For values, characters listed in RFC2253
         *     are escaped with '\' when not already
         *     preceded by '\'. Eg, abc,def would become
         *     abc\,def.
         * (5) If a value starts with '#' symbol,
         *     preseed with an extra '\'. Eg:
         *     '#' becomes '\#'.
         * (6) Remove all unneccesary whitespace, like
         *     leading blanks on values, or trailing
         *     blanks on values, or around the special
         *     characters like ',', '=', '+'.
         *     EXCEPTION: if a trailing blank is escaped
         *                then keep 1 blank, and abandon the
         *                other blanks.
         * (7) Replace unescaped ';' with ','.
         *     Eg: 'ou=val1;o=banana' will become
         *         'ou=val1,o=banana'
         *
         * Finally, if the parse of the DN fails,
         * then return the DN with the quotes removed.
         */
        public static String normalize(String dn) {
            // Null and empty input both normalize to "", which getCertificateKey then uses as the
            // issuer part of the key.
            if(dn != null && !dn.equals("")) {
                // The normalization code doesn't handle quotes ("").
                dn = removeQuotes(dn);
                try {
                    // Semicolons become commas first so the RDN split below only has to look for
                    // commas.
                    String converted = semicolonToComma(dn);
                    StringBuffer sb = new StringBuffer();
                    int commaIndex, actualStart = 0;
                    int start = 0, countQuotes = 0;
                    while((commaIndex = converted.indexOf(",", start)) >= 0) {
                        countQuotes += countQuotes(converted, start, commaIndex);
                        start = commaIndex+1;
                        // A comma at position 0, an escaped comma, or one inside an odd number of
                        // quotes does not end an RDN.
                        if(commaIndex == 0
                                || converted.charAt(commaIndex - 1) == '\\'
                                // if there is a comma in between quotes(")
                                // that comma will be ignored
                                || countQuotes % 2 == 1) {
                            continue;
                        }
                        // check whether comma comes before the "="
                        boolean checkCommaComesBefore = checkCommaComesBeforeEquals(converted.substring(commaIndex+1));
                        if (!checkCommaComesBefore) {
                        	 sb.append( parseRDN(converted.substring(actualStart, commaIndex).trim()) + ",");
                             actualStart = commaIndex+1;
                             // Quote counting restarts for each RDN because it only tracks the
                             // segment since the last split.
                             countQuotes = 0;
                        }
                    }
                    sb.append( parseRDN(trim(converted.substring(actualStart))));
                    return sb.toString();
                } catch (IOException e) {
                    // Only the quote-stripped DN is returned on failure, without any other
                    // normalization.
                    return dn;
                }
            }
            return "";
        }

        // Utils

        /**
         * Parse RDN.
         */
        static String parseRDN(String rdn) throws IOException {
            int plusIndex, actualStart=0;
            int start = 0, countQuotes = 0;
            StringBuffer sb = new StringBuffer();
            while((plusIndex = rdn.indexOf("+", start)) >= 0) {
                countQuotes += countQuotes(rdn, start, plusIndex);
                // Same skip rules as for commas: a leading, escaped or quoted '+' does not
                // separate attribute-value pairs.
                if(plusIndex == 0
                        || rdn.charAt(plusIndex - 1) == '\\'
                        // if there is a '+' in between quotes(")
                        // that '+' will be ignored
                        || countQuotes % 2 == 1) {
                    start = plusIndex + 1;
                    continue;
                }
                sb.append(parseATAV(trim(rdn.substring(actualStart, plusIndex)))+"+");
                actualStart = plusIndex + 1;
                start = actualStart;
                countQuotes = 0;
            }
            sb.append(parseATAV(trim(rdn.substring(actualStart))));
            return sb.toString();
        }

        /**
         * Parse AT-AV.
         */
        static String parseATAV(String atav) throws IOException {
            int i = atav.indexOf("=");
            // Input with no '=', or where the first '=' is escaped, is passed through unchanged.
            if(i==-1 || i>0 && atav.charAt(i-1)=='\\') return atav;
            String at = normalizeAT(atav.substring(0,i));
            String av = normalizeV(atav.substring(i+1));
            return at + "=" + av;
        }

        /**
         * Normalize AT.
         */
        static String normalizeAT(String at) {
            String normalized = at.toUpperCase().trim();
            // OID..
            if (normalized.startsWith("OID")) normalized = normalized.substring(3);
            if (normalized.equals("EMAILADDRESS")) normalized = "EMAIL";
            return normalized;
        }

        /**
         * Normalize V.
         */
        @SuppressWarnings("fallthrough")
        static String normalizeV(String v) throws IOException {
            String s1 = trim(v);
            // Quoted values are escaped unconditionally because a quoted value carries no prior
            // escapes; unquoted values skip chars already preceded by a backslash.
            if(s1.startsWith("\"")) {
                StringBuffer sb = new StringBuffer();
                // Assumes a closing quote; a lone '"' value makes substring(1, 0) throw
                // StringIndexOutOfBoundsException, which is not an IOException and so is not
                // caught by normalize.
                StringReader sr = new StringReader(s1.substring(1,s1.length()-1));
                int i=0;
                char c;
                while((i=sr.read()) > -1) {
                    c = (char) i;
                    switch (c) {
                        case ',' :
                        case '=' :
                        case '+' :
                        case '<' :
                        case '>' :
                        case '#' :
                        case ';' :
                            // Intentional fallthrough: the escape is written, then the default
                            // case appends the character itself.
                            sb.append('\\');
                        default  : sb.append(c);
                    }
                }
                s1 = trim(sb.toString());
            } else {
                StringBuffer sb = new StringBuffer();
                StringReader sr = new StringReader(s1);
                int i=0;
                char c, previousChar=' ';
                while((i=sr.read()) > -1) {
                    c = (char) i;
                    switch (c) {
                        case ',' :
                        case '=' :
                        case '+' :
                        case '<' :
                        case '>' :
                        case '#' :
                        case ';' :
                            // Only a backslash immediately before counts, so "a\\,b" (escaped
                            // backslash, then comma) is left unescaped.
                            if(previousChar != '\\') {
                                sb.append('\\');
                            }
                        default  : sb.append(c);
                    }
                    previousChar = c;
                }
                s1 = trim(sb.toString());
            }
            // A leading '#' would read as a hex-encoded value, so it is escaped, e.g. "#1" becomes
            // "\#1".
            if(s1.startsWith("#")) s1 = '\\' + s1;
            return s1;
        }

        /**
         * Convert semicolons to commas.
         */
        static String semicolonToComma(String s) {
            return removeWSandReplace(s, ";", ",");
        }

        /**
         * Remove white space surrounding a character in a string.
         * But does not remove blank that is escaped by the '\'.
         */
        static String removeWhiteSpace(String s, String s1) {
            return removeWSandReplace(s, s1, s1);
        }

        /**
         * Remove white space surrounding a character
         * and replace it in the string.
         * But does not remove blank that is escaped by the '\'.
         * Also does not replace the character when it is escaped
         * or BETWEEN QUOTES -- (").
         *
         * Eg: if s="abc  ;def\  ;ghi " then
         *     removeWSandReplace(s, ";", "&") will return
         *     "abc&def\ &ghi"
         */
        static String removeWSandReplace(String s, String str, String strReplacement) {
            int i1, i2 = 0, start = 0, countQuotes = 0;
            StringBuffer sb = new StringBuffer();
            while((i1 = s.indexOf(str, start)) >= 0) {
                countQuotes += countQuotes(s, start, i1);
                start = i1+1;
                // if there is a ';' in between quotes(")
                // that ';' will be ignored
                if(i1 > 0 && s.charAt(i1-1) != '\\' && countQuotes % 2 != 1) {
                    // Each piece is trimmed, which removes the blanks around the separator, as in
                    // "a ; b" becoming "a,b".
                    sb.append(trim(s.substring(i2, i1))+strReplacement);
                    i2 = i1+1;
                    countQuotes = 0;
                }
            }
            sb.append(trim(s.substring(i2)));
            return sb.toString();
        }

        /**
         * If there are quotes(") in the substring,
         * this function return that quote count.
         * @param string is the whole string.
         * @param start index where startts to check.
         * @param end index where end to check.
         * @return the number of quotes between start and end.
         */
        private static int countQuotes(String string, int start, int end ) {
            int count = 0;
            for ( int i = start; i < end; i++ ) {
                if ( string.charAt( i ) == '"' ) {
                    count++;
                }
            }
            return count;
        }

        /**
         * But does not remove blank that is escaped by the '\'.
         */
        static String trim(String s) {
            String s1 = s.trim();
            // Finds where the trimmed text ends inside the original; indexOf returns the first
            // occurrence, which is the trimmed position because s1 begins with non-blank text.
            int i2 = s.indexOf(s1.substring(0)) + s1.length();
            // Keeps one blank after a single trailing backslash, e.g. "abc\  " becomes "abc\ "; a
            // doubled backslash is a literal backslash, so nothing is kept.
            if(s.length() > i2 && s1.endsWith("\\") && !s1.endsWith("\\\\") && s.charAt(i2) == ' ') s1 = s1 + " ";
            return s1;
        }

        /**
         * Tells whether a ',' comes before the next '=' in the string.
         * @param str the string to check.
         * @return true if a ',' is found before any '='.
         */
        private static boolean checkCommaComesBeforeEquals(String str) {
            int len = str.length();
            boolean returnVal = false;
            char ch;
            for (int i=0; i < len; i++) {
                ch = str.charAt(i);
                if (ch == ',') {
                    returnVal = true;
                    break;
                } else if (ch == '=') {
                    returnVal = false;
                    break;
                }
            }
            // A string with neither ',' nor '=' returns false, so the last comma before the end
            // still splits.
            return returnVal;
        }

        /**
         * Removes all quotes (") from the string.
         * @param str
         * @return string after removing the quotes.
         */
        private static String removeQuotes(String str) {
            if(str.indexOf('"') < 0) return str;
            String newStr = "";
            // split drops trailing empty pieces, which is harmless here because only the non-quote
            // pieces are joined.
            String [] arr = str.split("\"");
            for(int i = 0; i < arr.length; i++) {
                newStr += arr[i];
            }
            return newStr;
        }
    }

	// CONSTANTS

    /**
     * OID of the SubjectKeyIdentifier extension.
     */
    static final String SKI_OID = "2.5.29.14";

    /**
     * Debug mode.
     */
    static final boolean DEBUG = false;
    
	// AuditLog components
	private static final String secEventType			= "CERTIFICATES";
	private static final String SUCCESS					= "SUCCESS";
	private static final String FAILURE 				= "FAILURE";  

	// STATIC

	/**
	 * The active instance.
	 */
    static CertificateMapper Default;

    /**
     * Initialize the instance, when this class is first loaded.
     */
    static {
        // Set the character encoding used by the IAIK utilities.
        
        Util.setEncoding("ISO8859_1");
        // Runs once at class load; a database failure is only logged by initialize, so Default
        // still exists but lookups may then fail.
        init();
    }


    private CertificateMapper() {} // to prevent construction

    /**
     * Creates and initializes the active instance.
     **/
    private static void init() {
        Default = new CertificateMapper();
    	Default.initialize();
    }

    /** 
     * Initializes the certificate map database access.
     * @return true if the initialization succeeded.
     */
    public boolean initialize() {
        try {
            CertificateMapDBUtil.init();
        } catch (Exception e) {
            JournalLogger.logDebugPlus(1, 2, 9, "Failed to get connection pool for " +
                      "Certificate Map: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Shuts down the CertificateMapper. Nothing to free up.
     */
    public void shutdown() {
    }

    /**
     * A simple accessor method to get to the currently
     * active CertificateMapper instance.
     * @return the active instance of the Certificate 
     *         Mapper name.
     */
    public static CertificateMapper current() {
        return Default;
    }


    // UTIL

    /**
     * This will return the current certificate key (NOT SKI OID)
     */
    static String getCertificateKey(X509Certificate cert) throws CertificateException {
        if (cert == null) return null;
        // Keys use the issuer DN and serial number, not the SKI, so two certificates with the same
        // issuer and serial share one key.
        return getCertificateKey(cert.getIssuerDN().getName(), cert.getSerialNumber().toString());
    }

    /**
     * This will return the current certificate key (NOT SKI OID)
     */
    static String getCertificateKey(String issuer, String serialNumber) {
        if ((issuer == null) || (serialNumber == null)) return null;

        // get normalized issuer
        StringBuffer isn = new StringBuffer(WmCertParser.normalize(issuer));

        // add serial number
        isn.append('_');
        // Example: issuer "CN=CA, O=X" and serial 5 give "CN=CA,O=X_5" before URL encoding.
        isn.append(serialNumber);

        // convert to a nice format 
        // (will replace blanks with '+', etc)
        return EncodeURL.encode(isn.toString());

    }

    // the methods for actually managing the
    //  certificates starts here...
    
    
   /**
    * Adds X509 certificate via <code>CertificateMapEntry</code> with certificate usage. 
    * @param user The user
    * @param cert The X509 certificate
    * @param usage The certificate usage. Valid entries are <code>CERT_USAGE_VERIFY, CERT_USAGE_ENCRYPT,
    *                    CERT_USAGE_VERIFYENCRYPT, CERT_USAGE_MESSAGEAUTH, CERT_USAGE_SSL.</code>
    * @return True if the X509Certificate is successfully added.
    * @see CertificateMapEntry
    */
    
    public boolean addMapping(User user, X509Certificate cert, int usage)
        throws CertificateException {

        if (user == null) {
        	if (AuditLogManager.isSecurityLogEnabled())
        		AuditLogManager.securityLog(secEventType, "106", FAILURE, null); 
       		return false;
        }
        if (cert == null) {
        	if (AuditLogManager.isSecurityLogEnabled())
        		AuditLogManager.securityLog(secEventType, "107", FAILURE, null); 
        	return false;
        }

        String name = null;
        try {
            name = getCertificateKey(cert);
        } catch (CertificateException ce) {
            JournalLogger.logDebugPlus(2, 3, 9, ce.getMessage());
            throw ce;
        }
        // A null key is reported as false with no audit entry, unlike the null user and null
        // certificate cases above.
        if (name == null) return false;

        try {
            // check: is there a mapping for the same issuer? (>exception)
        	CertificateMapEntry entry = CertificateMapDBUtil.getMappingByISN(name, usage, true);
            if (entry != null) {
                // This exception is itself caught below and rethrown unchanged by
                // newCertificateException, after being logged as failure 109.
                throw newCertificateException("com.wm.resources.B2BCoreMsgBundle",
                    9, 14,
                    new Object[]{entry.getUser().getSourceName()},
                    new Exception().getStackTrace());
            }
            
            // check: is there another user of the certificate? (>exception)
            checkCertAlreadyMapped(name, user.getName(), usage, (String) null, 0);
        
            // store the new mapping
            CertificateMapEntry newEntry = new CertificateMapEntry(user, cert, usage);
            CertificateMapDBUtil.insertMapping(name, newEntry);
			if (AuditLogManager.isSecurityLogEnabled())
				AuditLogManager.securityLog(secEventType, "108", SUCCESS,
                   new Object[]{ user.getName(), name});
            return true;
        } catch (Exception e) {
            JournalLogger.logDebugPlus(2, 4, 9, e.getMessage());
   			if (AuditLogManager.isSecurityLogEnabled())
   				AuditLogManager.securityLog(secEventType, "109", FAILURE, new Object[]{e.getMessage()}); 
            throw newCertificateException(e);
        }
    }

    /**
     * Update the X509 certificate with new usage or User or certificate.
     * @param newEntry <code>CertificateMapEntry</code> with new entry values
     * @param oldUsage old certificate usage. 
     * @throws CertificateException if there is any error during the update operation.
     * @see #addMapping
     * @see CertificateMapEntry
     */

    public void updateMapping(CertificateMapEntry newEntry, int oldUsage)  
        throws CertificateException {
        if (newEntry == null) return;

        String name = null;
        try {   
        	 name = getCertificateKey(newEntry.getCertificate());
            if (name == null) return;
            
            // check: is there a mapping for the same issuer?  
            CertificateMapEntry oldEntry = CertificateMapDBUtil.getMappingByISN(name, oldUsage, true);
            if (oldEntry.getUser() == null) {
            	// no user on the old entry -> replace the old entry
            	CertificateMapDBUtil.deleteMapping(name, oldUsage);
            	CertificateMapDBUtil.insertMapping(name, newEntry);
            }
            else {
            	checkCertAlreadyMapped(name, newEntry.getUser().getName(), 
            			newEntry.getUsage(), oldEntry.getUser().getName(), oldUsage);
            	CertificateMapDBUtil.updateMapping(name, newEntry, oldUsage);
            }
			// Unlike the other operations, this audit call is made without checking
			// isSecurityLogEnabled.
			AuditLogManager.securityLog(secEventType, "90", SUCCESS, 
            		new Object[]{ name, newEntry.getUser().getName(),
            		CertificateMapEntry.getUsageString(newEntry.getUsage())}); 
        }
        catch (SQLException sqle) {
            JournalLogger.logDebugPlus(2, 4, 9, sqle.getMessage());
            throw newCertificateException(sqle);
        }
        catch (Exception e) {
            JournalLogger.logDebugPlus(2, 3, 9, e.getMessage());
            throw newCertificateException(e);
        }       
    }
    
    /**
     * gets the CertificateMapEntry
     * @param issuer the IssuerDN.
     * @param serialNum the serial number of the certificate.
     * @return CertificateMapEntry which contains certificate usage.
     * @throws CertificateException
     * @see CertificateMapEntry
     */
    
    public CertificateMapEntry getMapEntry(String issuer, String serialNum, int usage)
    throws CertificateException {

        try {
        	return CertificateMapDBUtil.getMappingByISN(getCertificateKey(issuer, serialNum), usage, true);      	
        }
        catch (Exception e) {
            throw newCertificateException(e);
        }
    }   

    /**
     * Looks for a particular X509Certificate in the certificate map.
     * @return the User with which the cert is mapped, or null if there was
     *     no such certificate mapping.
     * @see com.wm.app.b2b.server.User
     */
    public User getMapping(X509Certificate cert, int usage) {
        if (cert == null) return null;

        // look up the certificate's IssuerDN + SerialNo.
        String name = null;
        try {
            name = getCertificateKey(cert);
        } catch (CertificateException ce) {
            JournalLogger.logDebugPlus(2, 3, 9, ce.getMessage());
            return null;
        }
        if (name == null) return null;

        CertificateMapEntry entry = null;
        try {   
            // Passes false where the other lookups pass true; the result is used only after the
            // certificate comparison below.
            entry = CertificateMapDBUtil.getMappingByISN(name, usage, false);
            if (entry == null) return null;
            
            // check: is it the same certificate?
            if (!cert.equals(entry.getCertificate())) return null;
            return entry.getUser();
        }
        catch (SQLException sqle) {
            JournalLogger.logDebugPlus(2, 4, 9, sqle.getMessage());
            return null;
        }
        catch (GeneralSecurityException gse) {
            JournalLogger.logDebugPlus(2, 13, 9, gse.getMessage());
            return null;
        }
    }

    /**
     * Looks for a particular X509Certificate in the certificate map.
     * @return the User with which the cert is mapped, or null if there was
     *     no such certificate mapping.
     * @see com.wm.app.b2b.server.User
     */
    public User getMapping(X509Certificate cert) {
        // first look for verification...
        User user = getMapping(cert, CertificateMapEntry.CERT_USAGE_VERIFY);
        // ... then SSL ...
        if (user == null) user = getMapping(cert, CertificateMapEntry.CERT_USAGE_SSL);
        // ... then for message authentication.
        if (user == null) user = getMapping(cert, CertificateMapEntry.CERT_USAGE_MESSAGEAUTH);
       	return user;
    }
    
    /**
     * Removes a particular X509Certificate from the certificate map with the given 
     * usage.
	 * @param cert
	 * @param usage: see  CertificateMapEntry
	 */
	public void removeMapping(X509Certificate cert, int usage) {
        if (cert == null) return;

		// look up the certificate's IssuerDN + SerialNo.
		String name = null;
		try {
		name = getCertificateKey(cert);
		} catch (CertificateException ce) {
    		if (AuditLogManager.isSecurityLogEnabled()) {
    			// name is still null here, so the audit entry records a null key.
    			AuditLogManager.securityLog(secEventType, "81", FAILURE,
    				   new Object[]{name, ce.getMessage()});
    		}
           JournalLogger.logDebugPlus(2, 3, 9, ce.getMessage());
		   name = null;
		}
		if (name == null) return;

		try {                 
			CertificateMapDBUtil.deleteMapping(name, usage);
			// Log.
	    	if (AuditLogManager.isSecurityLogEnabled()) {
	    		AuditLogManager.securityLog(secEventType, "86", SUCCESS, new Object[]{cert.getIssuerDN().getName()});
	    	}
	    } catch (SQLException sqle) {
			JournalLogger.logDebugPlus(2, 4, 9, sqle.getMessage());
			return;
		}
	}
    
    /**
     * Returns an array of all of the certificate mappings.
     * @return the array of certificate mapping entries (<code>CertificateMapEntry</code>).

     * @see CertificateMapEntry
     */
    public CertificateMapEntry[] listMappings() throws CertificateException {
        try {
            return CertificateMapDBUtil.getAllMappings();
        } catch (Exception e) {
        	if (e instanceof SQLException)
        		JournalLogger.logDebugPlus(2, 4, 9, e.getMessage());
        	else if(e instanceof IOException)
        		JournalLogger.logDebugPlus(2, 13, 9, e.getMessage());
        	else
        		JournalLogger.logDebugPlus(2, 3, 9, e.getMessage());
            throw newCertificateException(e);
        }
    }

    /**
     * Returns the certtificate mapped to with User (if one exists).
     * @param user with which this cert is mapped
     * @param usage: specifies the certificate usage
     * @return the cert which is mapped to the given user, or null if 
     *     no cert is mapped to the given User.
     *     
     * @see #removeMapping(X509Certificate, int)
     */
    public X509Certificate getMapping(User user, int usage)
    	throws CertificateException {
        if (user == null) return null;
        
        CertificateMapEntry entry = null;
        try {
        	entry = CertificateMapDBUtil.getMappingByUser(user, usage);
        	if (entry == null)
        		return null;
        	else
        		return entry.getCertificate();
        }
        catch (Exception e) {
			throw newCertificateException(e);
        }
    }
    
    /**
     * Returns the certtificate mapped to with User (if one exists).
     * @param user with which this cert is mapped
     * @return the cert which is mapped to the given user, or null if 
     *     no cert is mapped to the given User.
     * @see #getMapping(User, int)
     */
    public X509Certificate getMapping(User user) throws CertificateException {
        // The default usage for a user lookup is SSL, not verification.
        return getMapping(user, CertificateMapEntry.CERT_USAGE_SSL);
    } 
    
    /**
     * Returns an X509Certificate for the specified IssuerDN and
     * SerialNumber.
     */
    public X509Certificate getX509CertByIssuer(String IssuerDN, BigInteger SerialNumber) throws CertificateException {
       	X509Certificate cert = null;
        try {
        	// A null SerialNumber throws NullPointerException, which comes back wrapped as a
        	// CertificateException.
        	cert = CertificateMapDBUtil.getCertificateByISN(getCertificateKey(IssuerDN, SerialNumber.toString()));
        	return cert;
        }
        catch (Exception e) {
            throw newCertificateException(e);
        }
    }
    
    public X509Certificate getX509CertBySKI(byte[] ski) throws CertificateException {
    	if (ski == null)
    		return null;

    	X509Certificate result = null;
        try {
        	result = CertificateMapDBUtil.getCertificateBySKI(ski);
        }
        catch (Exception e) {
            throw newCertificateException(e);
        }
        return result;
    }
    
    /**
     * get X509 certificate by its thumbprint.
     * @param thumb - thumbprint of the certificate.
     * @return X509Certificate if a match with the given thumbprint is found; null otherwise.
     * @throws CertificateException
     */
    public X509Certificate getX509CertByThumbprint(byte[] thumb) throws CertificateException {
    	if (thumb == null)
    		return null;

    	X509Certificate result = null;
        try {
        	result = CertificateMapDBUtil.getCertificateByThumbprint(thumb);
        }
        catch (Exception e) {
            throw newCertificateException(e);
        }
        return result;
    }
    
    /**
     * Extract the Subject Key Identifier from this certificate.
     * For a v3 certificate with the SKI extension, the extension value
     * is used. Otherwise, for an RSA key, the SKI is computed as the
     * SHA-1 hash of the encoded key; for other keys null is returned.
     */
    protected byte[] getSKIBytesFromCert(X509Certificate cert) {
    	byte[] derEncodedValue = cert.getExtensionValue(SKI_OID);
    	if(cert.getVersion() >= 3 && derEncodedValue != null) {
    	    // Drops the first four bytes of the DER extension value, assumed to be the extension
    	    // OCTET STRING header plus the inner key-id tag and length; a longer header, such as a
    	    // long-form length, would be cut wrongly.
    	    byte[] skiBytes = new byte[derEncodedValue.length - 4];
    	    System.arraycopy(derEncodedValue, 4, skiBytes, 0, skiBytes.length);
    	    return skiBytes;
    	} 
    	
    	PublicKey key = cert.getPublicKey();

    	if(!(key instanceof RSAPublicKey)) return null;

    	// Okay, we've got to recreate the SKI now because
    	// we know it's a RSAPublicKey
    	byte[] encoded = key.getEncoded();
    	// Skip the first 22 bytes of the encoded key
    	// and hash the rest.
    	byte[] value = new byte[encoded.length - 22];
    	System.arraycopy(encoded, 22, value, 0, value.length);	                                
    	try {
    		MessageDigest sha = MessageDigest.getInstance("SHA-1");
    		sha.reset();
    		sha.update(value);
    		return sha.digest();
    	} catch (NoSuchAlgorithmException ex) {
    		Server.logError(ex);
    	}
    	return null;
    }
    
    /**
     * Extract the thumbprint from the certificate.
     * @param cert - X509Certificate instance whose thumbprint must be constructed.
     * @return the generated thumbprint for the given X509Certificate.
     * @throws NoSuchAlgorithmException
     * @throws CertificateEncodingException
     */
    protected byte[] getThumbprintFromCert(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
        if(cert == null) return null;

        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(cert.getEncoded());
        return sha.digest();
    }
    
    private static void checkCertAlreadyMapped(String isn, String newUser, int newUsage, 
    		String oldUser, int oldUsage) 
    		throws SQLException, CertificateException {
    	String otherUser = null;
        // With no old user this is an add: any other user holding the certificate is a conflict.
        // Otherwise the old user and usage are passed so the entry being replaced does not count
        // as a conflict.
        if (oldUser == null)
        	otherUser = CertificateMapDBUtil.getOtherUserOfCert(isn, newUser);
        else
        	otherUser = CertificateMapDBUtil.getOtherUserOfCert(isn, newUser, oldUser, oldUsage);
        
        if (otherUser != null) 
        	throw newCertificateException("com.wm.resources.B2BCoreMsgBundle",
                9, 15,
                    new Object[]{otherUser}, new Exception().getStackTrace());
    }
    
	private static CertificateException newCertificateException(Throwable t) {
		if ( t instanceof CertificateException)
			return (CertificateException) t;
		// Only the cause of t is kept, not t itself, though t's stack trace is copied over.
		CertificateException ce = new CertificateException(t.getLocalizedMessage(),t.getCause());
		ce.setStackTrace(t.getStackTrace());
		return ce;
	}
	
	private static CertificateException newCertificateException(String bundleNm, int facility, int code,
			Object[] params, StackTraceElement[] trace ) {
		// Needs a current session; with no session this throws NullPointerException instead of the
		// intended CertificateException.
		Session session = InvokeState.getCurrentSession();
		Locale locale = session.getLocale();
		ResourceBundle bundle = ResourceBundle.getBundle(bundleNm, locale);
		String msg = JournalLogger.getString(bundle, facility, code, params);
		CertificateException ce = new CertificateException(msg);
		ce.setStackTrace(trace);
		return ce;
	}

    private static void debug(String message) {
        System.out.println("CertificateMapper> " + message);
    }

}
