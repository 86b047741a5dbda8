package com.zallador.security.identity;

import java.util.Map;

import com.zallador.security.jaas.principals.SagGeneralSecurityException;

/**
 * Stand-in for the interface of the security framework's token service, found as
 * an OSGi service (property samlVersion): issues signed assertions for users and
 * parses assertions back into identity tokens.
 */
public interface InternalSecurityTokenService
{
    /** @return the assertion's identity, or null when it names no user */
    SagSecurityToken parseAssertion(String assertion) throws SagGeneralSecurityException;

    String issueAssertion(String userId, String[] groups) throws SagGeneralSecurityException;

    String issueAssertion(String userId, String[] groups, Map<String, String> roles, Map<String, String> attributes)
            throws SagGeneralSecurityException;
}
