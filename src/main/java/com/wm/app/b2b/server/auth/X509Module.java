/*
 * Authentication module for the x.509 mechanism. processToken maps the first certificate of an
 * X509Token's chain to a server user through CertificateManager and returns that user's name.
 */
package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.CertificateManager;
import com.wm.app.b2b.server.User;
import com.wm.security.auth.Module;
import com.wm.security.auth.Token;

import java.security.cert.X509Certificate;

public class X509Module
implements Module
{

    public String getMechanism()
    {
        return MECHANISM_NAME;
    }

    public String processToken(Token t)
    {
        if(t == null)
            return null;
        String res = null;
        try
        {
            // A token of another type lands in the empty ClassCastException catch and yields null,
            // as do a null or empty chain and an unmapped certificate.
            X509Token xt = (X509Token)t;
            X509Certificate chain[] = xt.getCertificateChain();
            if(chain != null && chain.length > 0)
            {
                User usr = CertificateManager.getMapping(chain[0]);
                if(usr != null)
                    res = usr.getName();
            }
        }
        catch(ClassCastException e) { }
        return res;
    }

    static void debug(String msg)
    {
        System.out.println("X509Auth> " + msg);
    }

    public static final String MECHANISM_NAME = new String("x.509");
    static final boolean DEBUG = false;

}
