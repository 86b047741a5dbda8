/*
 * Turns an HTTP basic token into an authenticated identity by handing its name and password to
 * UserManager.authenticateUser.
 */
package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.UserManager;
import com.wm.security.auth.Module;
import com.wm.security.auth.Token;

import javax.security.auth.login.LoginException;

/**
 * Authentication Module for HTTP basic name/password authentication.
 */

public class BasicModule implements Module {

    /**
     * BasicToken.getType returns this same value, which ties basic tokens to this module.
     */
    public static final String MECHANISM_NAME = new String("basic");

    static final boolean DEBUG = false;

    /**
     * Constructor
     */
    public BasicModule() { 
    }

    public String getMechanism() {
        return MECHANISM_NAME;
    }

    /**
     * Returns null for a null token, a token that is not a BasicToken, a null name, or a failed
     * login (LoginException); otherwise it returns the identity from UserManager.
     */
    public String processToken(Token token) { 
        if (token == null) { 
            return null; 
        }
	String identity = null;
        try { 
            BasicToken basicToken = (BasicToken) token;

            String name = basicToken.getName();
            if (name == null) { 
                return null;
            }

            identity = UserManager.authenticateUser(name, basicToken.getPassword());
            
        } catch (ClassCastException cce) { 

        } catch (LoginException le) {
        	identity=null;
        }

	return identity;  
    }

    static void debug(String s) { 
        System.out.println("BasicAuth> " + s);
    }
}
