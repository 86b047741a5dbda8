package com.wm.app.b2b.server.jms.consumer;

public class JMSTriggerConfiguration {
}
