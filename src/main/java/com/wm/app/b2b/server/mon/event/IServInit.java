/*
 * Callback that ISMonEvtMgr.callServInitCallback invokes, then clears from the manager.
 */
package com.wm.app.b2b.server.mon.event;

public interface IServInit {
	public void ISisInitialized();
}
