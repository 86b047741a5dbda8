/*
 * Stores and looks up mappings between X.509 certificates and server users in the
 * IS_CERTIFICATE_MAP table, reached through a connection pool held in a static field. init must
 * run first to fetch that pool. Every other method except the public getAllMappings overload
 * borrows a connection, runs one statement and hands the connection back in a finally block.
 * Lookups by issuer serial number, subject key identifier, thumbprint or user go through two
 * private helpers: one decodes the first row's CERT_BYTES into a certificate, the other walks rows
 * sorted by usage and expiration and builds a CertificateMapEntry from the first row whose usage
 * fits. Inserts, updates and deletes force auto-commit and key rows by issuer serial number plus
 * usage.
 */
package com.wm.app.b2b.server.certificate;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.resources.B2BServMsgBundle;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataBinCoder;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * Database access for the certificate map. Has methods to retrieve
 * certificates and mappings by Certificate Issuer Serial Number, Certificate
 * SKI (Subject Key Identifier), Certificate Thumbprint, and by user. Other
 * methods insert, update and delete mappings.
 */
public class CertificateMapDBUtil {

    // Fields
    private static IJDBCConnPool _connPool;
    /**
     * Message bundle that init uses to build the error text when the pool lookup returns nothing.
     */
    private static final ResourceBundle _bundle = new B2BServMsgBundle();

    // Private constructor prevents instantiation
    private CertificateMapDBUtil() {}

    // Initialize the class
    static void init() throws Exception {
        // Get an ISInternal connection pool
        try {
            // Every data method calls _connPool.getConnection without a null check, so this
            // assignment must succeed before any of them runs, or they fail with a
            // NullPointerException.
            _connPool = JDBCConnectionManager.getConnPool("ISInternal");
        } catch (Exception e) {
            // A failed pool lookup is written to the audit error log and rethrown unchanged, so
            // the caller of init still sees the original exception.
            AuditLogManager.errorLog(e);
            throw e;
        }

        // No connection pool available
        if (_connPool == null) {
            // A null pool with no exception is turned into an IllegalStateException whose text
            // comes from the message bundle; it is logged and thrown, and _connPool stays null.
            String msg = JournalLogger.getString(_bundle, 9, 16, null);
            Exception e = new IllegalStateException(msg);
            AuditLogManager.errorLog(e);
            throw e;
        }
    }

