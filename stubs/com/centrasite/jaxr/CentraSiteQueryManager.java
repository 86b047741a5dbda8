package com.centrasite.jaxr;

import java.util.Collection;
import java.util.Collections;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;

/**
 * Stand-in for the registry client's query manager, answered from the file-kept registry:
 * getRegistryObject by key and findObjects by object type, name patterns and
 * classifications. The other JAXR queries raise UnsupportedCapabilityException.
 */
public interface CentraSiteQueryManager extends BusinessQueryManager {

	/** Find qualifiers that ask for no particular order. */
	Collection<String> NO_SORT_QUALIFIER = Collections.emptyList();

	/**
	 * Finds the objects of the given type whose name matches one of the name patterns (SQL
	 * LIKE, any name if none are given) and that carry every given classification. External
	 * identifiers, specifications and external links are not kept by the file registry and
	 * must be null or empty.
	 */
	BulkResponse findObjects(Collection<?> findQualifiers, String objectType, Collection<?> namePatterns,
			Collection<?> externalIdentifiers, Collection<?> classifications, Collection<?> specifications,
			Collection<?> externalLinks) throws JAXRException;
}
