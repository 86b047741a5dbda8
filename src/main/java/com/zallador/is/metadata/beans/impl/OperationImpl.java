package com.zallador.is.metadata.beans.impl;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryEntryImpl;
import com.zallador.is.metadata.beans.Operation;

import java.util.Collection;

/**
 * This is a base class representing the Operation static business object
 */
public class OperationImpl extends RegistryEntryImpl implements Operation {

    /**
     * IS_ServiceImpl adds no fields, so every property of an IS service lives here, and all of
     * them are null until a setter is called.
     */
    private String VCSLocation;
    private String Digest;
    private String HasURI;
    /**
     * Modifiable is a Boolean object, not a primitive, so it can be null as well as true or false;
     * unboxing it while it is null throws NullPointerException.
     */
    private Boolean Modifiable;
    private String NSName;
    /**
     * OriginURI is a collection of plain strings, while Has_Parent, Uses and Deploy_On hold
     * references to registry beans.
     */
    private Collection<String> OriginURI;
    /**
     * HasInOut, HasInput and HasOutput each hold a single bean, not a collection; nothing here
     * ties HasInOut to the other two.
     */
    private RegistryBean HasInOut;
    private Collection<RegistryBean> Has_Parent;
    private Collection<RegistryBean> Uses;
    private RegistryBean HasInput;
    private RegistryBean HasOutput;
    private Collection<RegistryBean> Deploy_On;
    private Concept Reusable_State;
    private Concept Publish_Status;
    /**
     * Type_of_IS_Service, like the other Concept collections, is kept exactly as passed in, with
     * no copy and no check for duplicates.
     */
    private Collection<Concept> Type_of_IS_Service;

    private Collection<Concept> Product;


    /**
     * Returns the property VCSLocation of this Operation.
     *
     * @return
     */
    public String getVCSLocation() {
        return VCSLocation;
    }

    /**
     * Sets a new value for property VCSLocation of this Operation.
     *
     * @param VCSLocation
     */
    public void setVCSLocation(String VCSLocation) {
        this.VCSLocation = VCSLocation;
    }

    /**
     * Returns the property Digest of this Operation.
     *
     * @return
     */
    public String getDigest() {
        return Digest;
    }

    /**
     * Sets a new value for property Digest of this Operation.
     *
     * @param Digest
     */
    public void setDigest(String Digest) {
        this.Digest = Digest;
    }

    /**
     * Returns the property HasURI of this Operation.
     *
     * @return
     */
    public String getHasURI() {
        return HasURI;
    }

    /**
     * Sets a new value for property HasURI of this Operation.
     *
     * @param HasURI
     */
    public void setHasURI(String HasURI) {
        this.HasURI = HasURI;
    }

    /**
     * Returns the property Modifiable of this Operation.
     *
     * @return
     */
    public Boolean getModifiable() {
        // May return null when the flag was never set.
        return Modifiable;
    }

    /**
     * Sets a new value for property Modifiable of this Operation.
     *
     * @param Modifiable
     */
    public void setModifiable(Boolean Modifiable) {
        this.Modifiable = Modifiable;
    }

    /**
     * Returns the property NSName of this Operation.
     *
     * @return
     */
    public String getNSName() {
        return NSName;
    }

    /**
     * Sets a new value for property NSName of this Operation.
     *
     * @param NSName
     */
    public void setNSName(String NSName) {
        this.NSName = NSName;
    }

    /**
     * Returns the property OriginURI of this Operation.
     *
     * @return
     */
    public Collection<String> getOriginURI() {
        // Returns the stored collection with no copy; changing it changes this bean.
        return OriginURI;
    }

    /**
     * Sets a new value for property OriginURI of this Operation.
     *
     * @param OriginURI
     */
    public void setOriginURI(Collection<String> OriginURI) {
        this.OriginURI = OriginURI;
    }

    /**
     * Returns the property HasInOut of this Operation.
     *
     * @return
     */
    public RegistryBean getHasInOut() {
        return HasInOut;
    }

    /**
     * Sets a new value for property HasInOut of this Operation.
     *
     * @param HasInOut
     */
    public void setHasInOut(RegistryBean HasInOut) {
        this.HasInOut = HasInOut;
    }

    /**
     * Returns the property Has_Parent of this Operation.
     *
     * @return
     */
    public Collection<RegistryBean> getHas_Parent() {
        return Has_Parent;
    }

    /**
     * Sets a new value for property Has_Parent of this Operation.
     *
     * @param Has_Parent
     */
    public void setHas_Parent(Collection<RegistryBean> Has_Parent) {
        this.Has_Parent = Has_Parent;
    }

    /**
     * Returns the property Uses of this Operation.
     *
     * @return
     */
    public Collection<RegistryBean> getUses() {
        return Uses;
    }

    /**
     * Sets a new value for property Uses of this Operation.
     *
     * @param Uses
     */
    public void setUses(Collection<RegistryBean> Uses) {
        this.Uses = Uses;
    }

    /**
     * Returns the property HasInput of this Operation.
     *
     * @return
     */
    public RegistryBean getHasInput() {
        return HasInput;
    }

    /**
     * Sets a new value for property HasInput of this Operation.
     *
     * @param HasInput
     */
    public void setHasInput(RegistryBean HasInput) {
        this.HasInput = HasInput;
    }

    /**
     * Returns the property HasOutput of this Operation.
     *
     * @return
     */
    public RegistryBean getHasOutput() {
        return HasOutput;
    }

    /**
     * Sets a new value for property HasOutput of this Operation.
     *
     * @param HasOutput
     */
    public void setHasOutput(RegistryBean HasOutput) {
        this.HasOutput = HasOutput;
    }

    /**
     * Returns the property Deploy_On of this Operation.
     *
     * @return
     */
    public Collection<RegistryBean> getDeploy_On() {
        return Deploy_On;
    }

    /**
     * Sets a new value for property Deploy_On of this Operation.
     *
     * @param Deploy_On
     */
    public void setDeploy_On(Collection<RegistryBean> Deploy_On) {
        this.Deploy_On = Deploy_On;
    }

    /**
     * Returns the property Reusable_State of this Operation.
     *
     * @return
     */
    public Concept getReusable_State() {
        return Reusable_State;
    }

    /**
     * Sets a new value for property Reusable_State of this Operation.
     *
     * @param Reusable_State
     */
    public void setReusable_State(Concept Reusable_State) {
        this.Reusable_State = Reusable_State;
    }

    /**
     * Returns the property Publish_Status of this Operation.
     *
     * @return
     */
    public Concept getPublish_Status() {
        return Publish_Status;
    }

    /**
     * Sets a new value for property Publish_Status of this Operation.
     *
     * @param Publish_Status
     */
    public void setPublish_Status(Concept Publish_Status) {
        this.Publish_Status = Publish_Status;
    }

    /**
     * Returns the property Type_of_IS_Service of this Operation.
     *
     * @return
     */
    public Collection<Concept> getType_of_IS_Service() {
        return Type_of_IS_Service;
    }

    /**
     * Sets a new value for property Type_of_IS_Service of this Operation.
     *
     * @param Type_of_IS_Service
     */
    public void setType_of_IS_Service(Collection<Concept> Type_of_IS_Service) {
        this.Type_of_IS_Service = Type_of_IS_Service;
    }


    /**
     * Returns the property Product of this Operation.
     *
     * @return
     */
    public Collection<Concept> getProduct() {
        return Product;
    }

    /**
     * Sets a new value for property Product of this Operation.
     *
     * @param Product
     */
    public void setProduct(Collection<Concept> Product) {
        this.Product = Product;
    }
}
