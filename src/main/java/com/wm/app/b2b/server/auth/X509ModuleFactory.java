/*
 * Creates one X509Module at construction and returns that same instance from every getInstance
 * call.
 */
package com.wm.app.b2b.server.auth;

import com.wm.security.auth.Module;
import com.wm.security.auth.ModuleFactory;

public class X509ModuleFactory
implements ModuleFactory
{

    public X509ModuleFactory()
    {
        instance = new X509Module();
    }

    public Module getInstance()
    {
        return instance;
    }

    protected Module instance;
}
