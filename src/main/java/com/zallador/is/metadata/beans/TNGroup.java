/*
 * Declares the TN group asset as a RegistryEntry bean backed by TNGroupImpl, with two slots in the
 * webMethods metadata namespace and two relationships, each mapped through the annotation on its
 * getter.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryEntry;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Relationship;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Slot;
import com.zallador.is.metadata.beans.impl.TNGroupImpl;

import java.util.Collection;

/**
 * Represents a <code>TNGroup</code> asset.
 * 
 *
 */
@RegistryObject(objectTypeName = "{http://namespaces.zallador.com/webMethods/metadata}TNGroup")
@Bean(implementation=TNGroupImpl.class)
public interface TNGroup extends RegistryEntry {
	
	// Slots
	@Slot(name = "{http://namespaces.zallador.com/webMethods/metadata}hasURI")
	public String getHasURI();
	
	public void setHasURI(String hasURI);
	
	@Slot(name="{http://namespaces.zallador.com/webMethods/metadata}VCSLocation")
	public String getVCSLocation();
	
	public void setVCSLocation(String vCSLocation);
	
	// Relationships
	
	@Relationship(attributeName="DeployedOn", targetTypes=RegistryBean.class)
	public RegistryBean getDeployedOn();
	
	/**
	 * DeployedOn holds one RegistryBean, whereas HasMember below holds a collection.
	 */
	public void setDeployedOn(RegistryBean deployedOn);
	
	@Relationship(attributeName="HasMember", targetTypes=RegistryBean.class) 
	public Collection<RegistryBean> getHasMember();
	
	/**
	 * Both relationships name RegistryBean as the target type, so neither the members nor the
	 * deployment target is narrowed to a subtype here.
	 */
	public void setHasMember(Collection<RegistryBean> hasMember);
	
	
}
