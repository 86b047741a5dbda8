package com.zallador.is.metadata.beans.impl;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryEntryImpl;
import com.zallador.is.metadata.beans.ISRoutingRule;

import java.util.Collection;

/**
 * This is a base class representing the ISRoutingRule static business object
 */
public class ISRoutingRuleImpl extends RegistryEntryImpl implements ISRoutingRule {

    /**
     * Digest, HasURI, NSName, Deploy_On, Reusable_State, Publish_Status and Product repeat the
     * same fields declared in the other bean classes here, because this class extends
     * RegistryEntryImpl directly and shares no base with them.
     */
    private String Digest;
    private String HasURI;
    private String NSName;
    /**
     * Subscribes_To, Triggers and Uses_Connection hold references to other registry beans; a null
     * field and an empty collection are kept as two different states.
     */
    private Collection<RegistryBean> Subscribes_To;
    private Collection<RegistryBean> Triggers;
    private Collection<RegistryBean> Uses_Connection;
    private Collection<RegistryBean> Deploy_On;
    private Concept Reusable_State;
    private Concept Publish_Status;
    /**
     * The field is named Type_of_IS_Routing_Rule with a lower-case "of", unlike
     * Type_Of_IS_Connection; accessor names follow the field names, so renaming one changes the
     * bean property name.
     */
    private Collection<Concept> Type_of_IS_Routing_Rule;

    private Collection<Concept> Product;


    /**
     * Returns the property Digest of this ISRoutingRule.
     *
     * @return
     */
    public String getDigest() {
        return Digest;
    }

    /**
     * Sets a new value for property Digest of this ISRoutingRule.
     *
     * @param Digest
     */
    public void setDigest(String Digest) {
        this.Digest = Digest;
    }

    /**
     * Returns the property HasURI of this ISRoutingRule.
     *
     * @return
     */
    public String getHasURI() {
        return HasURI;
    }

    /**
     * Sets a new value for property HasURI of this ISRoutingRule.
     *
     * @param HasURI
     */
    public void setHasURI(String HasURI) {
        this.HasURI = HasURI;
    }

    /**
     * Returns the property NSName of this ISRoutingRule.
     *
     * @return
     */
    public String getNSName() {
        return NSName;
    }

    /**
     * Sets a new value for property NSName of this ISRoutingRule.
     *
     * @param NSName
     */
    public void setNSName(String NSName) {
        this.NSName = NSName;
    }

    /**
     * Returns the property Subscribes_To of this ISRoutingRule.
     *
     * @return
     */
    public Collection<RegistryBean> getSubscribes_To() {
        // Returns the stored collection itself, so changes made through it write straight into
        // this bean.
        return Subscribes_To;
    }

    /**
     * Sets a new value for property Subscribes_To of this ISRoutingRule.
     *
     * @param Subscribes_To
     */
    public void setSubscribes_To(Collection<RegistryBean> Subscribes_To) {
        this.Subscribes_To = Subscribes_To;
    }

    /**
     * Returns the property Triggers of this ISRoutingRule.
     *
     * @return
     */
    public Collection<RegistryBean> getTriggers() {
        return Triggers;
    }

    /**
     * Sets a new value for property Triggers of this ISRoutingRule.
     *
     * @param Triggers
     */
    public void setTriggers(Collection<RegistryBean> Triggers) {
        this.Triggers = Triggers;
    }

    /**
     * Returns the property Uses_Connection of this ISRoutingRule.
     *
     * @return
     */
    public Collection<RegistryBean> getUses_Connection() {
        return Uses_Connection;
    }

    /**
     * Sets a new value for property Uses_Connection of this ISRoutingRule.
     *
     * @param Uses_Connection
     */
    public void setUses_Connection(Collection<RegistryBean> Uses_Connection) {
        this.Uses_Connection = Uses_Connection;
    }

    /**
     * Returns the property Deploy_On of this ISRoutingRule.
     *
     * @return
     */
    public Collection<RegistryBean> getDeploy_On() {
        return Deploy_On;
    }

    /**
     * Sets a new value for property Deploy_On of this ISRoutingRule.
     *
     * @param Deploy_On
     */
    public void setDeploy_On(Collection<RegistryBean> Deploy_On) {
        this.Deploy_On = Deploy_On;
    }

    /**
     * Returns the property Reusable_State of this ISRoutingRule.
     *
     * @return
     */
    public Concept getReusable_State() {
        return Reusable_State;
    }

    /**
     * Sets a new value for property Reusable_State of this ISRoutingRule.
     *
     * @param Reusable_State
     */
    public void setReusable_State(Concept Reusable_State) {
        this.Reusable_State = Reusable_State;
    }

    /**
     * Returns the property Publish_Status of this ISRoutingRule.
     *
     * @return
     */
    public Concept getPublish_Status() {
        return Publish_Status;
    }

    /**
     * Sets a new value for property Publish_Status of this ISRoutingRule.
     *
     * @param Publish_Status
     */
    public void setPublish_Status(Concept Publish_Status) {
        this.Publish_Status = Publish_Status;
    }

    /**
     * Returns the property Type_of_IS_Routing_Rule of this ISRoutingRule.
     *
     * @return
     */
    public Collection<Concept> getType_of_IS_Routing_Rule() {
        return Type_of_IS_Routing_Rule;
    }

    /**
     * Sets a new value for property Type_of_IS_Routing_Rule of this ISRoutingRule.
     *
     * @param Type_of_IS_Routing_Rule
     */
    public void setType_of_IS_Routing_Rule(Collection<Concept> Type_of_IS_Routing_Rule) {
        this.Type_of_IS_Routing_Rule = Type_of_IS_Routing_Rule;
    }


    /**
     * Returns the property Product of this ISRoutingRule.
     *
     * @return
     */
    public Collection<Concept> getProduct() {
        return Product;
    }

    /**
     * Sets a new value for property Product of this ISRoutingRule.
     *
     * @param Product
     */
    public void setProduct(Collection<Concept> Product) {
        this.Product = Product;
    }
}
