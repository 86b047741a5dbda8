package com.wm.app.b2b.server.soap;

public class AbstractSOAPServices {
}
