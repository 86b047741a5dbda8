/*
 * Types an IS server as an ApplicationServer record that also exposes ISBean and HasProduct.
 * ApplicationServer's annotated HasURI and Product getters match those signatures, so nothing is
 * added. Its concept key differs from that of IS_Connection, which shares the object type name.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.ClassifiedInstance;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.is.metadata.beans.impl.IS_ServerImpl;

@RegistryObject(objectTypeName = "{http://namespaces.CentraSite.com/Schema}ApplicationServer")
@Bean(implementation = IS_ServerImpl.class)
@ClassifiedInstance(conceptKey = "uddi:3a31e5a7-022c-11e0-9cbe-d191780121e7", beanType = IS_Server.class)
public interface IS_Server extends ApplicationServer, ISBean, HasProduct {

}
