/*
 * Types an IS service as an Operation record. Operation's annotated getters match every accessor
 * from HasInputOutput, IsModifiable, ISNSBean, HasNSName and HasOriginURI, so no members are
 * added. A plain Operation shares the object type name, but IS_Service has its own concept key and
 * IS_ServiceImpl.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.ClassifiedInstance;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.is.metadata.beans.impl.IS_ServiceImpl;

@RegistryObject(objectTypeName = "{http://namespaces.CentraSite.com/Schema}Operation")
@Bean(implementation = IS_ServiceImpl.class)
@ClassifiedInstance(conceptKey = "uddi:3a2f74a7-022c-11e0-9cbe-bd24b3b0f735", beanType = IS_Service.class)
public interface IS_Service extends Operation, HasInputOutput,
IsModifiable, ISNSBean, HasNSName, HasOriginURI {

}
