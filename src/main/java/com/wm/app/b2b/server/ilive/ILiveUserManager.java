package com.wm.app.b2b.server.ilive;

public class ILiveUserManager {
}
