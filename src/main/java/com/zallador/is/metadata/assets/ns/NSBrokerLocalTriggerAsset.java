/*
 * Abstract base for namespace broker local triggers; it fixes the asset type to BROKER_TRIGGER and
 * leaves the rest to NSTriggerAsset.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;

public abstract class NSBrokerLocalTriggerAsset extends NSTriggerAsset {

	public NSBrokerLocalTriggerAsset(
			com.wm.lang.ns.NSBrokerLocalTrigger trigger,
			com.wm.app.b2b.server.Package pkg) {
		super(trigger, pkg);
	}

	public AssetType getType() {
		return AssetType.BROKER_TRIGGER;
	}
}
