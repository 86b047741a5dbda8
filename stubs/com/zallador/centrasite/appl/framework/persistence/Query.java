package com.zallador.centrasite.appl.framework.persistence;

import com.zallador.centrasite.appl.framework.CSAppFrameworkException;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;

import java.util.List;

import javax.xml.registry.JAXRException;

/**
 * Stand-in for the registry application framework's query: code run by the bean pool with
 * the JAXR managers of its connection, returning beans.
 */
public interface Query<T extends RegistryBean> {

	List<T> run(QueryContext context) throws JAXRException, CSAppFrameworkException;
}