    // Returns certificate mapped to given issuer serial number
    static X509Certificate getCertificateByISN(String issuerSerialNumber)
        throws SQLException, GeneralSecurityException {

        // Only CERT_BYTES is read, and no ORDER BY is given, so when several rows share this
        // serial number the row decoded is whichever one the database returns first.
        String sql = "SELECT CERT_BYTES FROM IS_CERTIFICATE_MAP" +
            " WHERE ISSUER_SERIAL_NUM=?";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // getCertificate runs the query and closes its own ResultSet; this method owns the
            // statement and the connection, closing the statement before returning the connection
            // to the pool.
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, issuerSerialNumber);
            return getCertificate(conn, stmt);
        } finally {
            try {
                if (stmt != null) stmt.close();
                // Close failures are swallowed so they cannot replace a result or an exception
                // already leaving the try block.
                if (conn != null) _connPool.releaseConnection(conn);
            } catch (SQLException e) {}
        }
    }

    // Returns certificate with given SKI
    static X509Certificate getCertificateBySKI(byte[] ski)
        throws SQLException, GeneralSecurityException {

        // Matched on the raw SKI bytes bound with setBytes, so the caller must pass the same byte
        // form that insertMapping stored from getSKIBytesFromCert.
        String sql = "SELECT CERT_BYTES FROM IS_CERTIFICATE_MAP" +
            " WHERE CERT_SKI=?";
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setBytes(1, ski);
            return getCertificate(conn, stmt);
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) _connPool.releaseConnection(conn);
            } catch (SQLException e) {}
        }
    }

    // Returns certificate with given thumbprint
    static X509Certificate getCertificateByThumbprint(byte[] thumbprint)
        throws SQLException, GeneralSecurityException {

        // The stored thumbprint comes from getThumbprintFromCert in insertMapping, so the caller's
        // bytes must be computed the same way to match.
        String sql = "SELECT CERT_BYTES FROM IS_CERTIFICATE_MAP" +
            " WHERE CERT_THUMBPRINT=?";
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setBytes(1, thumbprint);
            return getCertificate(conn, stmt);
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) _connPool.releaseConnection(conn);
            } catch (SQLException e) {}
        }
    }

    // Core code for retrieving certificates
    private static X509Certificate getCertificate(Connection conn,
        PreparedStatement stmt)
        throws SQLException, GeneralSecurityException {

        // Stays null when the query returns no rows, which is how all three getCertificateBy
        // methods report that nothing was found.
        X509Certificate cert = null;
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();

            // If found, decode the X509Certificate
            if (rs.next()) {
                // Only the first row is decoded; any further rows are ignored.
                InputStream is = rs.getBinaryStream(1);
                try {
                    // The factory is requested from the provider named in the call; if that
                    // provider is not registered, getInstance throws NoSuchProviderException,
                    // which is logged and rethrown just like a parse failure.
                    CertificateFactory certFac = CertificateFactory.
                        getInstance("X.509", "IAIK");
                    cert = (X509Certificate) certFac.
                        generateCertificate(is);
                }
                catch (NoSuchProviderException nspe) {
                    AuditLogManager.errorLog(nspe);
                    throw nspe;
                } catch (CertificateException ce) {
                    AuditLogManager.errorLog(ce);
                    throw ce;
                }
            }
            return cert;
        } finally {
            // Only the ResultSet is closed here; the statement and connection belong to the
            // calling method.
            try { if (rs != null) rs.close(); } catch (SQLException e) {}
        }
    }

    // Returns certificate mapping for given issuer serial number
    static CertificateMapEntry getMappingByISN(String issuerSerialNumber,
        int usage, boolean exactMatch)
        throws SQLException, GeneralSecurityException {

        // Order by usage, then by latest expiration first
        StringBuffer sql = new StringBuffer();
        // Rows come back with the lowest CERT_USAGE first and, within one usage, the latest
        // CERT_EXPIRATION first, so the first row getMapping accepts is the lowest acceptable
        // usage with the newest certificate. CERT_EXPIRATION is selected for this ordering;
        // getMapping never reads column 4.
        sql.append("SELECT CERT_USAGE, CERT_USER, CERT_BYTES,");
        sql.append(" CERT_EXPIRATION FROM IS_CERTIFICATE_MAP ");
        sql.append("  WHERE ISSUER_SERIAL_NUM=?");
        sql.append(" ORDER BY CERT_USAGE ASC, CERT_EXPIRATION DESC");

        // Get connection and create statement
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, issuerSerialNumber);
            // exactMatch comes from the caller only here; the user, SKI and thumbprint lookups
            // always pass false and get the wider usage matching.
            return getMapping(conn, stmt, usage, exactMatch);
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) _connPool.releaseConnection(conn);
            } catch (SQLException e) {}
        }
    }

    // Returns certificate mapping for given user
    static CertificateMapEntry getMappingByUser(User user, int usage)
        throws SQLException, GeneralSecurityException {

        // Order by usage, then by latest expiration first
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT CERT_USAGE, CERT_USER, CERT_BYTES,");
        sql.append(" CERT_EXPIRATION FROM IS_CERTIFICATE_MAP ");
        // Compared with user.getName(), the same value insertMapping and updateMapping store in
        // CERT_USER.
        sql.append("  WHERE CERT_USER=?");
        sql.append(" ORDER BY CERT_USAGE ASC, CERT_EXPIRATION DESC");

        // Get connection and create statement
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql.toString());
            // A null user fails here with a NullPointerException before the query runs; the
            // finally block still closes the statement and releases the connection.
            stmt.setString(1, user.getName());
            return getMapping(conn, stmt, usage, false);
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) _connPool.releaseConnection(conn);
            } catch (SQLException e) {}
        }
    }

    // Returns a mapping for certificate with given SKI
    // Param 'ski' should be the byte representation of the SKI
    static CertificateMapEntry getMappingBySKI(byte[] ski, int usage)
        throws SQLException, GeneralSecurityException {

        // Order by usage, then by latest expiration first
        StringBuffer sql = new StringBuffer();
        // Same ordering as getMappingByISN, so the first usage-matching row for this SKI has the
        // lowest acceptable usage and the latest expiration.
        sql.append("SELECT CERT_USAGE, CERT_USER, CERT_BYTES,");
        sql.append(" CERT_EXPIRATION FROM IS_CERTIFICATE_MAP ");
        sql.append("  WHERE CERT_SKI=?");
        sql.append(" ORDER BY CERT_USAGE ASC, CERT_EXPIRATION DESC");

        // Create a prepared statement
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql.toString());
            stmt.setBytes(1, ski);
            return getMapping(conn, stmt, usage, false);
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) _connPool.releaseConnection(conn);
            } catch (SQLException e) {}
        }
    }

    // Returns mapping for given thumbprint & best matching mapping for usage
    // Param 'thumbprint' should be the byte representation of the thumbprint
    static CertificateMapEntry getMappingByThumbprint(byte[] thumbprint,
        int usage)
        throws SQLException, GeneralSecurityException {

        // Order by usage, then by latest expiration first
        StringBuffer sql = new StringBuffer();
        // Same query shape as the other mapping lookups, filtered on the thumbprint bytes instead.
        sql.append("SELECT CERT_USAGE, CERT_USER, CERT_BYTES,");
        sql.append(" CERT_EXPIRATION FROM IS_CERTIFICATE_MAP ");
        sql.append("  WHERE CERT_THUMBPRINT=?");
        sql.append(" ORDER BY CERT_USAGE ASC, CERT_EXPIRATION DESC");

        // Create a prepared statement
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql.toString());
            stmt.setBytes(1, thumbprint);
            return getMapping(conn, stmt, usage, false);
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) _connPool.releaseConnection(conn);
            } catch (SQLException e) {}
        }
    }

    // Core code for retrieving a CertificateMapEntry object
    private static CertificateMapEntry getMapping(Connection conn,
        PreparedStatement stmt, int usage,
        boolean exactMatch)
        throws SQLException, GeneralSecurityException {
        
        ResultSet rs = null;

        // Mapping entry to return
        CertificateMapEntry cme = null;
        try {
            // The loop relies on the caller's ORDER BY and stops at the first acceptable row, so
            // it never compares expirations itself.
            rs = stmt.executeQuery();
            while (rs.next()) {
                boolean usageMatch = false;
                int rsUsage = rs.getInt(1);  // Column one is CERT_USAGE
                // With exactMatch only a row whose CERT_USAGE equals the requested usage is taken.
                // Otherwise each requested code accepts a fixed set: 10 takes 10, 30 or
                // Integer.MAX_VALUE; 20 takes 20, 30 or MAX_VALUE; 30 takes 30 or MAX_VALUE; 40
                // takes 40 or MAX_VALUE; MAX_VALUE takes only MAX_VALUE. Any other requested value
                // matches no row.
                if (exactMatch) {
                    // Look for an exact matching usage
                    usageMatch = (usage == rsUsage);
                } else {
                    // Match privileged usages
                    if (usage == 10 &&
                        (rsUsage == 10 ||
                         rsUsage == 30 ||
                         rsUsage == Integer.MAX_VALUE)) {
                        // Example: asking for 10 against rows with usages 20, 30 and MAX_VALUE, in
                        // that sorted order, skips 20, accepts 30 and never reaches MAX_VALUE,
                        // because the ascending sort puts the narrower usage first.
                        usageMatch = true;
                    }
                    else if (usage == 20 &&
                        (rsUsage == 20 ||
                         rsUsage == 30 ||
                         rsUsage == Integer.MAX_VALUE)) {
                    usageMatch = true;
                    }
                    else if (usage == 30 &&
                        (rsUsage == 30 ||
                        rsUsage == Integer.MAX_VALUE)) {
                    usageMatch = true;
                    }
                    else if (usage == 40 &&
                        (rsUsage == 40 ||
                        rsUsage == Integer.MAX_VALUE)) {
                    usageMatch = true;
                    }
                    else if (usage == Integer.MAX_VALUE &&
                        rsUsage == Integer.MAX_VALUE) {
                    usageMatch = true;
                    }
                }
                // Rows that fail the test are skipped; if every row fails, cme stays null and null
                // is returned.
                if (!usageMatch) {
                    continue;
                }  // Skip rows without a usage match
                else {
                    // Else we found our mapping, let's stuff the map entry
                    cme = new CertificateMapEntry();

                    // Create a user object for this user
                    User user = UserManager.getUser(rs.getString(2)); // 2 is CERT_USER
                    // The stored name is resolved through UserManager.getUser and the result is
                    // set on the entry without a check.
                    cme.setUser(user);

                    // Set the usage
                    cme.setUsage(rsUsage);

                    // Add the cert
                    InputStream is = rs.getBinaryStream(3);  // 3 is CERT_BYTES
                    // Decoded with the same provider as getCertificate; a decode or provider
                    // failure is logged and rethrown, and the partly filled entry is dropped.
                    try {
                        CertificateFactory certFac = CertificateFactory.
                            getInstance("X.509", "IAIK");
                        X509Certificate cert = (X509Certificate) certFac.
                            generateCertificate(is);
                        cme.setCertificate(cert);
                    } catch (NoSuchProviderException nspe) {
                        AuditLogManager.errorLog(nspe);
                        throw nspe;
                    }
                    catch (CertificateException ce) {
                        AuditLogManager.errorLog(ce);
                        throw ce;
                    }

                    // Exit while loop at first successful mapping
                    break;
                }
            } // End while(rs.next())

            // Null when no row matched; otherwise the entry carries the row's own CERT_USAGE,
            // which may be wider than the usage asked for.
            return cme;

        } catch (SQLException sqle) {
            // Query and column-read failures are logged to the audit log before being rethrown to
            // the caller.
            AuditLogManager.errorLog(sqle);
            throw sqle;
        } finally {
            try { if (rs != null) stmt.close(); } catch (SQLException e) {}
        }
    }

    // Returns other user with mapped to given certificate issuer serial number
    static String getOtherUserOfCert(String issuerSerialNumber, String newUser,
        String oldUser, int oldUsage)
        throws SQLException {

        // Build a SQL statement
        StringBuffer sql = new StringBuffer();
        // Looks for a user other than newUser who is mapped to this serial number, ignoring the
        // single row (oldUser, oldUsage) that is being changed. Under SQL rules, rows with a null
        // CERT_USER never satisfy CERT_USER<>? and are not returned.
        sql.append("SELECT CERT_USER, CERT_USAGE FROM IS_CERTIFICATE_MAP ");
        sql.append("  WHERE (ISSUER_SERIAL_NUM=? AND CERT_USER<>?)");

        // Create a prepared statement
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql.toString());
            
            // Set the statement parameters
            stmt.setString(1, issuerSerialNumber);
            stmt.setString(2, newUser);
            rs = stmt.executeQuery();

            // Return the other mapped user
            while (rs.next()) {
                String user = rs.getString(1); // Col 1 is CERT_USER
                int usage = rs.getInt(2);
                // Example: with oldUser U1, oldUsage 10 and newUser U2, rows (U1,10) and (U1,20)
                // give a skip for the first, the row being edited, and U1 for the second, so the
                // same user under another usage still counts as another user.
                if (user.equals(oldUser) && usage == oldUsage) {
                continue;
                } else {
                    return user;
                }
            } // End while(rs.next())
            // Null means no user besides newUser holds a mapping for this serial number, apart
            // from the row being edited.
            return null;
        } catch (SQLException sqle) {
            AuditLogManager.errorLog(sqle);
            throw sqle;
        } finally {
            try {
                if (rs != null) stmt.close();
                if (stmt != null) stmt.close();
                if (conn != null) _connPool.releaseConnection(conn);
            } catch (SQLException e) {}
        }
    }

    // Returns other user with mapped to given certificate issuer serial number
    static String getOtherUserOfCert(String issuerSerialNumber, String newUser)
        throws SQLException {

        // Build a SQL statement
        StringBuffer sql = new StringBuffer();
        // With no old-row exclusion, any row for this serial number owned by someone other than
        // newUser is reported; with no ORDER BY, which user comes back when there are several
        // depends on the database.
        sql.append("SELECT CERT_USER FROM IS_CERTIFICATE_MAP ");
        sql.append("  WHERE ISSUER_SERIAL_NUM=? AND CERT_USER<>?");

        // Create a prepared statement
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql.toString());

            // Set the statement parameters
            stmt.setString(1, issuerSerialNumber);
            stmt.setString(2, newUser);
            rs = stmt.executeQuery();

            // Return the other mapped user
            if (rs.next()) {
                // Only the first row's user is returned; null means every mapping for the serial
                // number belongs to newUser, or there is none.
                return rs.getString(1); // Col 1 is CERT_USER
            } else {
                return null;
            }
        } catch (SQLException sqle) {
            AuditLogManager.errorLog(sqle);
            throw sqle;
        } finally {
            try {
                if (rs != null) stmt.close();
                if (stmt != null) stmt.close();
                if (conn != null) _connPool.releaseConnection(conn);
            } catch (SQLException e) {}
        }
    }

    // Returns whether user has usage mapped
    static boolean userUsageMapped(String user, int usage)
        throws SQLException {

        // COUNT(*) with no GROUP BY yields one row, so the result is true when at least one
        // mapping has this exact user and usage; unlike getMapping, no wider usage counts. The
        // else branch only covers a driver that returns no row.
        String sql = "SELECT COUNT(*) FROM IS_CERTIFICATE_MAP" +
            " WHERE CERT_USER=? AND CERT_USAGE=?";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, user);
            stmt.setInt(2, usage);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return (rs.getInt(1) > 0);
            } else {
                return false;
            }
        } catch (SQLException sqle) {
            AuditLogManager.errorLog(sqle);
            throw sqle;
        } finally {
            try {
                if (rs != null) stmt.close();
                if (stmt != null) stmt.close();
                if (conn != null) _connPool.releaseConnection(conn);
            } catch (SQLException e) {}
        }
    }

    // Returns all the certificate mappings
    static CertificateMapEntry[] getAllMappings()
        throws SQLException, GeneralSecurityException {

        // Borrows a pooled connection and releases it afterwards; the public overload below leaves
        // connection handling to its caller.
        Connection conn = null;
        try {
            conn = _connPool.getConnection();
            return getAllMappings(conn);
        } finally {
            try { if (conn != null) _connPool.releaseConnection(conn); }
            catch (SQLException e) {}
        }
    }

    // Returns all the certificate mappings, or null if there are none
    public static CertificateMapEntry[] getAllMappings(Connection conn)
        throws SQLException, GeneralSecurityException {
        
        // No WHERE or ORDER BY: every row is read in database order, and CERT_EXPIRATION is not
        // loaded into the entries.
        String sql = "SELECT CERT_USAGE, CERT_USER, CERT_BYTES" +
            " FROM IS_CERTIFICATE_MAP";
        Statement stmt = null;
        ResultSet rs = null;

        // Create a list for the results & create a statement
        ArrayList<CertificateMapEntry> list = new ArrayList<>();
        try {
            // A plain Statement is enough because there are no parameters; the connection belongs
            // to the caller and is never released or closed here.
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            
            IDataBinCoder binCoder = new IDataBinCoder();

            // Loop through results adding to the list
            while (rs.next()) {
                // Create a map entry to be added to list
                CertificateMapEntry cme = new CertificateMapEntry();

                // Set the CERT_USAGE
                int usage = rs.getInt(1); // Col 1 is CERT_USAGE
                cme.setUsage(usage);

                // Create a user object for this user
                String user = rs.getString(2); // Column 2 is CERT_USER
                // Each row's user name is resolved through UserManager.getUser, the same way as in
                // getMapping.
                cme.setUser(UserManager.getUser(user));

                // Add the cert
                InputStream is = rs.getBinaryStream(3);  // 3 is CERT_BYTES
                // One undecodable row aborts the whole listing: the exception is logged and
                // rethrown, and no partial array is returned.
                try {
                    CertificateFactory certFac = CertificateFactory.
                        getInstance("X.509", "IAIK");
                    X509Certificate cert = (X509Certificate) certFac.
                        generateCertificate(is);
                    cme.setCertificate(cert);
                } catch (NoSuchProviderException nspe) {
                    AuditLogManager.errorLog(nspe);
                    throw nspe;
                }
                catch (CertificateException ce) {
                    AuditLogManager.errorLog(ce);
                    throw ce;
                }

                // Add the map entry to the list
                list.add(cme);
            } // End while(rs.next())

            // Return results
            if (list.size() == 0) {
                // An empty table yields null rather than an empty array, so callers must test for
                // null before iterating.
                return null;
            } else {
                // The array keeps the order in which the database returned the rows.
                return list.toArray(new CertificateMapEntry[list.size()]);
            }
        } catch (SQLException sqle) {
            AuditLogManager.errorLog(sqle);
            throw sqle;
        } finally {
            try {
                if (rs != null) stmt.close();
                if (stmt != null) stmt.close();
            } catch (SQLException e) {}
        }
    }

    // Inserts a certificate mapping
    static void insertMapping(String issuerSerialNumber,
        CertificateMapEntry entry)
        throws SQLException, GeneralSecurityException {

        // Build the SQL statement
        StringBuffer sql = new StringBuffer();
        // Each insert writes the derived lookup columns next to the certificate bytes, so the
        // serial number, SKI and thumbprint lookups can all find the row later.
        sql.append("INSERT INTO IS_CERTIFICATE_MAP ");
        sql.append(" (ISSUER_SERIAL_NUM, CERT_USAGE, CERT_USER, CERT_SKI, ");
        sql.append("  CERT_THUMBPRINT, CERT_BYTES, CERT_EXPIRATION, CTRL_INSERT_DT) ");
        sql.append("  VALUES(?,?,?,?,?,?,?,?)");

        Connection conn = null;
        PreparedStatement stmt = null;
        // The entry must carry both a certificate and a user: the certificate is dereferenced
        // before the try block and the user while binding, so a null throws NullPointerException.
        X509Certificate cert = entry.getCertificate();
        // CertificateMapper.current() supplies the helpers that derive the SKI and thumbprint
        // bytes; the SKI and thumbprint lookups match against exactly these bytes.
        CertificateMapper mapper = CertificateMapper.current();
        // CERT_EXPIRATION holds the certificate's notAfter instant; the mapping lookups sort on it
        // so that, within one usage, the latest-expiring certificate wins.
        Timestamp expiration = new Timestamp(cert.getNotAfter().getTime());
        try {
            // Get the connection, always autocommit
            conn = _connPool.getConnection();
            // Auto-commit is switched on so the INSERT is committed as it runs; the method never
            // calls commit, so a pooled connection left in manual-commit mode would otherwise hold
            // the row uncommitted.
            if (!conn.getAutoCommit()) conn.setAutoCommit(true);

            // Create the prepared statement
            stmt = conn.prepareStatement(sql.toString());

            // Set the statement parameters
            stmt.setString(1, issuerSerialNumber);       // ISSUER_SERIAL_NUM
            stmt.setInt(2, entry.getUsage());            // CERT_USAGE
            stmt.setString(3, entry.getUser().getName()); // CERT_USER
            stmt.setBytes(4, mapper.getSKIBytesFromCert(cert)); // CERT_SKI
            stmt.setBytes(5, mapper.getThumbprintFromCert(cert)); // CERT_THUMBPRINT
            stmt.setBytes(6, cert.getEncoded());         //CERT_BYTES
            stmt.setTimestamp(7, expiration);            // EXPIRATION
            // CTRL_INSERT_DT records the local clock at insert time; updateMapping writes
            // CTRL_UPDATE_DT instead and leaves this column alone.
            stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis())); // CTRL_INSERT_DT

            // Execute the INSERT
            stmt.executeUpdate();

        } catch (SQLException sqle) {
            // Database failures and encoding failures, such as the CertificateEncodingException
            // that getEncoded can throw, are both logged and rethrown unchanged.
            AuditLogManager.errorLog(sqle);
            throw sqle;
        } catch (GeneralSecurityException gse) {
            AuditLogManager.errorLog(gse);
            throw gse;
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) _connPool.releaseConnection(conn);
            } catch (SQLException e) {}
        }
    }

    // Update a certificate mapping
    static void updateMapping(String issuerSerialNumber,
        CertificateMapEntry entry, int oldUsage)
        throws SQLException, GeneralSecurityException {

        // Build the SQL statement
        StringBuffer sql = new StringBuffer();
        // The row is located by serial number and old usage, while the SET clause may give it a
        // new usage, user and certificate, so a mapping can change usage without a delete and
        // insert.
        sql.append("UPDATE IS_CERTIFICATE_MAP ");
        sql.append("  SET CERT_USER=?, CERT_USAGE=?, CERT_SKI=?, CERT_THUMBPRINT=?, ");
        sql.append("  CERT_BYTES=?, CERT_EXPIRATION=?, CTRL_UPDATE_DT=? ");
        sql.append("  WHERE ISSUER_SERIAL_NUM=? AND CERT_USAGE=?");
        Connection conn = null;
        PreparedStatement stmt = null;
        X509Certificate cert = entry.getCertificate();
        CertificateMapper mapper = CertificateMapper.current();
        Timestamp expiration = new Timestamp(cert.getNotAfter().getTime());
        try {
            conn = _connPool.getConnection();
            // Auto-commit is forced, as in insertMapping, because nothing here commits explicitly.
            if (!conn.getAutoCommit()) conn.setAutoCommit(true);

            stmt = conn.prepareStatement(sql.toString());

            // Set the statement parameters
            stmt.setString(1, entry.getUser().getName()); // CERT_USER
            stmt.setInt(2, entry.getUsage());            // CERT_USAGE
            stmt.setBytes(3, mapper.getSKIBytesFromCert(cert)); // CERT_SKI
            stmt.setBytes(4, mapper.getThumbprintFromCert(cert)); // CERT_THUMBPRINT
            stmt.setBytes(5, cert.getEncoded());         //CERT_BYTES
            stmt.setTimestamp(6, expiration);            // EXPIRATION
            stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis())); // CTRL_UPDATE_DT
            stmt.setString(8, issuerSerialNumber);       // ISSUER_SERIAL_NUM
            // Example: moving a mapping from usage 10 to 20 binds 20 at position 2 and 10 at
            // position 9. If no row has this serial number with oldUsage, executeUpdate changes
            // zero rows and the method returns normally.
            stmt.setInt(9, oldUsage);                    // CERT_USAGE where predicate

            // Execute the statement
            stmt.executeUpdate();
        } catch (SQLException sqle) {
            AuditLogManager.errorLog(sqle);
            throw sqle;
        } catch (GeneralSecurityException gse) {
            AuditLogManager.errorLog(gse);
            throw gse;
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) _connPool.releaseConnection(conn);
            } catch (SQLException e) {}
        }
    }

    // Delete a certificate mapping
    static void deleteMapping(String issuerSerialNumber, int usage)
        throws SQLException {

        // Deletes by the same serial-number-plus-usage key that updateMapping uses; other usages
        // mapped to the same certificate stay in place.
        String sql = "DELETE FROM IS_CERTIFICATE_MAP" +
            " WHERE ISSUER_SERIAL_NUM=? AND CERT_USAGE=?";
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = _connPool.getConnection();
            // Auto-commit is forced so the delete takes effect without an explicit commit.
            if (!conn.getAutoCommit()) conn.setAutoCommit(true);

            stmt = conn.prepareStatement(sql);
            stmt.setString(1, issuerSerialNumber);
            stmt.setInt(2, usage);
            // Deleting a mapping that does not exist affects zero rows and is not reported as an
            // error.
            stmt.executeUpdate();
        } catch (SQLException e) {
            AuditLogManager.errorLog(e);
            throw e;
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) _connPool.releaseConnection(conn);
            } catch (SQLException e) {}
        }
    }

} // End class CertificateMapDBUtil
