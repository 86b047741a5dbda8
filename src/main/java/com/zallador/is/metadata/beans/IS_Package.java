/*
 * Combines the Package bean with the ISNSBean accessors and adds no members. It is bound to the
 * unqualified Package object type and to IS_PackageImpl, and its ClassifiedInstance annotation
 * ties it to a concept key with this interface as the bean type.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.ClassifiedInstance;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.is.metadata.beans.impl.IS_PackageImpl;

@RegistryObject(objectTypeName = "Package")
@Bean(implementation = IS_PackageImpl.class)
@ClassifiedInstance(conceptKey = "uddi:3ba10607-022c-11e0-9cbe-a404703cdb70", beanType = IS_Package.class)
public interface IS_Package extends com.zallador.is.metadata.beans.Package, ISNSBean {

}
