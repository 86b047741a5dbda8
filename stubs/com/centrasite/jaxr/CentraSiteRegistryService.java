package com.centrasite.jaxr;

import javax.xml.registry.JAXRException;
import javax.xml.registry.RegistryService;
import javax.xml.registry.infomodel.User;

/**
 * Stand-in for the registry client's registry service over the file-kept registry.
 */
public interface CentraSiteRegistryService extends RegistryService {

	/** The user of the connection; its organization is the one kept for that user name. */
	User getCaller() throws JAXRException;
}
