package com.zallador.is.metadata.beans.impl;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryPackageImpl;

import java.util.Collection;

/**
 * This is a base class representing the Package static business object
 */
public class PackageImpl extends RegistryPackageImpl implements com.zallador.is.metadata.beans.Package {

    /**
     * This class extends RegistryPackageImpl rather than RegistryEntryImpl; IS_PackageImpl
     * inherits all of these fields without adding any.
     */
    private String Digest;
    private String HasURI;
    private String UserVersion;
    /**
     * Deploy_On holds the caller's collection by reference; a null field and an empty collection
     * are kept as two different states.
     */
    private Collection<RegistryBean> Deploy_On;
    private Concept Reusable_State;
    private Concept Publish_Status;

    /**
     * Product, like the other fields here, starts as null and stays null until setProduct is
     * called.
     */
    private Collection<Concept> Product;


    /**
     * Returns the property Digest of this Package.
     *
     * @return
     */
    public String getDigest() {
        return Digest;
    }

    /**
     * Sets a new value for property Digest of this Package.
     *
     * @param Digest
     */
    public void setDigest(String Digest) {
        this.Digest = Digest;
    }

    /**
     * Returns the property HasURI of this Package.
     *
     * @return
     */
    public String getHasURI() {
        return HasURI;
    }

    /**
     * Sets a new value for property HasURI of this Package.
     *
     * @param HasURI
     */
    public void setHasURI(String HasURI) {
        this.HasURI = HasURI;
    }

    /**
     * Returns the property UserVersion of this Package.
     *
     * @return
     */
    public String getUserVersion() {
        return UserVersion;
    }

    /**
     * Sets a new value for property UserVersion of this Package.
     *
     * @param UserVersion
     */
    public void setUserVersion(String UserVersion) {
        this.UserVersion = UserVersion;
    }

    /**
     * Returns the property Deploy_On of this Package.
     *
     * @return
     */
    public Collection<RegistryBean> getDeploy_On() {
        return Deploy_On;
    }

    /**
     * Sets a new value for property Deploy_On of this Package.
     *
     * @param Deploy_On
     */
    public void setDeploy_On(Collection<RegistryBean> Deploy_On) {
        this.Deploy_On = Deploy_On;
    }

    /**
     * Returns the property Reusable_State of this Package.
     *
     * @return
     */
    public Concept getReusable_State() {
        return Reusable_State;
    }

    /**
     * Sets a new value for property Reusable_State of this Package.
     *
     * @param Reusable_State
     */
    public void setReusable_State(Concept Reusable_State) {
        this.Reusable_State = Reusable_State;
    }

    /**
     * Returns the property Publish_Status of this Package.
     *
     * @return
     */
    public Concept getPublish_Status() {
        return Publish_Status;
    }

    /**
     * Sets a new value for property Publish_Status of this Package.
     *
     * @param Publish_Status
     */
    public void setPublish_Status(Concept Publish_Status) {
        this.Publish_Status = Publish_Status;
    }


    /**
     * Returns the property Product of this Package.
     *
     * @return
     */
    public Collection<Concept> getProduct() {
        return Product;
    }

    /**
     * Sets a new value for property Product of this Package.
     *
     * @param Product
     */
    public void setProduct(Collection<Concept> Product) {
        this.Product = Product;
    }
}
