package com.wm.app.b2b.server.jndi;

public class JNDIConfigurationManager {
}
