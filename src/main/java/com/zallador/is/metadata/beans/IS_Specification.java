/*
 * Types an IS specification as an XMLSchema record with in/out links, the modifiable flag and the
 * ISNSBean, NSName and OriginURI accessors, and adds no members. IS_Type_Definition uses the same
 * object type name with a different concept key.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.ClassifiedInstance;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.is.metadata.beans.impl.IS_SpecificationImpl;

@RegistryObject(objectTypeName = "{http://namespaces.CentraSite.com/Schema}XMLSchema")
@Bean(implementation = IS_SpecificationImpl.class)
@ClassifiedInstance(conceptKey = "uddi:3b6312a7-022c-11e0-9cbe-a7a42c5fe1a5", beanType = IS_Specification.class)
public interface IS_Specification extends
XMLSchema, HasInputOutput, IsModifiable, ISNSBean, HasNSName, HasOriginURI {

}
