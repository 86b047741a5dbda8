package com.wm.app.b2b.server.auth;

import com.wm.security.auth.Module;
import com.wm.security.auth.ModuleFactory;

/**
 * Factory used to retrieve an instance of the BasicModule.
 */

public class BasicModuleFactory implements ModuleFactory 
{
    /**
     * Created with the factory and shared by every getInstance call. BasicModule keeps no per-call
     * state.
     */
    protected Module _instance = new BasicModule();

    /**
     * Constructor - just creates instance of class.
     */
    public BasicModuleFactory() { 
    }

    /**
     * Returns the instance of this class.
     */
    public Module getInstance() { 
        return _instance;
    }

}
