package com.webmethods.sc.directory.impl;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.webmethods.sc.directory.DirectoryException;
import com.webmethods.sc.directory.DirectorySearchQuery;
import com.webmethods.sc.directory.IDirectoryGroup;
import com.webmethods.sc.directory.IDirectoryPagingCookie;
import com.webmethods.sc.directory.IDirectoryPrincipal;
import com.webmethods.sc.directory.IDirectoryRole;
import com.webmethods.sc.directory.IDirectoryService;
import com.webmethods.sc.directory.IDirectorySession;
import com.webmethods.sc.directory.IDirectorySystem;
import com.webmethods.sc.directory.IDirectoryUser;
import com.webmethods.sc.directory.cert.ICertificate;
import com.webmethods.sc.directory.cert.ICertificateManager;
import com.webmethods.sc.directory.cert.ICertificateMapper;
import com.webmethods.sc.mws.MWSLibrary;

/**
 * Stand-in for the central directory system over its database tables (see
 * MWSLibrary). A user's PWHASH is "pbkdf2:ITERATIONS:SALT:HASH" (base64,
 * PBKDF2WithHmacSHA256). Sessions are stateless; each call uses its own connection.
 */
public class JdbcDirectorySystem implements IDirectorySystem
{
    private final MWSLibrary.ConnectionSource source;

    public JdbcDirectorySystem(MWSLibrary.ConnectionSource source)
    {
        this.source = source;
    }

    public IDirectorySession createSession()
    {
        return new Session();
    }

    public void destroySession(IDirectorySession session)
    {
    }

    // ---- data ----

    private interface Rows<T>
    {
        T row(ResultSet rs) throws Exception;
    }

