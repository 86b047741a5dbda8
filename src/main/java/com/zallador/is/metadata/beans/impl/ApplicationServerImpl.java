package com.zallador.is.metadata.beans.impl;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryEntryImpl;
import com.zallador.is.metadata.beans.ApplicationServer;

import java.util.Collection;

/**
 * This is a base class representing the ApplicationServer static business object
 */
public class ApplicationServerImpl extends RegistryEntryImpl implements ApplicationServer {

    /**
     * Every field here is a plain reference that starts as null; the setters store whatever they
     * are given, null included, with no check.
     */
    private String Server_Version;
    private String IP_V4;
    private String IP_V6;
    /**
     * Port and HTTPSPorts hold the collection object the caller passed in, so later changes the
     * caller makes to it show up in this bean.
     */
    private Collection<Integer> Port;
    private String Hostname;
    private Collection<Integer> HTTPSPorts;
    private String Digest;
    private String HasURI;
    private String NSName;
    private String JVMName;
    private String OSName;
    private String OSRelease;
    private String UserVersion;
    /**
     * Deploy_On and Cluster_Nodes point to other registry beans by reference and do not hold
     * copies of them.
     */
    private Collection<RegistryBean> Deploy_On;
    private Collection<RegistryBean> Cluster_Nodes;
    /**
     * Server_Type holds one Concept, while IS_Server_Type holds a collection of them; both can be
     * set independently and nothing keeps them in step.
     */
    private Concept Server_Type;

    /**
     * IS_Server_Type and Type_Of_IS_Connection are declared here in the base class, so
     * IS_ServerImpl and IS_ConnectionImpl both inherit them without adding anything.
     */
    private Collection<Concept> IS_Server_Type;
    private Concept Reusable_State;
    private Concept Publish_Status;
    private Collection<Concept> Type_Of_IS_Connection;

    private Collection<Concept> Product;


    /**
     * Returns the property Server_Version of this ApplicationServer.
     *
     * @return
     */
    public String getServer_Version() {
        return Server_Version;
    }

    /**
     * Sets a new value for property Server_Version of this ApplicationServer.
     *
     * @param Server_Version
     */
    public void setServer_Version(String Server_Version) {
        this.Server_Version = Server_Version;
    }

    /**
     * Returns the property IP_V4 of this ApplicationServer.
     *
     * @return
     */
    public String getIP_V4() {
        return IP_V4;
    }

    /**
     * Sets a new value for property IP_V4 of this ApplicationServer.
     *
     * @param IP_V4
     */
    public void setIP_V4(String IP_V4) {
        this.IP_V4 = IP_V4;
    }

    /**
     * Returns the property IP_V6 of this ApplicationServer.
     *
     * @return
     */
    public String getIP_V6() {
        return IP_V6;
    }

    /**
     * Sets a new value for property IP_V6 of this ApplicationServer.
     *
     * @param IP_V6
     */
    public void setIP_V6(String IP_V6) {
        this.IP_V6 = IP_V6;
    }

    /**
     * Returns the property Port of this ApplicationServer.
     *
     * @return
     */
    public Collection<Integer> getPort() {
        // Returns the live collection with no copy, so a caller that changes it changes this
        // bean's state.
        return Port;
    }

    /**
     * Sets a new value for property Port of this ApplicationServer.
     *
     * @param Port
     */
    public void setPort(Collection<Integer> Port) {
        this.Port = Port;
    }

    /**
     * Returns the property Hostname of this ApplicationServer.
     *
     * @return
     */
    public String getHostname() {
        return Hostname;
    }

    /**
     * Sets a new value for property Hostname of this ApplicationServer.
     *
     * @param Hostname
     */
    public void setHostname(String Hostname) {
        this.Hostname = Hostname;
    }

    /**
     * Returns the property HTTPSPorts of this ApplicationServer.
     *
     * @return
     */
    public Collection<Integer> getHTTPSPorts() {
        return HTTPSPorts;
    }

    /**
     * Sets a new value for property HTTPSPorts of this ApplicationServer.
     *
     * @param HTTPSPorts
     */
    public void setHTTPSPorts(Collection<Integer> HTTPSPorts) {
        this.HTTPSPorts = HTTPSPorts;
    }

    /**
     * Returns the property Digest of this ApplicationServer.
     *
     * @return
     */
    public String getDigest() {
        return Digest;
    }

    /**
     * Sets a new value for property Digest of this ApplicationServer.
     *
     * @param Digest
     */
    public void setDigest(String Digest) {
        this.Digest = Digest;
    }

    /**
     * Returns the property HasURI of this ApplicationServer.
     *
     * @return
     */
    public String getHasURI() {
        return HasURI;
    }

    /**
     * Sets a new value for property HasURI of this ApplicationServer.
     *
     * @param HasURI
     */
    public void setHasURI(String HasURI) {
        this.HasURI = HasURI;
    }

    /**
     * Returns the property NSName of this ApplicationServer.
     *
     * @return
     */
    public String getNSName() {
        return NSName;
    }

