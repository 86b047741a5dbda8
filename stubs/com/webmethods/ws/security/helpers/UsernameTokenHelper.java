package com.webmethods.ws.security.helpers;

import com.webmethods.fabric.agent.FabricMessageContext;

/**
 * Stand-in for the WS-Security library's username token callback, which the server
 * implements: the user and password to send, and the login of a received token.
 */
public interface UsernameTokenHelper {

	String getPassword(FabricMessageContext context, String user);

	String getUser(FabricMessageContext context);

	String login(FabricMessageContext context, String user, String password, String passwordType);
}
