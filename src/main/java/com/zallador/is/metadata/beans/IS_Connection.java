/*
 * Types an IS connection as an ApplicationServer record with ISNSBean and HasNSName.
 * ApplicationServer's annotated getters already match those signatures, so no members are added.
 * It shares its object type name with ApplicationServer and IS_Server but has its own concept key.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.ClassifiedInstance;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.is.metadata.beans.impl.IS_ConnectionImpl;

@RegistryObject(objectTypeName = "{http://namespaces.CentraSite.com/Schema}ApplicationServer")
@Bean(implementation = IS_ConnectionImpl.class)
@ClassifiedInstance(conceptKey = "uddi:3b147d77-022c-11e0-9cbe-b1c90548ccd3", beanType = IS_Connection.class)
public interface IS_Connection extends ApplicationServer, ISNSBean, HasNSName {

}