    /**
     * Sets a new value for property NSName of this ApplicationServer.
     *
     * @param NSName
     */
    public void setNSName(String NSName) {
        this.NSName = NSName;
    }

    /**
     * Returns the property JVMName of this ApplicationServer.
     *
     * @return
     */
    public String getJVMName() {
        return JVMName;
    }

    /**
     * Sets a new value for property JVMName of this ApplicationServer.
     *
     * @param JVMName
     */
    public void setJVMName(String JVMName) {
        this.JVMName = JVMName;
    }

    /**
     * Returns the property OSName of this ApplicationServer.
     *
     * @return
     */
    public String getOSName() {
        return OSName;
    }

    /**
     * Sets a new value for property OSName of this ApplicationServer.
     *
     * @param OSName
     */
    public void setOSName(String OSName) {
        this.OSName = OSName;
    }

    /**
     * Returns the property OSRelease of this ApplicationServer.
     *
     * @return
     */
    public String getOSRelease() {
        return OSRelease;
    }

    /**
     * Sets a new value for property OSRelease of this ApplicationServer.
     *
     * @param OSRelease
     */
    public void setOSRelease(String OSRelease) {
        this.OSRelease = OSRelease;
    }

    /**
     * Returns the property UserVersion of this ApplicationServer.
     *
     * @return
     */
    public String getUserVersion() {
        return UserVersion;
    }

    /**
     * Sets a new value for property UserVersion of this ApplicationServer.
     *
     * @param UserVersion
     */
    public void setUserVersion(String UserVersion) {
        this.UserVersion = UserVersion;
    }

    /**
     * Returns the property Deploy_On of this ApplicationServer.
     *
     * @return
     */
    public Collection<RegistryBean> getDeploy_On() {
        return Deploy_On;
    }

    /**
     * Sets a new value for property Deploy_On of this ApplicationServer.
     *
     * @param Deploy_On
     */
    public void setDeploy_On(Collection<RegistryBean> Deploy_On) {
        this.Deploy_On = Deploy_On;
    }

    /**
     * Returns the property Cluster_Nodes of this ApplicationServer.
     *
     * @return
     */
    public Collection<RegistryBean> getCluster_Nodes() {
        return Cluster_Nodes;
    }

    /**
     * Sets a new value for property Cluster_Nodes of this ApplicationServer.
     *
     * @param Cluster_Nodes
     */
    public void setCluster_Nodes(Collection<RegistryBean> Cluster_Nodes) {
        this.Cluster_Nodes = Cluster_Nodes;
    }

    /**
     * Returns the property Server_Type of this ApplicationServer.
     *
     * @return
     */
    public Concept getServer_Type() {
        return Server_Type;
    }

    /**
     * Sets a new value for property Server_Type of this ApplicationServer.
     *
     * @param Server_Type
     */
    public void setServer_Type(Concept Server_Type) {
        this.Server_Type = Server_Type;
    }

    /**
     * Returns the property IS_Server_Type of this ApplicationServer.
     *
     * @return
     */
    public Collection<Concept> getIS_Server_Type() {
        return IS_Server_Type;
    }

    /**
     * Sets a new value for property IS_Server_Type of this ApplicationServer.
     *
     * @param IS_Server_Type
     */
    public void setIS_Server_Type(Collection<Concept> IS_Server_Type) {
        this.IS_Server_Type = IS_Server_Type;
    }

    /**
     * Returns the property Reusable_State of this ApplicationServer.
     *
     * @return
     */
    public Concept getReusable_State() {
        return Reusable_State;
    }

    /**
     * Sets a new value for property Reusable_State of this ApplicationServer.
     *
     * @param Reusable_State
     */
    public void setReusable_State(Concept Reusable_State) {
        this.Reusable_State = Reusable_State;
    }

    /**
     * Returns the property Publish_Status of this ApplicationServer.
     *
     * @return
     */
    public Concept getPublish_Status() {
        return Publish_Status;
    }

    /**
     * Sets a new value for property Publish_Status of this ApplicationServer.
     *
     * @param Publish_Status
     */
    public void setPublish_Status(Concept Publish_Status) {
        this.Publish_Status = Publish_Status;
    }

    /**
     * Returns the property Type_Of_IS_Connection of this ApplicationServer.
     *
     * @return
     */
    public Collection<Concept> getType_Of_IS_Connection() {
        return Type_Of_IS_Connection;
    }

    /**
     * Sets a new value for property Type_Of_IS_Connection of this ApplicationServer.
     *
     * @param Type_Of_IS_Connection
     */
    public void setType_Of_IS_Connection(Collection<Concept> Type_Of_IS_Connection) {
        this.Type_Of_IS_Connection = Type_Of_IS_Connection;
    }


    /**
     * Returns the property Product of this ApplicationServer.
     *
     * @return
     */
    public Collection<Concept> getProduct() {
        return Product;
    }

    /**
     * Sets a new value for property Product of this ApplicationServer.
     *
     * @param Product
     */
    public void setProduct(Collection<Concept> Product) {
        this.Product = Product;
    }

}
