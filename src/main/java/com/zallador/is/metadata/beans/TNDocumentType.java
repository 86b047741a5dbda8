/*
 * Declares the TN document type as a bean backed by TNDocumentTypeImpl that combines RegistryEntry
 * with ISBean. Unlike Service and XMLSchema, its slots use the webMethods metadata namespace. Its
 * deployment link is an Association identified by a fixed key, and its classifications are
 * identified either by a concept key or by a scheme name plus a parent concept key. Each of the
 * four classifications maps to the target concept and holds a single Concept.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryEntry;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Association;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Classification;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Slot;
import com.zallador.is.metadata.beans.impl.TNDocumentTypeImpl;

import java.util.Collection;

/**
 * Represents a <code>TNDocumentType</code> bean.
 * 
 */
@RegistryObject(objectTypeName="{http://namespaces.zallador.com/webMethods/metadata}TNDocumentType")
@Bean(implementation=TNDocumentTypeImpl.class)
public interface TNDocumentType extends RegistryEntry, ISBean {
	// Slots
	
	@Override
	@Slot(name = "{http://namespaces.zallador.com/webMethods/metadata}hasURI")
	public String getHasURI();

	/**
	 * HasURI is declared in a supertype; the override restates it here, and the getter's
	 * annotation gives this type's lowercase hasURI slot name.
	 */
	@Override
	public void setHasURI(String hasURI);
	
	@Slot(name = "{http://namespaces.zallador.com/webMethods/metadata}uniqueID")
	public String getUniqueID();
	
	public void setUniqueID(String uniqueID);
	
	@Slot(name = "{http://namespaces.zallador.com/webMethods/metadata}VCSLocation")
	public String getVCSLocation();
	
	public void setVCSLocation(String vCSLocation);
	
	// Relationships
	
	@Association(key = "uddi:7dc955c0-0f80-11dd-9334-d5944079e387", targetType = ApplicationServer.class)
	public Collection<RegistryBean> getDeployed_On();
	
	/**
	 * The association is identified by its key and names ApplicationServer as the target type,
	 * while the elements are still typed RegistryBean.
	 */
	public void setDeployed_On(Collection<RegistryBean> deployed_On);
	
	// Classification Attributes
	
	@Classification(conceptKey = "uddi:c1200a69-c269-11dd-8fdb-fe97ea4459be",
			mappedTo = Classification.MappedTo.TARGET_CONCEPT)
	public Concept getReusable_State();
	
	public void setReusable_State(Concept reusable_State);
	
	@Classification(conceptKey = "uddi:c1200a69-c269-11dd-8fdb-fa7b17b5b180",
			mappedTo = Classification.MappedTo.TARGET_CONCEPT)
	public Concept getPublish_Status();
	
	public void setPublish_Status(Concept publish_Status);
	
	@Classification(classificationScheme = "Products",
			parentConceptKey = "uddi:dbb45ab9-c243-11dd-aa8d-aedbdee58ff8",
			mappedTo = Classification.MappedTo.TARGET_CONCEPT)
	public Concept getProduct();
	
	/**
	 * Product is a single Concept here, not the collection used by Service, Package and XMLSchema.
	 */
	public void setProduct(Concept product);
	
	@Classification(classificationScheme = "WMAssetType",
			parentConceptKey = "uddi:c1227b69-c269-11dd-8fdb-db260304e9ad",
			mappedTo = Classification.MappedTo.TARGET_CONCEPT)
	public Concept getTNAssetType();
	
	public void setTNAssetType(Concept tNAssetType);
	
	
}
