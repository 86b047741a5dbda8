package com.wm.app.b2b.server.ldap;

public class LDAPUserManagerV2 {
}
