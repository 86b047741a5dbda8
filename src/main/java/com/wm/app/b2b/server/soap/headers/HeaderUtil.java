package com.wm.app.b2b.server.soap.headers;

public class HeaderUtil {
}
