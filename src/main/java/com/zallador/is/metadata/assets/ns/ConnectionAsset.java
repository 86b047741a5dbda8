/*
 * Shared base for Integration Server connection assets that are published as IS_Connection
 * registry beans. Subclasses supply the asset type. setBean fills in the namespace fields, the
 * name and the type concept, and subclasses may then call setSlots to attach their own string
 * properties.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.CSAppFrameworkException;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.Slot;
import com.zallador.is.metadata.beans.IS_Connection;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.metadata.Registry;
import com.zallador.metadata.RegistryException;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public abstract class ConnectionAsset extends NSNodeAsset {

	/**
	 * Returned by getBeanClass, so every connection subclass maps onto IS_Connection unless it
	 * overrides that method.
	 */
	public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Connection.class;

	// ///////////////
	// Constructors
	// ///////////////

	/**
	 * Connection asset constructor.
	 * 
	 * @param pkg
	 *            the associated package.
	 */
	public ConnectionAsset(NSNode ns, Package pkg) {
		super(ns, pkg);
	}

	public ConnectionAsset(NSNode ns, Package pkg, String name) {
		super(ns, pkg, name);
	}

	public ConnectionAsset(NSNode ns, Package pkg, String name,
			String displayName) {
		super(ns, pkg, name, displayName);
	}

	public ConnectionAsset(NSName nsName, Package pkg) {
		super(nsName, pkg);
	}

	public ConnectionAsset(NSNode nsNode, NSName nsName, Package pkg,
			String name, String displayName) {
		super(nsNode, nsName, pkg, name, displayName);
	}

	// ///////////////////
	// Registry Support
	// ///////////////////

	@Override
	public Class<? extends RegistryBean> getBeanClass() {
		return REGISTRY_BEAN_CLASS;
	}

	@Override
	public void setBean(BeanExtraction beanExtr, RegistryBean bean)
			throws BeanExtractionException {
		// Any bean that is not an IS_Connection fails this cast with ClassCastException.
		IS_Connection connBean = (IS_Connection) bean;
		setBean(beanExtr, connBean);
	}

	public void setBean(BeanExtraction beanExtr, IS_Connection connBean)
			throws BeanExtractionException {
		// Namespace asset fields are set before the name, and the type concept list is set last.
		// When getType returns null, the bean still gets an empty type list.
		setNSAssetBean(beanExtr, connBean);
		setNSName(connBean);
		Collection<Concept> assetTypes = new ArrayList<Concept>();
		AssetType assetType = getType();
		if (assetType != null) {
			assetTypes.add(assetType.getAsConcept(beanExtr));
		}
		connBean.setType_Of_IS_Connection(assetTypes);
	}

	// ///////////////////
	// Utility Methods
	// ///////////////////

	public void setSlots(BeanExtraction beanExtr, IS_Connection connBean,
			Map<String, String> slotMap) throws BeanExtractionException {
		// Adds to the slot collection the bean returns instead of setting a new one. Null values
		// are skipped, and each other entry becomes one xs:string slot; for example
		// {brokerHost=h1, dname=null} adds a single brokerHost slot.
		try {
			Registry registry = beanExtr.getBeanRegistry();

			Collection<Slot> slots = connBean.getSlots();
			for (Map.Entry<String, String> slotEntry : slotMap.entrySet()) {
				String key = slotEntry.getKey();
				String val = slotEntry.getValue();
				if (val != null) {
					Slot slot = registry.createSlot(key, val, "xs:string");
					slots.add(slot);
				}
			}
		} catch (RegistryException re) {
			// Both registry error types are wrapped in BeanExtractionException. Slots added before
			// the failure stay in the collection.
			throw new BeanExtractionException(re);
		} catch (CSAppFrameworkException csafe) {
			throw new BeanExtractionException(csafe);
		}
	}

	// ///////////////
	// IAsset
	// ///////////////

	/**
	 * Get asset type
	 * 
	 */
	@Override
	public abstract AssetType getType();
}
