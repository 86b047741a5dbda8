/*
 * Turns a namespace node that defines a service interface into an IS_Service_Interface registry
 * bean. Subclasses provide the asset type and an origin URI. setBean fills the shared namespace
 * fields and then the interface's name, description, type, modifiable flag and origin URIs from
 * the node.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.beans.IS_Service_Interface;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetType;
import com.wm.lang.ns.Modifiable;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base class of {@link NSNodeAsset}s that are registered as service interfaces.
 * 
 */
public abstract class ServiceInterface extends NSNodeAsset {
	public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Service_Interface.class;

	public ServiceInterface(NSNode node, com.wm.app.b2b.server.Package scope) {
		super(node, scope);
	}

	public ServiceInterface(NSNode node, com.wm.app.b2b.server.Package scope, String elementName) {
		super(node, scope, elementName);
	}

	public ServiceInterface(NSNode node, com.wm.app.b2b.server.Package scope, String elementName, String elementDisplayName) {
		super(node, scope, elementName, elementDisplayName);
	}

	public ServiceInterface(NSName nodeName, com.wm.app.b2b.server.Package scope) {
		super(nodeName, scope);
	}

	public ServiceInterface(NSNode node, NSName nsName, com.wm.app.b2b.server.Package scope, String elementName, String elementDisplayName) {
		super(node, nsName, scope, elementName, elementDisplayName);
	}

	/**
	 * May return null; setBean then stores an empty origin URI collection rather than one that
	 * holds null.
	 */
	public abstract String getOriginURI();

	/**
	 * Redeclared abstract so every subclass must supply a type; setBean calls getAsConcept on it
	 * without a null check.
	 */
	@Override
	public abstract AssetType getType();

	public Class<? extends RegistryBean> getBeanClass() {
		return REGISTRY_BEAN_CLASS;
	}

	public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
		IS_Service_Interface siBean = (IS_Service_Interface) bean;
		setBean(beanExtr, siBean);
	}

	public void setBean(BeanExtraction beanExtr, IS_Service_Interface siBean) throws BeanExtractionException {
		setNSAssetBean(beanExtr, siBean);
		setNSName(siBean);
		// Uses the node's full namespace name rather than only its local node name.
		siBean.setName(getNSName().getFullName());
		siBean.setDescription(getNode().getComment());
		siBean.setType_of_IS_Service_Interface(getType().getAsConcept(beanExtr));
		NSNode node = getNode();
		// Nodes that do not implement Modifiable are always recorded as not modifiable.
		boolean modifiable = ((node instanceof Modifiable) ? ((Modifiable) getNode()).isModifiable() : false);
		siBean.setModifiable(modifiable);

		String originURI = getOriginURI();
		Collection<String> originURIs = new ArrayList<String>();
		if (originURI != null) {
			originURIs.add(originURI);
		}
		siBean.setOriginURI(originURIs);
	}
}
