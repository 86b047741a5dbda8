/*
 * English locale variant that adds nothing and inherits every message from the base bundle.
 */
package com.wm.app.b2b.server.util.batchservice.resources;

public class BatchServiceExceptionBundle_en extends BatchServiceExceptionBundle {
}
