package com.wm.app.b2b.server.wss.auth;

public class AuthorizationModule {
}
