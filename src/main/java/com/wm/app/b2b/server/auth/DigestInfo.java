package com.wm.app.b2b.server.auth;

public class DigestInfo {
}
