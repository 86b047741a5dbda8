/*
 * Inherits every key and text unchanged, so English lookups get the base messages.
 */
package com.wm.app.b2b.broker.sync.resources;

public class SyncBundle_en extends SyncBundle {
}
