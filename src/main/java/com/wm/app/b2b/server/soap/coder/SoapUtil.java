package com.wm.app.b2b.server.soap.coder;

public class SoapUtil {
}
