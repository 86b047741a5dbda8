/*
 * Maps an operation onto the CentraSite Schema Operation object type, implemented by
 * OperationImpl, with every getter annotated as a slot, relationship or classification attribute.
 * Its getters match the signatures in ISNSBean, HasInputOutput, IsModifiable, HasNSName and
 * HasOriginURI, which lets IS_Service extend it together with those mixins without redeclaring
 * anything. Setters are unannotated and mirror their getters.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryEntry;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.ClassificationAttribute;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Relationship;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Slot;
import com.zallador.is.metadata.beans.impl.OperationImpl;

import java.util.Collection;

@RegistryObject(objectTypeName = "{http://namespaces.CentraSite.com/Schema}Operation")
@Bean(implementation = OperationImpl.class)
public interface Operation extends RegistryEntry {

	/**
	 * VCSLocation is the only slot here with no counterpart in the mixin interfaces.
	 */
	@Slot(name = "{http://namespaces.CentraSite.com/Schema}VCSLocation")
	public String getVCSLocation();

	public void setVCSLocation(String value);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}Digest")
	public String getDigest();

	public void setDigest(String value);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}HasURI")
	public String getHasURI();

	public void setHasURI(String value);

	/**
	 * The Boolean wrapper type allows the getter to return null as well as true or false.
	 */
	@Slot(name = "{http://namespaces.CentraSite.com/Schema}Modifiable")
	public Boolean getModifiable();

	public void setModifiable(Boolean value);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}NSName")
	public String getNSName();

	public void setNSName(String value);

	@Slot(name = "{http://namespaces.CentraSite.com/Schema}OriginURI")
	public Collection<String> getOriginURI();

	public void setOriginURI(Collection<String> value);

	/**
	 * HasInOut, HasInput and HasOutput are single RegistryBean links, while Has Parent and Uses
	 * are collections; only Has Parent has a space in its attribute name.
	 */
	@Relationship(attributeName = "HasInOut", targetTypes = RegistryBean.class)
	public RegistryBean getHasInOut();

	public void setHasInOut(RegistryBean value);

	@Relationship(attributeName = "Has Parent", targetTypes = RegistryBean.class)
	public Collection<RegistryBean> getHas_Parent();

	public void setHas_Parent(Collection<RegistryBean> value);

	@Relationship(attributeName = "Uses", targetTypes = RegistryBean.class)
	public Collection<RegistryBean> getUses();

	public void setUses(Collection<RegistryBean> value);

	@Relationship(attributeName = "HasInput", targetTypes = RegistryBean.class)
	public RegistryBean getHasInput();

	public void setHasInput(RegistryBean value);

	@Relationship(attributeName = "HasOutput", targetTypes = RegistryBean.class)
	public RegistryBean getHasOutput();

	public void setHasOutput(RegistryBean value);

	/**
	 * Deploy On names IS_Server as its target type, but the getter still returns RegistryBean
	 * elements, so callers that need IS_Server members must cast each one.
	 */
	@Relationship(attributeName = "Deploy On", targetTypes = IS_Server.class)
	public Collection<RegistryBean> getDeploy_On();

	public void setDeploy_On(Collection<RegistryBean> value);

	@ClassificationAttribute(attributeName = "Reusable State", targetType = Concept.class)
	public Concept getReusable_State();

	public void setReusable_State(Concept value);

	@ClassificationAttribute(attributeName = "Publish Status", targetType = Concept.class)
	public Concept getPublish_Status();

	public void setPublish_Status(Concept value);

	/**
	 * Type of IS Service and Product are multi-valued classifications, while Reusable State and
	 * Publish Status each hold one Concept.
	 */
	@ClassificationAttribute(attributeName = "Type of IS Service", targetType = Concept.class)
	public Collection<Concept> getType_of_IS_Service();

	public void setType_of_IS_Service(Collection<Concept> value);

	@ClassificationAttribute(attributeName = "Product", targetType = Concept.class)
	public Collection<Concept> getProduct();

	public void setProduct(Collection<Concept> value);

}
