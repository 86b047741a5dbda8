package com.zallador.security.jaas.principals;

/**
 * Stand-in for the security framework's JAAS principal of a group the user belongs to.
 */
public class SagGroupPrincipal extends SagPrincipal
{
    private static final long serialVersionUID = 1L;

    public SagGroupPrincipal()
    {
    }

    public SagGroupPrincipal(String name, String domain)
    {
        super(name, domain);
    }
}
