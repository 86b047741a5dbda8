/*
 * Supplies shared defaults and bean mapping for namespace nodes registered as IS_Type_Definition
 * beans in the DOCTYPE category. Subclasses override the hook methods for type, origin URI,
 * modifiability and schema domain. setBean reads each hook once and copies the result onto the
 * bean after the common namespace fields are set.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.beans.IS_Type_Definition;
import com.zallador.is.metadata.centrasite.beans.BeansUtil;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class TypeDefAsset extends NSNodeAsset {
	public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Type_Definition.class;

	public TypeDefAsset(NSNode node, com.wm.app.b2b.server.Package scope) {
		super(node, scope);
	}

	public TypeDefAsset(NSNode node, com.wm.app.b2b.server.Package scope, String elementName) {
		super(node, scope, elementName);
	}

	public TypeDefAsset(NSNode node, com.wm.app.b2b.server.Package scope, String elementName, String elementDisplayName) {
		super(node, scope, elementName, elementDisplayName);
	}

	public TypeDefAsset(NSName fullName, com.wm.app.b2b.server.Package packag) {
		super(fullName, packag);
	}

	public TypeDefAsset(NSNode node, NSName nsName, com.wm.app.b2b.server.Package scope, String elementName, String elementDisplayName) {
		super(node, nsName, scope, elementName, elementDisplayName);
	}

	public AssetCategoryType getCategory() {
		return AssetCategoryType.DOCTYPE;
	}

	/**
	 * The default of null makes getOriginURIs return an empty list.
	 */
	public String getOriginURI() {
		return null;
	}

	public Class<? extends RegistryBean> getBeanClass() {
		return REGISTRY_BEAN_CLASS;
	}

	public AssetType getType() {
		// subclasses override this where a type applies
		return null;
	}

	public List<String> getOriginURIs() {
		// in most cases we have one URI
		// do not allow null in the list of URIs, but the list can be empty
		List<String> originURIs = new ArrayList<String>();
		String originURI = getOriginURI();
		if (originURI != null) {
			originURIs.add(originURI);
		}
		return originURIs;
	}

	/**
	 * Default true; setBean copies this to the bean's modifiable flag.
	 */
	public boolean isModifiable() {
		return true;
	}

	/**
	 * Null by default, in which case setBean leaves the bean's schema domain as it is instead of
	 * overwriting it.
	 */
	public String getSchemaDomain() {
		return null;
	}

	public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
		IS_Type_Definition docBean = (IS_Type_Definition) bean;
		setBean(beanExtr, docBean);
	}

	public void setBean(BeanExtraction beanExtr, IS_Type_Definition docBean) throws BeanExtractionException {
		setNSAssetBean(beanExtr, docBean);
		setNSName(docBean);

		// Holds one concept when getType returns a type, and stays empty with the default null
		// type.
		Collection<Concept> typeDefTypes = new ArrayList<Concept>();
		AssetType assetType = getType();
		if (assetType != null) {
			typeDefTypes.add(assetType.getAsConcept(beanExtr));
		}
		docBean.setType_of_IS_TypeDef(typeDefTypes);
		docBean.setModifiable(isModifiable());
		// The namespace is set to null on every bean this method fills.
		docBean.setNamespace(null);
		String schemaDomain = getSchemaDomain();
		if (schemaDomain != null) {
			docBean.setSchemaDomain(schemaDomain);
		}
		// With the defaults this stores an empty list, since getOriginURIs never adds null.
		BeansUtil.setOriginURIs(docBean, getOriginURIs());

		// fill in with an empty collection of document elements
		Collection<RegistryBean> docElements = new ArrayList<RegistryBean>();
		// Any element collection already on the bean is replaced by this empty one.
		docBean.setIS_Complex_Document_Element(docElements);
	}
}
