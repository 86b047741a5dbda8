/*
 * Describes an application server record: the interface is bound to the ApplicationServer object
 * type and to ApplicationServerImpl, and each getter carries the annotation that maps it to a
 * slot, relationship or classification attribute. Setters carry no annotation of their own; only
 * the getters hold the mapping. IS_Server and IS_Connection extend this interface, and its getters
 * match the signatures they also inherit from ISBean, ISNSBean and HasProduct, so those subtypes
 * need no redeclarations.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryEntry;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.ClassificationAttribute;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Relationship;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Slot;
import com.zallador.is.metadata.beans.impl.ApplicationServerImpl;

import java.util.Collection;

/**
 * IS_Server and IS_Connection reuse this object type name, so the name alone does not tell the
 * three types apart; each subtype adds its own ClassifiedInstance concept key.
 */
@RegistryObject(objectTypeName = "{http://namespaces.CentraSite.com/Schema}ApplicationServer")
@Bean(implementation = ApplicationServerImpl.class)
public interface ApplicationServer extends RegistryEntry {

	/**
	 * Slot names here are qualified with the CentraSite Schema namespace in braces, while
	 * ISRoutingRule qualifies Digest, HasURI and NSName with a webMethods metadata namespace.
	 */
	@Slot(name = "{http://namespaces.CentraSite.com/Schema}Server-Version")
	public String getServer_Version();

	public void setServer_Version(String value);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}IP-V4")
	public String getIP_V4();

	public void setIP_V4(String value);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}IP-V6")
	public String getIP_V6();

	public void setIP_V6(String value);

	/**
	 * Port is multi-valued, and targetType Integer gives the element type of the returned
	 * collection; HTTPSPorts follows the same pattern.
	 */
	@Slot(name = "{http://namespaces.CentraSite.com/Schema}Port", targetType = Integer.class)
	public Collection<Integer> getPort();

	public void setPort(Collection<Integer> value);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}Hostname")
	public String getHostname();

	public void setHostname(String value);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}HTTPSPorts", targetType = Integer.class)
	public Collection<Integer> getHTTPSPorts();

	public void setHTTPSPorts(Collection<Integer> value);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}Digest")
	public String getDigest();

	public void setDigest(String value);

	/**
	 * This getter has the same signature as ISBean's, so subtypes that extend both interfaces get
	 * this annotated declaration without redeclaring it.
	 */
	@Slot(name = "{http://namespaces.CentraSite.com/Schema}HasURI")
	public String getHasURI();

	public void setHasURI(String value);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}NSName")
	public String getNSName();

	public void setNSName(String value);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}JVMName")
	public String getJVMName();

	public void setJVMName(String value);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}OSName")
	public String getOSName();

	public void setOSName(String value);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}OSRelease")
	public String getOSRelease();

	public void setOSRelease(String value);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}UserVersion")
	public String getUserVersion();

	public void setUserVersion(String value);

	/**
	 * Relationship attribute names contain spaces, unlike slot names, and targetTypes names only
	 * the base RegistryBean type, so any registry bean may appear in these collections.
	 */
	@Relationship(attributeName = "Deploy On", targetTypes = RegistryBean.class)
	public Collection<RegistryBean> getDeploy_On();

	public void setDeploy_On(Collection<RegistryBean> value);

	@Relationship(attributeName = "Cluster Nodes", targetTypes = RegistryBean.class)
	public Collection<RegistryBean> getCluster_Nodes();

	public void setCluster_Nodes(Collection<RegistryBean> value);

	/**
	 * Both classification annotations give targetType Concept, so only the return type shows
	 * whether an attribute is single-valued, like Server-Type, or multi-valued, like IS Server
	 * Type.
	 */
	@ClassificationAttribute(attributeName = "Server-Type", targetType = Concept.class)
	public Concept getServer_Type();

	public void setServer_Type(Concept value);

	@ClassificationAttribute(attributeName = "IS Server Type", targetType = Concept.class)
	public Collection<Concept> getIS_Server_Type();

	public void setIS_Server_Type(Collection<Concept> value);

	@ClassificationAttribute(attributeName = "Reusable State", targetType = Concept.class)
	public Concept getReusable_State();

	public void setReusable_State(Concept value);

	@ClassificationAttribute(attributeName = "Publish Status", targetType = Concept.class)
	public Concept getPublish_Status();

	public void setPublish_Status(Concept value);

	@ClassificationAttribute(attributeName = "Type Of IS Connection", targetType = Concept.class)
	public Collection<Concept> getType_Of_IS_Connection();

	public void setType_Of_IS_Connection(Collection<Concept> value);

	@ClassificationAttribute(attributeName = "Product", targetType = Concept.class)
	public Collection<Concept> getProduct();

	public void setProduct(Collection<Concept> value);

}
