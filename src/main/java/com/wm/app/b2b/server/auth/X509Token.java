/*
 * Holds a certificate chain for the x.509 mechanism. getType ties it to X509Module, which reads
 * the chain and maps its first certificate to a user.
 */
package com.wm.app.b2b.server.auth;

import com.wm.security.auth.Token;

import java.security.cert.X509Certificate;

public class X509Token
implements Token
{

    public X509Token(X509Certificate certificateChain[])
    {
        chain = certificateChain;
    }

    public X509Certificate[] getCertificateChain()
    {
        return chain;
    }

    public String getType()
    {
        return X509Module.MECHANISM_NAME;
    }

    /**
     * Each certificate appears in brackets, and a null or empty chain prints as [empty chain]
     * instead.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("<X509Token ");
        if(chain == null || chain.length == 0)
        {
            buf.append("[empty chain]");
        } else
        {
            for(int i = 0; i < chain.length; i++)
            {
                buf.append("[ ");
                buf.append(chain[i].toString());
                buf.append(" ]");
            }

        }
        buf.append(" >");
        return buf.toString();
    }

    protected X509Certificate chain[];
}
