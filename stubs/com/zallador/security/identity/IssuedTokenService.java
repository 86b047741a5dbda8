package com.zallador.security.identity;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;

/**
 * Stand-in for the security framework's SAML token service, a sign-in service that is not
 * rebuilt: an assertion it issues is a random opaque string that it remembers with the user,
 * groups, roles (name to domain) and attributes; it accepts the assertions it issued and
 * refuses all others.
 */
public class IssuedTokenService implements InternalSecurityTokenService
{
    private final SecureRandom random = new SecureRandom();
    private final Map<String, SagSecurityToken> issued = new ConcurrentHashMap<String, SagSecurityToken>();

    public SagSecurityToken parseAssertion(String assertion) throws SagGeneralSecurityException
    {
        SagSecurityToken token = assertion == null ? null : issued.get(assertion);
        if (token == null) {
            throw new SagGeneralSecurityException("The assertion was not issued by this token service");
        }
        return token;
    }

    public String issueAssertion(String userId, String[] groups) throws SagGeneralSecurityException
    {
        return issueAssertion(userId, groups, null, null);
    }

    public String issueAssertion(String userId, String[] groups, Map<String, String> roles, Map<String, String> attributes)
            throws SagGeneralSecurityException
    {
        if (userId == null) {
            throw new SagGeneralSecurityException("No user to issue an assertion for");
        }
        SagGroupPrincipal[] g = new SagGroupPrincipal[groups == null ? 0 : groups.length];
        for (int i = 0; i < g.length; i++) {
            g[i] = new SagGroupPrincipal(groups[i], null);
        }
        SagRolePrincipal[] r = new SagRolePrincipal[roles == null ? 0 : roles.size()];
        if (roles != null) {
            int i = 0;
            for (Map.Entry<String, String> e : roles.entrySet()) {
                r[i++] = new SagRolePrincipal(e.getKey(), e.getValue());
            }
        }
        SagUserPrincipal user = new SagUserPrincipal(userId, null);
        user.setAuthenticated(true);
        byte[] b = new byte[32];
        random.nextBytes(b);
        String assertion = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        issued.put(assertion, new SagSecurityToken(user, g, r, attributes));
        return assertion;
    }
}
