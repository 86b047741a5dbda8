/*
 * Types an IS type definition as an XMLSchema record with the modifiable flag and the ISNSBean,
 * NSName and OriginURI accessors. Unlike IS_Specification, which shares its object type name, it
 * does not extend HasInputOutput, and it adds one slot of its own.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.ClassifiedInstance;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Slot;
import com.zallador.is.metadata.beans.impl.IS_Type_DefinitionImpl;

import java.util.Collection;

@RegistryObject(objectTypeName = "{http://namespaces.CentraSite.com/Schema}XMLSchema")
@Bean(implementation = IS_Type_DefinitionImpl.class)
@ClassifiedInstance(conceptKey = "uddi:3a2d2ab7-022c-11e0-9cbe-eeb8bede1307", beanType = IS_Type_Definition.class)
public interface IS_Type_Definition extends XMLSchema, IsModifiable, ISNSBean, HasNSName, HasOriginURI {

	/**
	 * The is-element slot is qualified with the webMethods metadata namespace and holds several
	 * values, each typed String by targetType.
	 */
	@Slot(name = "{http://namespaces.zallador.com/webMethods/metadata}is-element", targetType = String.class )
	public Collection<String> getIs_element();

	public void setIs_element(Collection<String> value);

}
