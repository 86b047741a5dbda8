package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.types.AssetCategoryType;

import java.util.ArrayList;

/**
 * Asset for a trigger of the namespace, published as a routing rule. A trigger of a kind not
 * known here names no services, documents or connections; the subclasses read them from their
 * trigger.
 */
public class NSTriggerAsset extends RoutingRuleAsset {

	public NSTriggerAsset(com.wm.lang.ns.NSTrigger trigger, com.wm.app.b2b.server.Package pkg) {
		super(trigger, pkg);
	}

	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.TRIGGER;
	}

	@Override
	public String getJAXRClassification() {
		return "ESBTriggerAsset";
	}

	/**
	 * Each call returns a new empty list, so callers may add to it without affecting later calls.
	 */
	@Override
	public ArrayList<Asset> getTriggersAssets() {
		return new ArrayList<Asset>();
	}

	@Override
	public ArrayList<Asset> getSubscribesToAssets() {
		return new ArrayList<Asset>();
	}

	@Override
	public ArrayList<Asset> getConnectionsAssets() {
		return new ArrayList<Asset>();
	}
}
