/*
 * Describes the service asset type as a RegistryEntry bean backed by ServiceImpl. Its data is
 * exposed as getter and setter pairs, grouped by how each is mapped: plain properties; string,
 * Boolean and list slots in the jaxr schema namespace; relationships; file attributes held as
 * ExternalLink objects; and classification attributes held as Concept objects. The mapping
 * annotation for an attribute appears on its getter, and the matching setter takes the same type.
 * Attribute names in the annotations use spaces or hyphens where the method names use underscores;
 * for example, "Deploy On" becomes getDeploy_On.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.ExternalLink;
import com.zallador.centrasite.appl.framework.beans.standard.Organization;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryEntry;
import com.zallador.centrasite.appl.framework.beans.standard.ServiceBinding;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.ClassificationAttribute;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.FileAttribute;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Property;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Relationship;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Slot;
import com.zallador.is.metadata.beans.impl.ServiceImpl;

import java.util.Collection;

/**
 * Represents service asset type.
 * 
 */
@RegistryObject(objectTypeName = "Service")
@Bean(implementation = ServiceImpl.class)
public interface Service extends RegistryEntry {

	// Properties
	@Property
	public Organization getProvidingOrganization();

	/**
	 * This property holds several bindings, and its annotation names ServiceBinding as the target
	 * type, whereas getProvidingOrganization carries a bare Property and returns a single
	 * Organization.
	 */
	@Property(targetType = ServiceBinding.class)
	public Collection<ServiceBinding> getServiceBindings();

	/**
	 * Setters for the two properties follow both getters rather than each getter, so the pairing
	 * goes by name, not by position.
	 */
	public void setProvidingOrganization(Organization providingOrganization);

	public void setServiceBindings(Collection<ServiceBinding> serviceBindings);

