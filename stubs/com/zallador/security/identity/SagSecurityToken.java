package com.zallador.security.identity;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;

/**
 * Stand-in for the security framework's identity token, as a token service makes
 * it from an assertion: the user, the groups and roles, and the attributes.
 */
public class SagSecurityToken implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final SagUserPrincipal user;
    private final SagGroupPrincipal[] groups;
    private final SagRolePrincipal[] roles;
    private final Map<String, String> attributes;

    public SagSecurityToken(SagUserPrincipal user, SagGroupPrincipal[] groups, SagRolePrincipal[] roles,
            Map<String, String> attributes)
    {
        this.user = user;
        this.groups = groups == null ? new SagGroupPrincipal[0] : groups.clone();
        this.roles = roles == null ? new SagRolePrincipal[0] : roles.clone();
        this.attributes = attributes == null ? new LinkedHashMap<String, String>()
                : new LinkedHashMap<String, String>(attributes);
    }

    public SagUserPrincipal getSagUserPrincipal()
    {
        return user;
    }

    public SagGroupPrincipal[] getSagGroupPrincipals()
    {
        return groups.clone();
    }

    public SagRolePrincipal[] getSagRolePrincipals()
    {
        return roles.clone();
    }

    public Map<String, String> getAttributes()
    {
        return Collections.unmodifiableMap(attributes);
    }

    public String toString()
    {
        return "SagSecurityToken[user=" + (user == null ? null : user.getQualifiedName()) + ", groups="
                + groups.length + ", roles=" + roles.length + ", attributes=" + attributes.keySet() + "]";
    }
}
