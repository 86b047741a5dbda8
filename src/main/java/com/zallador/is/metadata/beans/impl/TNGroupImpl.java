/*
 * Holds the attribute values of one group registry entry as a plain bean over RegistryEntryImpl.
 * Each setter stores its argument unchanged and each getter returns it.
 */
package com.zallador.is.metadata.beans.impl;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryEntryImpl;
import com.zallador.is.metadata.beans.TNGroup;

import java.util.Collection;

public class TNGroupImpl extends RegistryEntryImpl implements TNGroup{

	private String hasURI;
	private String VCSLocation;
	/**
	 * DeployedOn is one RegistryBean here rather than a collection. Members go in HasMember, a
	 * collection stored by reference and shared with whoever passed it.
	 */
	private RegistryBean DeployedOn;
	private Collection<RegistryBean> HasMember;
	
	@Override
	public String getHasURI() {
		return hasURI;
	}
	@Override
	public void setHasURI(String hasURI) {
		this.hasURI = hasURI;
	}
	@Override
	public String getVCSLocation() {
		return VCSLocation;
	}
	@Override
	public void setVCSLocation(String vCSLocation) {
		VCSLocation = vCSLocation;
	}
	@Override
	public RegistryBean getDeployedOn() {
		return DeployedOn;
	}
	@Override
	public void setDeployedOn(RegistryBean deployedOn) {
		DeployedOn = deployedOn;
	}
	@Override
	public Collection<RegistryBean> getHasMember() {
		return HasMember;
	}
	@Override
	public void setHasMember(Collection<RegistryBean> hasMember) {
		HasMember = hasMember;
	}
	
	
}
