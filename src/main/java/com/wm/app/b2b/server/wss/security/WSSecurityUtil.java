package com.wm.app.b2b.server.wss.security;

public class WSSecurityUtil {
}
