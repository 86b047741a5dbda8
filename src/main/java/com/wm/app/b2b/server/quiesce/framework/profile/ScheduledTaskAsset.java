/*
 * An Asset that also carries an int scheduled-task state. The state starts at zero until set; the
 * asset type is whatever the caller passes in.
 */
package com.wm.app.b2b.server.quiesce.framework.profile;

/**
*
*	A representation of physical asset 'Scheduled task'
*
*/

public class ScheduledTaskAsset extends Asset{

	private int scheduledTaskState;

	public ScheduledTaskAsset(String assetname, AssetType assettype) {
		super(assetname, assettype);
	}

	public int getScheduledTaskState() {
		return this.scheduledTaskState;
	}
	
	public void setScheduledTaskState(int scheduledTaskState) {
		this.scheduledTaskState =scheduledTaskState;
	}

}
