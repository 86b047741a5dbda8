package com.wm.app.b2b.server.wss;

public class HTTPTransportListener {
}
