/*
 * English locale bundle that inherits every key, message and code from its parent unchanged.
 */
package com.wm.msg.resources;

public class WmQueueExceptionBundle_en extends WmQueueExceptionBundle {}
