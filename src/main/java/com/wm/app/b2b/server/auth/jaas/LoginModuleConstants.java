/*
 * Holds one shared string constant for implementing or referencing classes.
 */
package com.wm.app.b2b.server.auth.jaas;

public interface LoginModuleConstants {
    
	String SAG_SECURITY_TOKEN = "SagSecurityToken";
}
