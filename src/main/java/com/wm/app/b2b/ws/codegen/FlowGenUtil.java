package com.wm.app.b2b.ws.codegen;

public class FlowGenUtil {
}