    private <T> List<T> query(String sql, Rows<T> rows, Object... params)
    {
        try (Connection c = source.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<T> out = new ArrayList<T>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    T t = rows.row(rs);
                    if (t != null) {
                        out.add(t);
                    }
                }
            }
            if (!c.getAutoCommit()) {
                c.commit();
            }
            return out;
        } catch (SQLException e) {
            throw new DirectoryException("Central directory query failed: " + e.getMessage(), e);
        } catch (DirectoryException e) {
            throw e;
        } catch (Exception e) {
            throw new DirectoryException("Central directory data is not readable: " + e.getMessage(), e);
        }
    }

    private static final String PRINCIPAL_COLS =
            "P.ID, P.NAME, P.DN, P.PTYPE, P.DIRID, S.NAME FROM DIRPRINCIPAL P LEFT OUTER JOIN DIRSERVICE S ON P.DIRID = S.ID";

    private final Rows<Principal> principalRow = rs -> new Principal(rs.getString(1), rs.getString(2), rs.getString(3),
            rs.getInt(4), rs.getString(5) == null ? null : new Service(rs.getString(5), rs.getString(6)));

    private static <T> T first(List<T> l)
    {
        return l.isEmpty() ? null : l.get(0);
    }

    private static String like(String s)
    {
        return "%" + s.toUpperCase().replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
    }

    static boolean passwordMatches(String stored, String password)
    {
        if (stored == null || password == null) {
            return false;
        }
        String[] p = stored.split(":");
        if (p.length != 4 || !"pbkdf2".equals(p[0])) {
            return false;
        }
        try {
            byte[] salt = Base64.getDecoder().decode(p[2]);
            byte[] want = Base64.getDecoder().decode(p[3]);
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, Integer.parseInt(p[1]), want.length * 8);
            byte[] got = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            spec.clearPassword();
            return MessageDigest.isEqual(want, got);
        } catch (Exception e) {
            return false;
        }
    }

    // ---- objects ----

    static class Service implements IDirectoryService
    {
        private final String id;
        private final String name;

        Service(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public String getID()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }
    }

    static class Principal implements IDirectoryUser, IDirectoryGroup, IDirectoryRole
    {
        private final String id;
        private final String name;
        private final String dn;
        private final int type;
        private final IDirectoryService service;

        Principal(String id, String name, String dn, int type, IDirectoryService service)
        {
            this.id = id;
            this.name = name;
            this.dn = dn;
            this.type = type;
            this.service = service;
        }

        public String getID()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public String getDN()
        {
            return dn;
        }

        public int getType()
        {
            return type;
        }

        public IDirectoryService getDirectoryService()
        {
            return service;
        }
    }

    static class Cookie implements IDirectoryPagingCookie
    {
        private final String directoryId;
        private int pageSize = -1;
        int offset;

        Cookie(String directoryId)
        {
            this.directoryId = directoryId;
        }

        public void setPageSize(int pageSize)
        {
            this.pageSize = pageSize;
        }

        public int getPageSize()
        {
            return pageSize;
        }

        public String getDirectoryID()
        {
            return directoryId;
        }
    }

    static class Cert implements ICertificate
    {
        private final String id;
        private final String usage;
        private final X509Certificate x509;

        Cert(String id, String usage, X509Certificate x509)
        {
            this.id = id;
            this.usage = usage;
            this.x509 = x509;
        }

        public String getID()
        {
            return id;
        }

        public String getUsage()
        {
            return usage;
        }

        public X509Certificate getX509Certificate()
        {
            return x509;
        }
    }

    // ---- session ----

    class Session implements IDirectorySession, ICertificateManager, ICertificateMapper
    {
        public IDirectoryPrincipal lookupPrincipalByName(String name, int type)
        {
            return first(query("SELECT " + PRINCIPAL_COLS + " WHERE P.NAME = ? AND P.PTYPE = ?", principalRow, name,
                    type));
        }

        public IDirectoryPrincipal lookupPrincipalByDN(String dn, int type)
        {
            return first(query("SELECT " + PRINCIPAL_COLS + " WHERE P.DN = ? AND P.PTYPE = ?", principalRow, dn, type));
        }

        public IDirectoryUser authenticateUser(String userName, String password) throws DirectoryException
        {
            List<Object[]> rows = query("SELECT P.ID, P.PWHASH FROM DIRPRINCIPAL P WHERE P.NAME = ? AND P.PTYPE = 0",
                    rs -> new Object[] { rs.getString(1), rs.getString(2) }, userName);
            for (Object[] r : rows) {
                if (passwordMatches((String) r[1], password)) {
                    return (IDirectoryUser) first(query("SELECT " + PRINCIPAL_COLS + " WHERE P.ID = ?", principalRow, r[0]));
                }
            }
            return null;
        }

        private List<Principal> containers(String principalId, int type)
        {
            return query("SELECT " + PRINCIPAL_COLS + " JOIN DIRMEMBER M ON M.CONTAINERID = P.ID"
                    + " WHERE M.PRINCIPALID = ? AND P.PTYPE = ? ORDER BY P.NAME", principalRow, principalId, type);
        }

        public List<IDirectoryRole> getRoleMembership(String principalId)
        {
            return new ArrayList<IDirectoryRole>(containers(principalId, IDirectoryPrincipal.TYPE_ROLE));
        }

        public List<IDirectoryGroup> getGroupMembership(String principalId)
        {
            return new ArrayList<IDirectoryGroup>(containers(principalId, IDirectoryPrincipal.TYPE_GROUP));
        }

        public List<IDirectoryService> listDirectoryServices()
        {
            return query("SELECT ID, NAME FROM DIRSERVICE ORDER BY NAME", rs -> new Service(rs.getString(1), rs.getString(2)));
        }

        public List<IDirectoryRole> listRoles()
        {
            return new ArrayList<IDirectoryRole>(
                    query("SELECT " + PRINCIPAL_COLS + " WHERE P.PTYPE = 2 ORDER BY P.NAME", principalRow));
        }

        public IDirectoryPagingCookie createPagingCookie(String directoryId)
        {
            return new Cookie(directoryId);
        }

        public void destroyPagingCookie(IDirectoryPagingCookie cookie)
        {
        }

        public List<IDirectoryPrincipal> searchDirectory(String directoryId, int type, DirectorySearchQuery query,
                IDirectoryPagingCookie cookie)
        {
            StringBuilder sql = new StringBuilder("SELECT " + PRINCIPAL_COLS + " WHERE P.DIRID = ? AND P.PTYPE = ?");
            List<Object> params = new ArrayList<Object>();
            params.add(directoryId);
            params.add(type);
            String text = query == null ? null : query.getSearchString();
            if (text != null) {
                StringBuilder or = new StringBuilder();
                for (String a : query.getAttributes()) {
                    String col = "dn".equalsIgnoreCase(a) ? "P.DN" : "name".equalsIgnoreCase(a) ? "P.NAME" : null;
                    if (col != null) {
                        or.append(or.length() == 0 ? "" : " OR ").append("UPPER(").append(col).append(") LIKE ? ESCAPE '!'");
                        params.add(like(text));
                    }
                }
                if (or.length() > 0) {
                    sql.append(" AND (").append(or).append(')');
                }
            }
            sql.append(" ORDER BY P.NAME");
            List<Principal> all = query(sql.toString(), principalRow, params.toArray());
            int from = 0;
            int max = query == null || query.getMaxResults() <= 0 ? Integer.MAX_VALUE : query.getMaxResults();
            if (cookie instanceof Cookie) {
                Cookie c = (Cookie) cookie;
                from = Math.min(c.offset, all.size());
                if (c.getPageSize() > 0) {
                    max = Math.min(max, c.getPageSize());
                }
            }
            int to = (int) Math.min((long) from + max, all.size());
            if (cookie instanceof Cookie) {
                ((Cookie) cookie).offset = to;
            }
            return new ArrayList<IDirectoryPrincipal>(all.subList(from, to));
        }

        public ICertificateManager getCertificateManager()
        {
            return this;
        }

        // ---- certificates ----

        private final Rows<Cert> certRow = rs -> {
            byte[] der = Base64.getDecoder().decode(rs.getString(3));
            X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            return new Cert(rs.getString(1), rs.getString(2), x);
        };

        private List<ICertificate> certs(String where, String usage, Object... params)
        {
            List<Object> p = new ArrayList<Object>(java.util.Arrays.asList(params));
            String sql = "SELECT C.ID, C.CERTUSAGE, C.CERTDATA FROM DIRCERT C WHERE " + where;
            if (usage != null) {
                sql += " AND C.CERTUSAGE = ?";
                p.add(usage);
            }
            return new ArrayList<ICertificate>(query(sql + " ORDER BY C.ID", certRow, p.toArray()));
        }

        public ICertificateMapper getCertificateMapper()
        {
            return this;
        }

        public ICertificate getCertificateByX509(X509Certificate cert)
        {
            try {
                byte[] tp = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
                return first(getCertificatesByThumbprint(tp, null));
            } catch (DirectoryException e) {
                throw e;
            } catch (Exception e) {
                return null;
            }
        }

        public List<ICertificate> getCertificatesByIssuerSerial(String issuerDN, String serialNumber, String usage)
        {
            return certs("C.ISSUER = ? AND C.SERIALNO = ?", usage, issuerDN, serialNumber);
        }

        public List<ICertificate> getCertificatesBySKI(byte[] subjectKeyIdentifier, String usage)
        {
            return certs("C.SKI = ?", usage, hex(subjectKeyIdentifier));
        }

        public List<ICertificate> getCertificatesByThumbprint(byte[] thumbprint, String usage)
        {
            return certs("C.THUMBPRINT = ?", usage, hex(thumbprint));
        }

        public IDirectoryPrincipal getMappingByCertificateID(String certificateId, String usage)
        {
            String sql = "SELECT " + PRINCIPAL_COLS + " JOIN DIRCERT C ON C.PRINCIPALID = P.ID WHERE C.ID = ?";
            return usage == null ? first(query(sql, principalRow, certificateId))
                    : first(query(sql + " AND C.CERTUSAGE = ?", principalRow, certificateId, usage));
        }

        public List<ICertificate> getMappingsByPrincipalID(String principal, String usage)
        {
            return certs("C.PRINCIPALID IN (SELECT ID FROM DIRPRINCIPAL WHERE ID = ? OR (NAME = ? AND PTYPE = 0))",
                    usage, principal, principal);
        }
    }

    private static String hex(byte[] b)
    {
        StringBuilder sb = new StringBuilder();
        for (byte x : b == null ? new byte[0] : b) {
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }
}
