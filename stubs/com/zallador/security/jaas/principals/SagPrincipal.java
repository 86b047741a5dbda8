package com.zallador.security.jaas.principals;

import java.io.Serializable;
import java.security.Principal;

/**
 * Stand-in for the base of the security framework's JAAS principals: a name, an
 * optional domain (qualified name "DOMAIN\name") and whether it was authenticated.
 */
public abstract class SagPrincipal implements Principal, Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    private String domain;
    private boolean authenticated;

    protected SagPrincipal()
    {
    }

    protected SagPrincipal(String name, String domain)
    {
        this.name = name;
        this.domain = domain;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDomain()
    {
        return domain;
    }

    /** The name with its domain in front ("DOMAIN\name"), or the name alone. */
    public String getQualifiedName()
    {
        return domain == null || domain.length() == 0 ? name : domain + "\\" + name;
    }

    public boolean isAuthenticated()
    {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated)
    {
        this.authenticated = authenticated;
    }

    public boolean equals(Object o)
    {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        String q = getQualifiedName();
        String oq = ((SagPrincipal) o).getQualifiedName();
        return q == null ? oq == null : q.equals(oq);
    }

    public int hashCode()
    {
        String q = getQualifiedName();
        return getClass().hashCode() ^ (q == null ? 0 : q.hashCode());
    }

    public String toString()
    {
        return getClass().getSimpleName() + "[" + getQualifiedName() + "]";
    }
}
