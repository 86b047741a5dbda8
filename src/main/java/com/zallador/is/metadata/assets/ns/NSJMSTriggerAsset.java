/*
 * Asset for a namespace JMS trigger that exposes the trigger's JMS alias name and turns its
 * routing rules into service assets. getServices builds one package-less NSServiceAsset per rule's
 * service name and skips those already collected. getTriggersAssets returns the same list typed as
 * Asset.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.types.AssetType;
import com.wm.lang.ns.NSJMSTrigger;
import com.wm.msg.JMSRoutingRule;

import java.util.ArrayList;

public class NSJMSTriggerAsset extends NSTriggerAsset {

	private final NSJMSTrigger _trigger;

	public NSJMSTriggerAsset(
			com.wm.lang.ns.NSJMSTrigger trigger,
			com.wm.app.b2b.server.Package pkg) {
		super(trigger, pkg);
		_trigger = trigger;
	}

	private NSJMSTrigger getNSJMSTrigger() {
		return _trigger;
	}

	public String getConnectionAlias() {
		return getNSJMSTrigger().getAliasName();
	}

	public ArrayList<Asset> getTriggersAssets() {
		return new ArrayList<Asset>(getServices());
	}

	public ArrayList<NSServiceAsset> getServices() {
		ArrayList<NSServiceAsset> svcAssets = new ArrayList<NSServiceAsset>();
		// A trigger with a null rule list yields an empty list.
		ArrayList<JMSRoutingRule> rules = getNSJMSTrigger().getRoutingRules();
		if (rules != null) {
			for (JMSRoutingRule rule : rules) {
				com.wm.app.b2b.server.Package rulePkg = null;
				NSServiceAsset svcAsset = new NSServiceAsset(
						rule.getServiceName(), rulePkg);
				// contains relies on NSServiceAsset equality to drop a service named by several
				// rules.
				if (svcAsset != null && !svcAssets.contains(svcAsset)) {
					svcAssets.add(svcAsset);
				}
			}
		}
		return svcAssets;
	}

	public AssetType getType() {
		return AssetType.JMS_TRIGGER;
	}
}
