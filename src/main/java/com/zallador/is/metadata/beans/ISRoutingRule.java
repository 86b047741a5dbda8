/*
 * Maps a routing rule onto the ISRoutingRule object type in the webMethods metadata namespace,
 * implemented by ISRoutingRuleImpl. It inherits unannotated accessors from ISNSBean and HasNSName
 * and redeclares each one here with its slot, relationship or classification annotation. It then
 * adds its own Subscribes To, Triggers and Uses Connection relationships and a routing rule type
 * classification. Its slots use the same webMethods namespace as the object type, not the
 * CentraSite Schema namespace that ApplicationServer and Operation use.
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
import com.zallador.is.metadata.beans.impl.ISRoutingRuleImpl;

import java.util.Collection;

@RegistryObject(objectTypeName = "{http://namespaces.zallador.com/webMethods/metadata}ISRoutingRule")
@Bean(implementation = ISRoutingRuleImpl.class)
public interface ISRoutingRule extends RegistryEntry, ISNSBean, HasNSName {

	/**
	 * Redeclaring the inherited ISBean getter is what attaches this slot annotation; without the
	 * redeclaration, the method would exist only in its unannotated form from ISBean.
	 */
	@Slot(name = "{http://namespaces.zallador.com/webMethods/metadata}HasURI")
	public String getHasURI();

	public void setHasURI(String value);

	@Slot(name = "{http://namespaces.zallador.com/webMethods/metadata}Digest")
	public String getDigest();

	public void setDigest(String value);

	@Slot(name = "{http://namespaces.zallador.com/webMethods/metadata}NSName")
	public String getNSName();

	public void setNSName(String value);

	/**
	 * These three relationships are multi-valued and accept any RegistryBean, and none of them
	 * comes from an inherited interface.
	 */
	@Relationship(attributeName = "Subscribes To", targetTypes = RegistryBean.class)
	public Collection<RegistryBean> getSubscribes_To();

	public void setSubscribes_To(Collection<RegistryBean> value);

	@Relationship(attributeName = "Triggers", targetTypes = RegistryBean.class)
	public Collection<RegistryBean> getTriggers();

	public void setTriggers(Collection<RegistryBean> value);

	@Relationship(attributeName = "Uses Connection", targetTypes = RegistryBean.class)
	public Collection<RegistryBean> getUses_Connection();

	public void setUses_Connection(Collection<RegistryBean> value);

	/**
	 * A redeclared inherited getter must keep a return type compatible with ISNSBean's, so Deploy
	 * On stays a collection of RegistryBean.
	 */
	@Relationship(attributeName = "Deploy On", targetTypes = RegistryBean.class)
	public Collection<RegistryBean> getDeploy_On();

	public void setDeploy_On(Collection<RegistryBean> value);

	@ClassificationAttribute(attributeName = "Reusable State", targetType = Concept.class)
	public Concept getReusable_State();

	public void setReusable_State(Concept value);

	@ClassificationAttribute(attributeName = "Publish Status", targetType = Concept.class)
	public Concept getPublish_Status();

	public void setPublish_Status(Concept value);

	/**
	 * Unlike Reusable State and Publish Status, the routing rule type and Product are collections,
	 * so a rule can carry several concepts in each.
	 */
	@ClassificationAttribute(attributeName = "Type of IS Routing Rule", targetType = Concept.class)
	public Collection<Concept> getType_of_IS_Routing_Rule();

	public void setType_of_IS_Routing_Rule(Collection<Concept> value);

	@ClassificationAttribute(attributeName = "Product", targetType = Concept.class)
	public Collection<Concept> getProduct();

	public void setProduct(Collection<Concept> value);

}
