/*
 * Declares the registry-package asset as an interface of paired getters and setters, with
 * PackageImpl named as its implementation class. Mapping annotations sit on the getters only:
 * three string slots, one relationship to deployment targets and three classification attributes,
 * of which Product holds many concepts. The type extends both the framework's RegistryObject and
 * RegistryPackage. The former is written fully qualified because the imported RegistryObject name
 * in this file is the mapping annotation.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryPackage;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.ClassificationAttribute;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Relationship;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Slot;
import com.zallador.is.metadata.beans.impl.PackageImpl;

import java.util.Collection;

/**
 * Represents a <code>Package</code> bean.
 * 
 */
@RegistryObject(objectTypeName="RegistryPackage")
@Bean(implementation=PackageImpl.class)
public interface Package extends com.zallador.centrasite.appl.framework.beans.standard.RegistryObject, RegistryPackage {
	// Slots
	
	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}Digest")
	public String getDigest();
	
	/**
	 * The setter carries no annotation, so the Digest slot mapping is declared once, on getDigest
	 * above.
	 */
	public void setDigest(String digest);
	
	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}HasURI")
	public String getHasURI();
	
	public void setHasURI(String hasURI);
	
	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}UserVersion")
	public String getUserVersion();
	
	public void setUserVersion(String userVersion);
	
	// Relationships
	
	@Relationship(attributeName="Deploy On", targetTypes=IS_Server.class)
	public Collection<RegistryBean> getDeploy_On();
	
	/**
	 * The getter's annotation names IS_Server as the target type, but the element type stays
	 * RegistryBean, so callers receive elements as RegistryBean.
	 */
	public void setDeploy_On(Collection<RegistryBean> deploy_On);
	
	// Classification Attributes
	
	@ClassificationAttribute(attributeName="Reusable State", targetType=Concept.class)
	public Concept getReusable_State();
	
	public void setReusable_State(Concept reusable_State);
	
	@ClassificationAttribute(attributeName="Publish Status", targetType=Concept.class)
	public Concept getPublish_Status();
	
	public void setPublish_Status(Concept publish_Status);
	
	@ClassificationAttribute(attributeName="Product", targetType=Concept.class)
	public Collection<Concept> getProduct();
	
	/**
	 * Product takes a collection of concepts, unlike the single-concept Reusable_State and
	 * Publish_Status.
	 */
	public void setProduct(Collection<Concept> product);
	
}
