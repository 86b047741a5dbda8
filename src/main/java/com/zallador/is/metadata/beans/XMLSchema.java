/*
 * Declares the XML schema asset type as a RegistryEntry bean backed by XMLSchemaImpl. Its slots
 * use the CentraSite schema namespace without the jaxr segment that Service and Package use, so
 * slots such as Digest and HasURI here have names distinct from theirs. The HasInOut, HasInput and
 * HasOutput relationships each hold one RegistryBean. Deployment targets, complex document
 * elements, documentation files and the Product and IS TypeDef classifications hold collections.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.ExternalLink;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryEntry;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.ClassificationAttribute;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.FileAttribute;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Relationship;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Slot;
import com.zallador.is.metadata.beans.impl.XMLSchemaImpl;

import java.util.Collection;

/**
 * Represents a <code>XML Schema</code> asset type.
 * 
 * 
 */
@RegistryObject(objectTypeName = "{http://namespaces.CentraSite.com/Schema}XMLSchema")
@Bean(implementation = XMLSchemaImpl.class)
public interface XMLSchema extends RegistryEntry {
	// Slots

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}Namespace")
	public String getNamespace();

	public void setNamespace(String namespace);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}VCSLocation")
	public String getVCSLocation();

	public void setVCSLocation(String vCSLocation);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}DocumentationURL")
	public Collection<String> getDocumentationURL();

	/**
	 * DocumentationURL and OriginURI are the collection-valued slots; the other slots hold a
	 * single String or Boolean.
	 */
	public void setDocumentationURL(Collection<String> documentationURL);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}SchemaDomain")
	public String getSchemaDomain();

	public void setSchemaDomain(String schemaDomain);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}Digest")
	public String getDigest();

	public void setDigest(String digest);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}HasURI")
	public String getHasURI();

	public void setHasURI(String hasURI);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}Modifiable")
	public Boolean getModifiable();

	/**
	 * This is a Boolean wrapper, so null is a possible value alongside true and false.
	 */
	public void setModifiable(Boolean modifiable);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}NSName")
	public String getNSName();

	public void setNSName(String nSName);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}OriginURI")
	public Collection<String> getOriginURI();

	public void setOriginURI(Collection<String> originURI);

	// Relationships
	
	@Relationship(attributeName = "HasInOut", targetTypes = RegistryBean.class)
	public RegistryBean getHasInOut();
	
	/**
	 * HasInOut, HasInput and HasOutput each take a single RegistryBean, not a collection.
	 */
	public void setHasInOut(RegistryBean hasInOut);
	
	@Relationship(attributeName = "HasInput", targetTypes = RegistryBean.class)
	public RegistryBean getHasInput();
	
	public void setHasInput(RegistryBean hasInput);
	
	@Relationship(attributeName = "HasOutput", targetTypes = RegistryBean.class)
	public RegistryBean getHasOutput();
	
	public void setHasOutput(RegistryBean hasOutput);
	
	@Relationship(attributeName = "Deploy On", targetTypes = IS_Server.class)
	public Collection<RegistryBean> getDeploy_On();
	
	/**
	 * This uses the same Deploy On attribute and IS_Server target type as Package, and the
	 * elements are still typed RegistryBean.
	 */
	public void setDeploy_On(Collection<RegistryBean> deploy_On);
	
	@Relationship(attributeName = "IS Complex Document Element", targetTypes = RegistryBean.class)
	public Collection<RegistryBean> getIS_Complex_Document_Element();
	
	/**
	 * The annotation names no narrower target type than RegistryBean for these elements.
	 */
	public void setIS_Complex_Document_Element(Collection<RegistryBean> is_Complex_Document_Element);
	
	// FileAttributes
	
	@FileAttribute(attributeName="Schema-File", targetType=ExternalLink.class)
	public ExternalLink getSchema_File();
	
	/**
	 * Schema-File holds one ExternalLink, while Documentation below takes a collection of links.
	 */
	public void setSchema_File(ExternalLink schema_File);
	
	@FileAttribute(attributeName="Documentation", targetType=ExternalLink.class)
	public Collection<ExternalLink> getDocumentation();
	
	public void setDocumentation(Collection<ExternalLink> documentation);
	
	// ClassificationAttributes
	
	@ClassificationAttribute(attributeName="Reusable State", targetType=Concept.class)
	public Concept getReusable_State();
	
	public void setReusable_State(Concept reusable_State);
	
	@ClassificationAttribute(attributeName="Publish Status", targetType=Concept.class)
	public Concept getPublish_Status();
	
	public void setPublish_Status(Concept publish_Status);
	
	@ClassificationAttribute(attributeName="Type of IS TypeDef", targetType=Concept.class)
	public Collection<Concept> getType_of_IS_TypeDef();
	
	/**
	 * Type of IS TypeDef is multi-valued, unlike Type of IS Service Interface on Service, which
	 * holds a single Concept.
	 */
	public void setType_of_IS_TypeDef(Collection<Concept> type_of_IS_TypeDef);
	
	@ClassificationAttribute(attributeName="Product", targetType=Concept.class)
	public Collection<Concept> getProduct();
	
	/**
	 * Product, like Type of IS TypeDef, takes a collection, while Reusable State and Publish
	 * Status hold one Concept each.
	 */
	public void setProduct(Collection<Concept> product);
	
}
