/*
 * Finds registry services classified under a given XML namespace and local name, and returns them
 * as Service beans. run wraps a JAXR search in a Query and hands it to the registry taken from the
 * BeanExtraction. It then converts each JAXR service it finds to a bean by reading the service's
 * key from the query context's bean pool.
 */
package com.zallador.is.metadata.centrasite;

import com.centrasite.jaxr.CentraSiteQueryManager;
import com.zallador.centrasite.appl.framework.CSAppFrameworkException;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.persistence.Query;
import com.zallador.centrasite.appl.framework.persistence.QueryContext;
import com.zallador.is.metadata.beans.Service;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.metadata.Registry;
import com.zallador.metadata.RegistryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.JAXRException;
import javax.xml.registry.LifeCycleManager;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;

public class QueryRunner
{
  private Registry	registry;

  /**
   * Takes the registry once, at construction; every later run uses that same registry.
   */
  public QueryRunner(BeanExtraction beanExtr)
  {
    registry = beanExtr.getBeanRegistry();
  }

  public List<? extends RegistryBean> run(String namespace, String localName) throws Exception
  {
    try
    {
      Query<Service> jaxrQuery = new Query<Service>()
      {
        @SuppressWarnings("unchecked")
        public List<Service> run(QueryContext pContext) throws JAXRException, CSAppFrameworkException
        {
          CentraSiteQueryManager cqm = (CentraSiteQueryManager) pContext.getBusinessQueryManager();
          LifeCycleManager lcm = pContext.getBusinessLifeCycleManager();

          // Looks up the UDDI namespace and local-name classification schemes by their keys, and
          // the casts require the returned objects to be ClassificationSchemes.
          ClassificationScheme csNamespace = (ClassificationScheme) cqm.getRegistryObject("uddi:uddi.org:xml:namespace");
          ClassificationScheme csLocalname = (ClassificationScheme) cqm.getRegistryObject("uddi:uddi.org:xml:localname");

          ArrayList<Classification> classifications = new ArrayList<Classification>();
          // The (String) null name selects the String overload of createClassification. The value
          // carries the namespace or local name to match.
          Classification cNamespace = lcm.createClassification(csNamespace, (String) null, namespace);
          Classification cLocalname = lcm.createClassification(csLocalname, (String) null, localName);
          classifications.add(cNamespace);
          classifications.add(cLocalname);

          // Searches Service objects with both classifications, no sort qualifier and null for the
          // remaining criteria.
          BulkResponse br = cqm.findObjects(CentraSiteQueryManager.NO_SORT_QUALIFIER, "Service", null, null, classifications, null, null);

          List<Service> result = new ArrayList<Service>();
          Collection<javax.xml.registry.infomodel.Service> services = (Collection<javax.xml.registry.infomodel.Service>) br.getCollection();
          for (javax.xml.registry.infomodel.Service jaxrService : services)
          {
            // Each JAXR service is read again by its key id as the framework Service bean, and
            // results keep the order the search returned.
            String id = jaxrService.getKey().getId();
            Service resultService = pContext.getBeanPool().read(Service.class, id);
            result.add(resultService);
          }

          return result;
        }
      };
      return registry.runQuery((Query<? extends RegistryBean>) jaxrQuery);
    }
    catch (RegistryException re)
    {
      // Only RegistryException is wrapped in APException; other exceptions propagate as thrown.
      throw new APException(re);
    }
  }
}
