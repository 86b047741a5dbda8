/*
 * Maps a namespace node acting as a routing rule onto an ISRoutingRule registry bean. Subclasses
 * supply three asset lists: connections used, documents subscribed to and services triggered.
 * setBean first fills the common namespace fields, then the rule's type, and then turns each list
 * into references by looking up beans the BeanExtraction already holds. Assets with no existing
 * bean are dropped, so the references cover only what was extracted before this call.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.beans.ISRoutingRule;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetType;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.Collection;

public abstract class RoutingRuleAsset extends NSNodeAsset {
	/**
	 * Returned by getBeanClass as the bean type to create for this asset.
	 */
	public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = ISRoutingRule.class;

	public RoutingRuleAsset(NSNode node, com.wm.app.b2b.server.Package pkg) {
		super(node, pkg);
	}

	public RoutingRuleAsset(NSNode node, com.wm.app.b2b.server.Package pkg, String elementName) {
		super(node, pkg, elementName);
	}

	public RoutingRuleAsset(NSNode node, com.wm.app.b2b.server.Package pkg, String elementName, String displayName) {
		super(node, pkg, elementName, displayName);
	}

	public RoutingRuleAsset(NSName nodeName, com.wm.app.b2b.server.Package pkg) {
		super(nodeName, pkg);
	}

	public RoutingRuleAsset(NSNode node, NSName nsName, com.wm.app.b2b.server.Package pkg, String elementName, String displayName) {
		super(node, nsName, pkg, elementName, displayName);
	}

	public Class<? extends RegistryBean> getBeanClass() {
		return REGISTRY_BEAN_CLASS;
	}

	/**
	 * Services the rule triggers; setBean resolves each one to an existing bean and stores the
	 * result as the Triggers relation.
	 */
	abstract public ArrayList<Asset> getTriggersAssets();

	abstract public ArrayList<Asset> getSubscribesToAssets();

	abstract public ArrayList<Asset> getConnectionsAssets();

	public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
		// Generic entry point; the cast throws ClassCastException if the extraction passes any
		// bean other than an ISRoutingRule.
		ISRoutingRule docBean = (ISRoutingRule) bean;
		setBean(beanExtr, docBean);
	}

	public void setBean(BeanExtraction beanExtr, ISRoutingRule ruleBean) throws BeanExtractionException {
		setNSAssetBean(beanExtr, ruleBean);
		setNSName(ruleBean);

		// The type collection holds at most one concept and stays empty when getType returns null.
		Collection<Concept> assetTypes = new ArrayList<Concept>();
		AssetType assetType = getType();
		if (assetType != null) {
			assetTypes.add(assetType.getAsConcept(beanExtr));
		}
		ruleBean.setType_of_IS_Routing_Rule(assetTypes);

		Collection<RegistryBean> usesConnections = new ArrayList<RegistryBean>();
		for (Asset connection : getConnectionsAssets()) {
			// A null result means no bean exists yet for this connection, so the reference is
			// skipped rather than stored as null; the two loops below follow the same rule.
			RegistryBean usesBean = beanExtr.getExistingBean(connection);
			if (usesBean != null) {
				usesConnections.add(usesBean);
			}
		}
		ruleBean.setUses_Connection(usesConnections);

		Collection<RegistryBean> subscribesTo = new ArrayList<RegistryBean>();
		for (Asset record : getSubscribesToAssets()) {
			RegistryBean usesBean = beanExtr.getExistingBean(record);
			if (usesBean != null) {
				subscribesTo.add(usesBean);
			}
		}
		ruleBean.setSubscribes_To(subscribesTo);

		Collection<RegistryBean> triggers = new ArrayList<RegistryBean>();
		for (Asset svc : getTriggersAssets()) {
			RegistryBean usesBean = beanExtr.getExistingBean(svc);
			if (usesBean != null) {
				triggers.add(usesBean);
			}
		}
		ruleBean.setTriggers(triggers);
	}
}
