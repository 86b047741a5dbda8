package com.zallador.security.jaas.util;

import java.util.Set;

import javax.security.auth.Subject;

import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;

/**
 * Stand-in for the security framework's helpers that pick its principals out of a
 * JAAS subject.
 */
public final class SINUtils
{
    private SINUtils()
    {
    }

    public static SagUserPrincipal[] getSagUserPrincipals(Subject subject)
    {
        Set<SagUserPrincipal> s = subject.getPrincipals(SagUserPrincipal.class);
        return s.toArray(new SagUserPrincipal[0]);
    }

    public static SagGroupPrincipal[] getSagGroupPrincipals(Subject subject)
    {
        Set<SagGroupPrincipal> s = subject.getPrincipals(SagGroupPrincipal.class);
        return s.toArray(new SagGroupPrincipal[0]);
    }

    public static SagRolePrincipal[] getSagRolePrincipals(Subject subject)
    {
        Set<SagRolePrincipal> s = subject.getPrincipals(SagRolePrincipal.class);
        return s.toArray(new SagRolePrincipal[0]);
    }
}
