package com.zallador.security.jaas.login;

import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * Stand-in for the security framework's credentials of one login: user name,
 * password, domain, client certificate chain and SAML assertion, handed to the
 * login modules through the JAAS shared state.
 */
public class SagCredentials
{
    /** Key of the credentials in the login modules' shared state. */
    public static final String SHARED_STATE_KEY = "com.zallador.security.jaas.sagcredentials";

    private String userName;
    private char[] password;
    private String domainName;
    private X509Certificate[] x509CertChain;
    private Object samlAssertion;

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public char[] getPassword()
    {
        return password;
    }

    public void setPassword(char[] password)
    {
        this.password = password;
    }

    public String getDomainName()
    {
        return domainName;
    }

    public void setDomainName(String domainName)
    {
        this.domainName = domainName;
    }

    public X509Certificate[] getX509CertChain()
    {
        return x509CertChain;
    }

    public void setX509CertChain(X509Certificate[] x509CertChain)
    {
        this.x509CertChain = x509CertChain;
    }

    public Object getSamlAssertion()
    {
        return samlAssertion;
    }

    public void setSamlAssertion(Object samlAssertion)
    {
        this.samlAssertion = samlAssertion;
    }

    /** The request's header fields by name; none in the base credentials. */
    public Map<String, String> getHeaderFields()
    {
        return null;
    }
}
