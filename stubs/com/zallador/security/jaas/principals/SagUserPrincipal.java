package com.zallador.security.jaas.principals;

/**
 * Stand-in for the security framework's JAAS principal of the authenticated user.
 */
public class SagUserPrincipal extends SagPrincipal
{
    private static final long serialVersionUID = 1L;

    public SagUserPrincipal()
    {
    }

    public SagUserPrincipal(String name, String domain)
    {
        super(name, domain);
    }
}
