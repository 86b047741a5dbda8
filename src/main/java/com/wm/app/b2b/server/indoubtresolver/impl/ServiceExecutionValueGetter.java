package com.wm.app.b2b.server.indoubtresolver.impl;

public class ServiceExecutionValueGetter {
}
