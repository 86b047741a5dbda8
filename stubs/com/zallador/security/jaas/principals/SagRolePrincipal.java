package com.zallador.security.jaas.principals;

/**
 * Stand-in for the security framework's JAAS principal of a role the user has.
 */
public class SagRolePrincipal extends SagPrincipal
{
    private static final long serialVersionUID = 1L;

    public SagRolePrincipal()
    {
    }

    public SagRolePrincipal(String name, String domain)
    {
        super(name, domain);
    }
}
