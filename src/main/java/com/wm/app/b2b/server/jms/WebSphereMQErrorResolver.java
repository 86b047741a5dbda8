/*
 * Adds nothing to DefaultErrorResolver, so the inherited error classification applies unchanged.
 */
package com.wm.app.b2b.server.jms;

public class WebSphereMQErrorResolver extends DefaultErrorResolver {

}
