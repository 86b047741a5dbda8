/*
 * Holds the attribute values of one service registry entry as a plain bean, adding
 * service-specific fields on top of the entry state inherited from RegistryEntryImpl. Each field
 * has its own getter and setter, and no method reads or changes another field, so setters may be
 * called in any order and nothing is checked or derived. Setters keep the exact reference they are
 * given, null included, so a collection passed in stays shared with the caller. Object fields stay
 * null and the two int version fields stay 0 until set.
 */
package com.zallador.is.metadata.beans.impl;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.ExternalLink;
import com.zallador.centrasite.appl.framework.beans.standard.Organization;
import com.zallador.centrasite.appl.framework.beans.standard.ServiceBinding;
import com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryEntryImpl;
import com.zallador.is.metadata.beans.Service;

import java.util.Collection;

public class ServiceImpl extends RegistryEntryImpl implements Service {

	/**
	 * Stored by setProvidingOrganization with no null check, so the getter returns null both
	 * before any call and after an explicit null.
	 */
	private Organization providingOrganization;
	
	/**
	 * Held by reference. After setServiceBindings(list), an add to list on the caller's side shows
	 * up in getServiceBindings(). A caller that adds to the returned collection also changes this
	 * entry's bindings.
	 */
	private Collection<ServiceBinding> serviceBindings;
	
	/**
	 * A fresh instance reports major 0 and minor 0, so a stored 0 cannot be told apart from never
	 * set. userVersion is a separate string that no setter keeps in step with the two numbers.
	 */
	private int majorVersion;
	private int minorVersion;
	private String userVersion;
	
	@Override
	public Organization getProvidingOrganization() {
		return providingOrganization;
	}

	@Override
	public Collection<ServiceBinding> getServiceBindings() {
		return serviceBindings;
	}

	@Override
	public void setProvidingOrganization(Organization providingOrganization) {
		this.providingOrganization = providingOrganization;
	}
	
	public int getMajorVersion() {
		return majorVersion;
	}
	
	public int getMinorVersion() {
		return minorVersion;
	}
	
