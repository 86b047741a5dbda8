/*
 * Registers a WSDL as a web service in the registry, and removes registered services by key or by
 * name and namespace. Every operation takes a JAXRAccessor from the BeanExtraction's registry and
 * closes it in a finally block, so each call opens and releases its own accessor. The extraction
 * is either supplied by the caller or comes from a new CSConnection on the registry that
 * CSRegistryManager caches for the URL.
 */
package com.zallador.is.metadata.centrasite;

import com.centrasite.jaxr.CentraSiteRegistryService;
import com.centrasite.jaxr.JAXRAccessor;
import com.centrasite.jaxr.webservice.WebServiceAdministrator;
import com.centrasite.jaxr.webservice.WebServiceRegistrator;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.ProductType;
import com.zallador.metadata.Registry;
import com.zallador.metadata.RegistryException;

import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.Service;

public class WSDLPublisher {

	private BeanExtraction beanExtr;
	private final String    url;
	private final String	user;
	private final String	password;
	
	/**
	 * Reuses an existing extraction and copies the URL, user and password from its registry at
	 * this point.
	 */
	public WSDLPublisher(BeanExtraction beanExtr) {
		this.beanExtr = beanExtr;
		Registry registry = beanExtr.getBeanRegistry();
		this.url = registry.getURL();
		this.user = registry.getUsername();
		this.password = registry.getPassword();
	}
	
	/**
	 * Takes the bean extraction of a connection to the registry at the URL, with the user and
	 * password.
	 */
	public WSDLPublisher(String url, String user, String password) throws RegistryException {
		this.url = url;
		this.user = user;
		this.password = password;
		this.beanExtr = new CSConnection(CSRegistryManager.getInstance().getRegistry(url), user, password).getBeanExtraction();
	}
	
	/**
	 * Registers the WSDL under the caller's organization and labels it with the name of the
	 * concept that ProductType.WEBMETHODS_INTEGRATION_SERVER resolves to. Any failure, including
	 * in the registration itself, becomes APException.
	 */
	public void publish(String wsdlURL) throws APException {
		JAXRAccessor jaxrA = null;
		Registry registry = beanExtr.getBeanRegistry();
		try {
			jaxrA = registry.getJAXRAccessor();
			// The cast requires the accessor's registry service to be a CentraSiteRegistryService,
			// through which the caller's organization is read.
			CentraSiteRegistryService crs = (CentraSiteRegistryService) jaxrA.getRegSrv();
			Organization org = crs.getCaller().getOrganization();
			Concept is = ProductType.WEBMETHODS_INTEGRATION_SERVER.getAsConcept(beanExtr);
			WebServiceRegistrator wsr = new WebServiceRegistrator(wsdlURL, jaxrA);
			wsr.setOrganization(org);
			wsr.setProductConcept(is.getName());
			wsr.register();
		} catch (Exception e) {
			throw new APException(e);
		} finally {
			// jaxrA stays null if getJAXRAccessor throws, so this check avoids a
			// NullPointerException and the original error is still reported.
			if (jaxrA != null) jaxrA.close();
		}
	}
	
	/**
	 * Returns whatever removeServiceByID reports for that key.
	 */
	public boolean retractByID(String wsGUID) throws APException {
		JAXRAccessor jaxrA = null;
		Registry registry = beanExtr.getBeanRegistry();
		try {
			jaxrA = registry.getJAXRAccessor();
			WebServiceAdministrator wsa = new WebServiceAdministrator(jaxrA);
			return wsa.removeServiceByID(wsGUID);
		} catch (Exception e) {
			throw new APException(e);
		} finally {
			if (jaxrA != null) jaxrA.close();
		}
	}
	
	/**
	 * Returns false without removing anything when no service matches the name and namespace, or
	 * when its key has no id; otherwise returns the removal result.
	 */
	public boolean retractByName(String name, String namespace) throws APException {
		JAXRAccessor jaxrA = null;
		Registry registry = beanExtr.getBeanRegistry();
		boolean result = false;
		try {
			jaxrA = registry.getJAXRAccessor();
			WebServiceAdministrator wsa = new WebServiceAdministrator(jaxrA);
			Service svc = wsa.findWebServiceByNamespace(name, namespace);
			if (svc != null) {
				String wsGUID = svc.getKey().getId();
				if (wsGUID != null) result = wsa.removeServiceByID(wsGUID);
			}
			return result;
		} catch (Exception e) {
			throw new APException(e);
		} finally {
			if (jaxrA != null) jaxrA.close();
		}
	}

}
