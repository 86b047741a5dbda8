package com.wm.app.b2b.server.auth;

import com.wm.security.auth.Token;

/**
 * Class used to represent HTTP Basic authentication tokens.
 */

public class BasicToken implements Token { 

    protected String name;
    protected String password;

    /**
     * Constructor - create BasicAuthToken
     * 
     * @param name         the username
     * @param password     the password
     */
    public BasicToken(String name, String password) {
        this.name = name;
        this.password = password;
    }

    /**
     * Gets the name (username) from this token.
     * 
     * @return  the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the password from this token.
     * 
     * @return  the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Get the type of this token.
     * @return mechanism name for this token.
     */
    public String getType() {
        // Ties this token to BasicModule's mechanism name.
        return BasicModule.MECHANISM_NAME;
    }

    /**
     * Returns a string-representation of this object.  For debugging only.
     */
    public String toString() {
        // The result holds the password in clear text, so it must not be written to any log.
        StringBuffer buf = new StringBuffer();
        buf.append("<BasicToken [ name: ");
        buf.append(name);
        buf.append(", password: ");
        buf.append(password);
        buf.append(" ] >");
        return buf.toString();
    }

}