	public String getUserVersion() {
		return userVersion;
	}
	
	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}
	
	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}
	
	public void setUserVersion(String userVersion) {
		this.userVersion = userVersion;
	}
	
	@Override
	public void setServiceBindings(Collection<ServiceBinding> serviceBindings) {
		this.serviceBindings = serviceBindings;
	}
	
	/**
	 * Boolean wrapper with three states: null before any set, TRUE and FALSE. Modifiable below
	 * works the same way.
	 */
	private Boolean WS_I_Compliant;
	private String SOAP_Version;
	private String Implementation_Technology;
	private String Namespace;
	private String Local_Name;
	private String Demo_WSDL_URL;
	private String Technical_Support_Email;
	private String Technical_Support_Phone;
	private String Endpoint;
	private String ARIS_GUID;
	private String ARISPublisherURL;
	private Collection<String> DocumentationURL;
	private String VCSLocation;
	private String Digest;
	private String HasURI;
	private Boolean Modifiable;
	private String NSName;
	private Collection<String> OriginURI;
	/**
	 * These four hold other registry entries typed only as RegistryBean, so nothing here restricts
	 * which kind of entry goes into which relation. hasPolicyAttachment starts lowercase unlike
	 * its neighbours, yet its accessors are getHasPolicyAttachment and setHasPolicyAttachment.
	 */
	private Collection<RegistryBean> hasPolicyAttachment;
	private Collection<RegistryBean> Uses;
	/**
	 * Implements is legal as a field name because Java keywords are case-sensitive and only
	 * lowercase implements is reserved.
	 */
	private Collection<RegistryBean> Implements;
	private Collection<RegistryBean> Deploy_On;
	/**
	 * Each of these six is a collection of ExternalLink, while WS_I_Compliance_Report below is a
	 * single link. A setter on any of them swaps the whole collection rather than merging with the
	 * one already held.
	 */
	private Collection<ExternalLink> Functional_Requirements;
	private Collection<ExternalLink> Non_Functional_Requirements;
	private Collection<ExternalLink> Error_MessagesAndCodes;
	private Collection<ExternalLink> Usage_Examples;
	private Collection<ExternalLink> Release_Notes;
	private Collection<ExternalLink> Schema;
	private ExternalLink WS_I_Compliance_Report;
	/**
	 * The four state concepts hold one Concept each, whereas Product holds a collection. A service
	 * can therefore carry several product concepts but only one value for each of these four.
	 */
	private Concept Reusable_State;
	private Concept Publish_Status;
	private Concept Consumer_Provider_Aspect;
	private Concept Type_of_IS_Service_Interface;
	private Collection<Concept> Product;
	
 
	/**
	 * Returns the wrapper as stored. A caller that writes if (service.getWS_I_Compliant()) unboxes
	 * it and gets a NullPointerException while the value is still null.
	 */
	@Override
	public Boolean getWS_I_Compliant() {
		return WS_I_Compliant;
	}
	
	@Override
	public void setWS_I_Compliant(Boolean WS_I_Compliant) {
		this.WS_I_Compliant = WS_I_Compliant;
	}
	
	@Override
	public String getSOAP_Version() {
		return SOAP_Version;
	}
	
	/**
	 * Parameters in this class reuse the field names exactly, so the this. prefix is what sends
	 * the value to the field. Without it the line would assign the parameter to itself and leave
	 * the field unchanged.
	 */
	@Override
	public void setSOAP_Version(String SOAP_Version) {
		this.SOAP_Version = SOAP_Version;
	}
	
	@Override
	public String getImplementation_Technology() {
		return Implementation_Technology;
	}
	
	@Override
	public void setImplementation_Technology(String Implementation_Technology) {
		this.Implementation_Technology = Implementation_Technology;
	}
	
	@Override
	public String getNamespace() {
		return Namespace;
	}
	
	@Override
	public void setNamespace(String Namespace) {
		this.Namespace = Namespace;
	}
	
	@Override
	public String getLocal_Name() {
		return Local_Name;
	}
	
	@Override
	public void setLocal_Name(String Local_Name) {
		this.Local_Name = Local_Name;
	}
	
	@Override
	public String getDemo_WSDL_URL() {
		return Demo_WSDL_URL;
	}
	
	@Override
	public void setDemo_WSDL_URL(String Demo_WSDL_URL) {
		this.Demo_WSDL_URL = Demo_WSDL_URL;
	}
	
	@Override
	public String getTechnical_Support_Email() {
		return Technical_Support_Email;
	}
	
	@Override
	public void setTechnical_Support_Email(String Technical_Support_Email) {
		this.Technical_Support_Email = Technical_Support_Email;
	}
	
	@Override
	public String getTechnical_Support_Phone() {
		return Technical_Support_Phone;
	}
	
	@Override
	public void setTechnical_Support_Phone(String Technical_Support_Phone) {
		this.Technical_Support_Phone = Technical_Support_Phone;
	}
	
	@Override
	public String getEndpoint() {
		return Endpoint;
	}
	
	@Override
	public void setEndpoint(String Endpoint) {
		this.Endpoint = Endpoint;
	}
	
	@Override
	public String getARIS_GUID() {
		return ARIS_GUID;
	}
	
	@Override
	public void setARIS_GUID(String ARIS_GUID) {
		this.ARIS_GUID = ARIS_GUID;
	}
	
	@Override
	public String getARISPublisherURL() {
		return ARISPublisherURL;
	}
	
	@Override
	public void setARISPublisherURL(String ARISPublisherURL) {
		this.ARISPublisherURL = ARISPublisherURL;
	}
	
	@Override
	public Collection<String> getDocumentationURL() {
		return DocumentationURL;
	}
	
	/**
	 * Stores the caller's collection itself, not a copy. Passing null clears the URLs, and
	 * getDocumentationURL then returns null rather than an empty collection.
	 */
	@Override
	public void setDocumentationURL(Collection<String> DocumentationURL) {
		this.DocumentationURL = DocumentationURL;
	}
	
	@Override
	public String getVCSLocation() {
		return VCSLocation;
	}
	
	@Override
	public void setVCSLocation(String VCSLocation) {
		this.VCSLocation = VCSLocation;
	}
	
	@Override
	public String getDigest() {
		return Digest;
	}
	
	@Override
	public void setDigest(String Digest) {
		this.Digest = Digest;
	}
	
	@Override
	public String getHasURI() {
		return HasURI;
	}
	
	@Override
	public void setHasURI(String HasURI) {
		this.HasURI = HasURI;
	}
	
	@Override
	public Boolean getModifiable() {
		return Modifiable;
	}
	
	@Override
	public void setModifiable(Boolean Modifiable) {
		this.Modifiable = Modifiable;
	}
	
	@Override
	public String getNSName() {
		return NSName;
	}
	
	@Override
	public void setNSName(String NSName) {
		this.NSName = NSName;
	}
	
	@Override
	public Collection<String> getOriginURI() {
		return OriginURI;
	}
	
	@Override
	public void setOriginURI(Collection<String> OriginURI) {
		this.OriginURI = OriginURI;
	}
	
	@Override
	public Collection<RegistryBean> getHasPolicyAttachment() {
		return hasPolicyAttachment;
	}
	
	@Override
	public void setHasPolicyAttachment(Collection<RegistryBean> hasPolicyAttachment) {
		this.hasPolicyAttachment = hasPolicyAttachment;
	}
	
	@Override
	public Collection<RegistryBean> getUses() {
		return Uses;
	}
	
	@Override
	public void setUses(Collection<RegistryBean> Uses) {
		this.Uses = Uses;
	}
	
	@Override
	public Collection<RegistryBean> getImplements() {
		return Implements;
	}
	
	@Override
	public void setImplements(Collection<RegistryBean> Implements) {
		this.Implements = Implements;
	}
	
	@Override
	public Collection<RegistryBean> getDeploy_On() {
		return Deploy_On;
	}
	
	@Override
	public void setDeploy_On(Collection<RegistryBean> Deploy_On) {
		this.Deploy_On = Deploy_On;
	}
	
	@Override
	public Collection<ExternalLink> getFunctional_Requirements() {
		return Functional_Requirements;
	}
	
	@Override
	public void setFunctional_Requirements(Collection<ExternalLink> Functional_Requirements) {
		this.Functional_Requirements = Functional_Requirements;
	}
	
	@Override
	public Collection<ExternalLink> getNon_Functional_Requirements() {
		return Non_Functional_Requirements;
	}
	
	@Override
	public void setNon_Functional_Requirements(Collection<ExternalLink> Non_Functional_Requirements) {
		this.Non_Functional_Requirements = Non_Functional_Requirements;
	}
	
	@Override
	public Collection<ExternalLink> getError_MessagesAndCodes() {
		return Error_MessagesAndCodes;
	}
	
	@Override
	public void setError_MessagesAndCodes(Collection<ExternalLink> Error_MessagesAndCodes) {
		this.Error_MessagesAndCodes = Error_MessagesAndCodes;
	}
	
	@Override
	public Collection<ExternalLink> getUsage_Examples() {
		return Usage_Examples;
	}
	
	@Override
	public void setUsage_Examples(Collection<ExternalLink> Usage_Examples) {
		this.Usage_Examples = Usage_Examples;
	}
	
	@Override
	public Collection<ExternalLink> getRelease_Notes() {
		return Release_Notes;
	}
	
	@Override
	public void setRelease_Notes(Collection<ExternalLink> Release_Notes) {
		this.Release_Notes = Release_Notes;
	}
	
	@Override
	public Collection<ExternalLink> getSchema() {
		return Schema;
	}
	
	@Override
	public void setSchema(Collection<ExternalLink> Schema) {
		this.Schema = Schema;
	}
	
	@Override
	public ExternalLink getWS_I_Compliance_Report() {
		return WS_I_Compliance_Report;
	}
	
	@Override
	public void setWS_I_Compliance_Report(ExternalLink WS_I_Compliance_Report) {
		this.WS_I_Compliance_Report = WS_I_Compliance_Report;
	}
	
	@Override
	public Concept getReusable_State() {
		return Reusable_State;
	}
	
	@Override
	public void setReusable_State(Concept Reusable_State) {
		this.Reusable_State = Reusable_State;
	}
	
	@Override
	public Concept getPublish_Status() {
		return Publish_Status;
	}
	
	@Override
	public void setPublish_Status(Concept Publish_Status) {
		this.Publish_Status = Publish_Status;
	}
	
	@Override
	public Concept getConsumer_Provider_Aspect() {
		return Consumer_Provider_Aspect;
	}
	
	@Override
	public void setConsumer_Provider_Aspect(Concept Consumer_Provider_Aspect) {
		this.Consumer_Provider_Aspect = Consumer_Provider_Aspect;
	}
	
	@Override
	public Concept getType_of_IS_Service_Interface() {
		return Type_of_IS_Service_Interface;
	}
	
	@Override
	public void setType_of_IS_Service_Interface(Concept Type_of_IS_Service_Interface) {
		this.Type_of_IS_Service_Interface = Type_of_IS_Service_Interface;
	}
	
	@Override
	public Collection<Concept> getProduct() {
		return Product;
	}
	
	/**
	 * Replaces the whole product list. An empty collection stays stored as empty, while null
	 * leaves getProduct returning null, so callers iterating the result must handle both.
	 */
	@Override
	public void setProduct(Collection<Concept> Product) {
		this.Product = Product;
	}
}
