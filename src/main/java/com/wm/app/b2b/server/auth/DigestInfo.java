package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;

import java.util.HashMap;
import java.util.Map;

/**
 * The Digest credentials of one HTTP request (RFC 2617): the fields of its Authorization header,
 * the request method and the client address. {@link #validate} checks the nonce the server issued
 * and {@link #authenticate} checks the response against the user's digest password (kept in the
 * outbound password store as wm.is.digest.USER).
 */
public class DigestInfo {

    private final Map<String, String> _fields = new HashMap<String, String>();
    private String _method;
    private String _remoteAddress;
    private String _charset;

    /** Reads the fields of a "Digest ..." Authorization header. */
    public void parse(String method, String authHeader) {
        _method = method;
        // Cleared so that a reused instance keeps no fields from an earlier header.
        _fields.clear();
        if (authHeader == null) {
            return;
        }
        String s = authHeader.trim();
        // The scheme name is matched in any case; 6 is the length of "Digest".
        if (s.regionMatches(true, 0, "Digest", 0, 6)) {
            s = s.substring(6);
        }
        int i = 0;
        int n = s.length();
        while (i < n) {
            while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) i++;
            int eq = s.indexOf('=', i);
            // Text with no further '=' ends parsing and is ignored.
            if (eq < 0) break;
            // Keys are lowercased, so lookups use lowercase names such as "nc".
            String key = s.substring(i, eq).trim().toLowerCase();
            i = eq + 1;
            while (i < n && Character.isWhitespace(s.charAt(i))) i++;
            String value;
            if (i < n && s.charAt(i) == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < n && s.charAt(i) != '"') {
                    // A backslash takes the next character literally, so a\"b gives a"b.
                    if (s.charAt(i) == '\\' && i + 1 < n) i++;
                    sb.append(s.charAt(i++));
                }
                // Skips the closing quote. An unterminated quoted value runs to the end of the
                // header.
                i++;
                value = sb.toString();
            } else {
                int end = s.indexOf(',', i);
                if (end < 0) end = n;
                value = s.substring(i, end).trim();
                i = end;
            }
            // A repeated key keeps its last value.
            _fields.put(key, value);
        }
    }

    public void setRemoteAddress(String remoteAddress) {
        _remoteAddress = remoteAddress;
    }

    public void setCharset(String charset) {
        _charset = charset;
    }

    public String getUserName() {
        return _fields.get("username");
    }

    public String getNonce() {
        return _fields.get("nonce");
    }

    public String getField(String name) {
        return _fields.get(name);
    }

    /**
     * Checks that the request answers a nonce this server issued to this client, that the nonce is
     * not stale, that the opaque value and qop are the server's and that the nonce count was not
     * used before.
     */
    public boolean validate(String opaque, String key, String qop) {
        String nonce = getNonce();
        if (nonce == null || getUserName() == null || _fields.get("response") == null || _fields.get("uri") == null) {
            return false;
        }
        if (opaque != null && !opaque.equals(_fields.get("opaque"))) {
            return false;
        }
        String realm = _fields.get("realm");
        if (realm != null && !realm.equals(Config.getHttpSecurityRealm())) {
            return false;
        }
        // The nonce has the form <time>:<digest>. A colon at position 0 leaves no time.
        int colon = nonce.indexOf(':');
        if (colon <= 0) {
            return false;
        }
        long time;
        try {
            time = Long.parseLong(nonce.substring(0, colon));
        } catch (NumberFormatException e) {
            return false;
        }
        if (DigestUtil.isNonceStale(time)) {
            return false;
        }
        // The digest binds the nonce to the client address and the server key, so a nonce from
        // another address fails.
        String expected = DigestUtil.encode(DigestUtil.getDigest((_remoteAddress + ":" + time + ":" + key).getBytes()));
        if (!expected.equals(nonce.substring(colon + 1))) {
            return false;
        }
        // Even a well-formed nonce fails when it is not in the cache.
        NonceInfo info = NonceCacheManager.getInstance().get(nonce);
        if (info == null) {
            return false;
        }
        String reqQop = _fields.get("qop");
        // When the server asks for a qop the request must carry it. A qop sent when the server set
        // none fails the equals check below.
        if (reqQop == null && qop != null) {
            return false;
        }
        if (reqQop != null) {
            if (!reqQop.equals(qop) || _fields.get("nc") == null || _fields.get("cnonce") == null) {
                return false;
            }
            try {
                // nc is hexadecimal, so "0000000a" is 10. A count already used fails.
                return info.useNonceCount(Long.parseLong(_fields.get("nc"), 16));
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // Without qop there is no nonce count to check, so only staleness and the cache bound
        // reuse.
        return true;
    }

    /**
     * Compares the response of the request with the one computed from the user's digest password;
     * the user name when they match, otherwise null.
     */
    public String authenticate() {
        String user = getUserName();
        String password;
        try {
            // For user admin, the password is read from wm.is.digest.admin.
            WmSecureString pw = OutboundPasswordManager.retrievePassword("wm.is.digest." + user);
            password = pw == null ? null : pw.toString();
        } catch (Exception e) {
            JournalLogger.logDebug(998, 12, "Digest password of " + user + " not available: " + e);
            return null;
        }
        if (password == null) {
            return null;
        }
        // validate already rejected a realm other than the configured one.
        String realm = _fields.get("realm") != null ? _fields.get("realm") : Config.getHttpSecurityRealm();
        String ha1 = DigestUtil.md5Hex(user + ":" + realm + ":" + password, _charset);
        // MD5-sess rehashes HA1 with the nonce and cnonce: HA1 = MD5(HA1:nonce:cnonce).
        if ("MD5-sess".equalsIgnoreCase(_fields.get("algorithm"))) {
            ha1 = DigestUtil.md5Hex(ha1 + ":" + getNonce() + ":" + _fields.get("cnonce"), _charset);
        }
        String ha2 = DigestUtil.md5Hex(_method + ":" + _fields.get("uri"), _charset);
        String expected;
        String qop = _fields.get("qop");
        if (qop != null) {
            // With qop, the response is MD5(HA1:nonce:nc:cnonce:qop:HA2); without it,
            // MD5(HA1:nonce:HA2).
            expected = DigestUtil.md5Hex(ha1 + ":" + getNonce() + ":" + _fields.get("nc") + ":" + _fields.get("cnonce")
                    + ":" + qop + ":" + ha2, _charset);
        } else {
            expected = DigestUtil.md5Hex(ha1 + ":" + getNonce() + ":" + ha2, _charset);
        }
        // The hex digest is compared in any case, so upper- and lower-case client hex both match.
        return expected.equalsIgnoreCase(_fields.get("response")) ? user : null;
    }
}
