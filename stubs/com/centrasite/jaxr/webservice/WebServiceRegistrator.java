package com.centrasite.jaxr.webservice;

import com.centrasite.jaxr.JAXRAccessor;
import com.centrasite.jaxr.RegistryStore;

import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Organization;

/**
 * Stand-in for the registry client's web service registrator: reads a WSDL (wsdl4j) and
 * keeps each of its services in the file-kept registry as a Service object classified by
 * its namespace and local name (the canonical UDDI taxonomies), under the given
 * organization and product. A service already registered under the same namespace and
 * local name is replaced in place, keeping its key.
 */
public class WebServiceRegistrator {

	public static final String NAMESPACE_SCHEME = "uddi:uddi.org:xml:namespace";
	public static final String LOCALNAME_SCHEME = "uddi:uddi.org:xml:localname";
	public static final String PRODUCT_SCHEME = "Products";

	private final String wsdlURL;
	private final JAXRAccessor accessor;
	private Organization organization;
	private String productConcept;

	public WebServiceRegistrator(String wsdlURL, JAXRAccessor accessor) {
		this.wsdlURL = wsdlURL;
		this.accessor = accessor;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	public void setProductConcept(String productConcept) {
		this.productConcept = productConcept;
	}

	public void register() throws JAXRException {
		Definition def;
		try {
			WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
			reader.setFeature("javax.wsdl.verbose", false);
			def = reader.readWSDL(wsdlURL);
		} catch (WSDLException e) {
			throw new JAXRException("cannot read WSDL " + wsdlURL, e);
		}
		RegistryStore store = accessor.getConnection().getStore();
		String orgKey = (organization == null || organization.getKey() == null) ? null : organization.getKey().getId();
		Map<?, ?> services = def.getAllServices();
		synchronized (store) {
			for (Object o : services.values()) {
				javax.wsdl.Service svc = (javax.wsdl.Service) o;
				QName name = svc.getQName();
				String id = WebServiceAdministrator.findServiceKey(store, name.getLocalPart(), name.getNamespaceURI());
				if (id == null) {
					id = "uddi:" + UUID.randomUUID();
				}
				Properties rec = new Properties();
				rec.setProperty(RegistryStore.OBJECT_TYPE, "Service");
				rec.setProperty(RegistryStore.NAME, name.getLocalPart());
				if (svc.getDocumentationElement() != null) {
					rec.setProperty(RegistryStore.DESCRIPTION, svc.getDocumentationElement().getTextContent().trim());
				}
				if (orgKey != null) {
					rec.setProperty(RegistryStore.ORGANIZATION, orgKey);
				}
				rec.setProperty("wsdlURL", wsdlURL);
				RegistryStore.addClassification(rec, NAMESPACE_SCHEME, name.getNamespaceURI());
				RegistryStore.addClassification(rec, LOCALNAME_SCHEME, name.getLocalPart());
				if (productConcept != null) {
					RegistryStore.addClassification(rec, PRODUCT_SCHEME, productConcept);
				}
				store.write(id, rec);
			}
		}
	}
}
