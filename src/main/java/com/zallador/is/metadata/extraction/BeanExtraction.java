/*
 * Interface for building registry beans from assets and publishing them. BeansUtil uses
 * createReferenceBean to get the bean linked as a signature or specification, and
 * getExistingBean(Asset) to find a bean that already exists for a dependent node, treating null as
 * no bean.
 */
package com.zallador.is.metadata.extraction;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.metadata.Registry;

import java.util.Collection;
import java.util.List;

public interface BeanExtraction {

	Collection<RegistryBean> getBeans();

	RegistryBean createReferenceBean(Asset asset) throws BeanExtractionException;

	RegistryBean getReferenceBean(Asset asset);

	RegistryBean getPublishBean(Asset asset) throws BeanExtractionException;
	
	List<? extends RegistryBean> getExistingBeans(Asset asset);
	
	RegistryBean getExistingBean(Asset asset);

	RegistryBean getExistingBean(Class beanClass, String name);
	
	RegistryBean getBean(Asset asset);

	void publish() throws APException;

	Concept getConcept(String name);


	boolean isForReuse();
	
	Registry getBeanRegistry();

}
