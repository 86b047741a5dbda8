/*
 * Holds the attribute values of one TNDocumentType registry entry as a plain bean over
 * RegistryEntryImpl. Each setter stores its argument unchanged, null included, and each getter
 * returns that stored value.
 */
package com.zallador.is.metadata.beans.impl;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryEntryImpl;
import com.zallador.is.metadata.beans.TNDocumentType;

import java.util.Collection;

public class TNDocumentTypeImpl extends RegistryEntryImpl implements TNDocumentType{

	private String hasURI;
	private String uniqueID;
	private String VCSLocation;
	/**
	 * The field is named DeployedOn, but callers only see it through getDeployed_On and
	 * setDeployed_On.
	 */
	private Collection<RegistryBean> DeployedOn;
	private Concept Reusable_State;
	private Concept Publish_Status;
	/**
	 * Product is a single Concept here, whereas the service and schema beans hold Product as a
	 * collection.
	 */
	private Concept Product;
	private Concept TNAssetType;
	
	
	@Override
	public String getHasURI() {
		return hasURI;
	}
	@Override
	public void setHasURI(String hasURI) {
		this.hasURI = hasURI;
	}
	@Override
	public String getUniqueID() {
		return uniqueID;
	}
	@Override
	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}
	@Override
	public String getVCSLocation() {
		return VCSLocation;
	}
	/**
	 * Parameter names here differ from the fields only in case, as with vCSLocation against
	 * VCSLocation, so the bare assignment reaches the field. A parameter renamed to the exact
	 * field name would need this. in front.
	 */
	@Override
	public void setVCSLocation(String vCSLocation) {
		VCSLocation = vCSLocation;
	}
	@Override
	public Collection<RegistryBean> getDeployed_On() {
		return DeployedOn;
	}
	@Override
	public void setDeployed_On(Collection<RegistryBean> deployedOn) {
		DeployedOn = deployedOn;
	}
	@Override
	public Concept getReusable_State() {
		return Reusable_State;
	}
	@Override
	public void setReusable_State(Concept reusable_State) {
		Reusable_State = reusable_State;
	}
	@Override
	public Concept getPublish_Status() {
		return Publish_Status;
	}
	@Override
	public void setPublish_Status(Concept publish_Status) {
		Publish_Status = publish_Status;
	}
	@Override
	public Concept getProduct() {
		return Product;
	}
	@Override
	public void setProduct(Concept product) {
		Product = product;
	}
	@Override
	public Concept getTNAssetType() {
		return TNAssetType;
	}
	@Override
	public void setTNAssetType(Concept TNassetType) {
		TNAssetType = TNassetType;
	}
	
	
}