	// Slots

	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}WS-I-Compliant")
	public Boolean getWS_I_Compliant();

	/**
	 * This is a Boolean wrapper rather than a primitive boolean, so null is a possible value
	 * alongside true and false.
	 */
	public void setWS_I_Compliant(Boolean ws_I_Compliant);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}SOAP-Version")
	public String getSOAP_Version();

	public void setSOAP_Version(String SOAP_Version);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}Implementation-Technology")
	public String getImplementation_Technology();

	public void setImplementation_Technology(String implementation_Technology);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}Namespace")
	public String getNamespace();

	public void setNamespace(String namespace);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}Local-Name")
	public String getLocal_Name();

	public void setLocal_Name(String local_Name);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}Demo-WSDL-URL")
	public String getDemo_WSDL_URL();

	public void setDemo_WSDL_URL(String demo_WSDL_URL);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}Technical-Support-Email")
	public String getTechnical_Support_Email();

	public void setTechnical_Support_Email(String technical_Support_Email);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}Technical-Support-Phone")
	public String getTechnical_Support_Phone();

	public void setTechnical_Support_Phone(String technical_Support_Phone);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}Endpoint")
	public String getEndpoint();

	public void setEndpoint(String endpoint);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}ARIS-GUID")
	public String getARIS_GUID();

	public void setARIS_GUID(String ARIS_GUID);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}ARISPublisherURL")
	public String getARISPublisherURL();

	public void setARISPublisherURL(String ARISPublisherURL);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}DocumentationURL")
	public Collection<String> getDocumentationURL();

	/**
	 * DocumentationURL is a multi-valued slot, set as a collection of strings.
	 */
	public void setDocumentationURL(Collection<String> documentationURL);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}VCSLocation")
	public String getVCSLocation();

	public void setVCSLocation(String vCSLocation);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}Digest")
	public String getDigest();

	public void setDigest(String digest);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}HasURI")
	public String getHasURI();

	public void setHasURI(String hasURI);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}Modifiable")
	public Boolean getModifiable();

	/**
	 * Modifiable is a Boolean slot, so, like WS-I-Compliant, it may hold null.
	 */
	public void setModifiable(Boolean modifiable);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}NSName")
	public String getNSName();
	
	public void setNSName(String nSName);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema/jaxr}OriginURI")
	public Collection<String> getOriginURI();

	/**
	 * OriginURI is, like DocumentationURL, a collection-valued slot; the other slots in this type
	 * hold a single String or Boolean.
	 */
	public void setOriginURI(Collection<String> originURI);
	
	// Relationships

	@Relationship(attributeName = "hasPolicyAttachment", targetTypes = RegistryBean.class)
	public Collection<RegistryBean> getHasPolicyAttachment();

	/**
	 * Relationships in this type name RegistryBean as the target type, so by type any registry
	 * bean fits, unlike Package and XMLSchema, whose Deploy On relationship names IS_Server.
	 */
	public void setHasPolicyAttachment(Collection<RegistryBean> hasPolicyAttachment);

	
	@Relationship(attributeName = "Deploy On", targetTypes = RegistryBean.class)
	public Collection<RegistryBean> getDeploy_On();
	
	public void setDeploy_On(Collection<RegistryBean> deploy_On);
	
	@Relationship(attributeName = "Uses", targetTypes = RegistryBean.class)
	public Collection<RegistryBean> getUses();
	
	public void setUses(Collection<RegistryBean> uses);
	
	@Relationship(attributeName = "Implements", targetTypes = RegistryBean.class)
	public Collection<RegistryBean> getImplements();
	
	/**
	 * The parameter is called implements1 because implements is a reserved Java keyword and cannot
	 * serve as a name.
	 */
	public void setImplements(Collection<RegistryBean> implements1);
	
	//FileAttributes
	
	@FileAttribute(attributeName="Functional-Requirements", targetType=ExternalLink.class)
	public Collection<ExternalLink> getFunctional_Requirements();
	
	/**
	 * File attributes hold ExternalLink objects, and all except WS-I-Compliance-Report take a
	 * collection.
	 */
	public void setFunctional_Requirements(Collection<ExternalLink> functional_Requirements);
	
	@FileAttribute(attributeName="Non-Functional-Requirements", targetType=ExternalLink.class)
	public Collection<ExternalLink> getNon_Functional_Requirements();
	
	public void setNon_Functional_Requirements(Collection<ExternalLink> non_Functional_Requirements);
	
	@FileAttribute(attributeName="Error-MessagesAndCodes", targetType=ExternalLink.class)
	public Collection<ExternalLink> getError_MessagesAndCodes();
	
	public void setError_MessagesAndCodes(Collection<ExternalLink> error_MessagesAndCodes);
	
	@FileAttribute(attributeName="Usage-Examples", targetType=ExternalLink.class)
	public Collection<ExternalLink> getUsage_Examples();
	
	public void setUsage_Examples(Collection<ExternalLink> usage_Examples);
	
	@FileAttribute(attributeName="Release-Notes", targetType=ExternalLink.class)
	public Collection<ExternalLink> getRelease_Notes();
	
	public void setRelease_Notes(Collection<ExternalLink> release_Notes);
	
	@FileAttribute(attributeName="Schema", targetType=ExternalLink.class)
	public Collection<ExternalLink> getSchema();
	
	public void setSchema(Collection<ExternalLink> schema);
	
	@FileAttribute(attributeName="WS-I-Compliance-Report", targetType=ExternalLink.class)
	public ExternalLink getWS_I_Compliance_Report();
	
	/**
	 * This is the one file attribute here that holds a single ExternalLink rather than a
	 * collection.
	 */
	public void setWS_I_Compliance_Report(ExternalLink ws_I_Compliance_Report);
	
	// ClassificationAttributes
	
	@ClassificationAttribute(attributeName="Reusable State", targetType=Concept.class)
	public Concept getReusable_State();
	
	public void setReusable_State(Concept reusable_State);
	
	@ClassificationAttribute(attributeName="Publish Status", targetType=Concept.class)
	public Concept getPublish_Status();
	
	public void setPublish_Status(Concept publish_Status);
	
	@ClassificationAttribute(attributeName="Consumer Provider Aspect", targetType=Concept.class)
	public Concept getConsumer_Provider_Aspect();
	
	/**
	 * Consumer Provider Aspect holds a single Concept, as do Reusable State, Publish Status and
	 * Type of IS Service Interface; only Product takes a collection.
	 */
	public void setConsumer_Provider_Aspect(Concept consumer_Provider_Aspect);
	
	@ClassificationAttribute(attributeName="Type of IS Service Interface", targetType=Concept.class)
	public Concept getType_of_IS_Service_Interface();
	
	public void setType_of_IS_Service_Interface(Concept type_of_IS_Service_Interface);
	
	@ClassificationAttribute(attributeName="Product", targetType=Concept.class)
	public Collection<Concept> getProduct();
	
	public void setProduct(Collection<Concept> product);
}
