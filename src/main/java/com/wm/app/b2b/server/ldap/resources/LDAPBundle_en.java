/*
 * English locale bundle that adds nothing, so it serves every key and text from LDAPBundle
 * unchanged.
 */
package com.wm.app.b2b.server.ldap.resources;

public class LDAPBundle_en extends LDAPBundle {
}
