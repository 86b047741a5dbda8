package com.wm.app.b2b.ws.util;

public class WSEndpointManagerHelper {
}
