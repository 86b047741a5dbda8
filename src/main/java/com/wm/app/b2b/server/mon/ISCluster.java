/*
 * Exposes the server's cluster settings as a managed monitoring object. Nearly every read calls
 * the getClusterSettings query service again and reads keys from its result, so values follow the
 * current settings rather than what was seen at creation. create() returns an instance only when
 * that result marks the server cluster aware, and the status is OPERATIONAL whenever the result
 * carries a "hosts" entry. Load-balancing ports come from listener properties through ISPort
 * instead, and the static subscribe/unsubscribe pair hooks event subscribers into the monitoring
 * event manager.
 */
package com.wm.app.b2b.server.mon;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.mon.event.ISEventSubscriber;
import com.wm.app.b2b.server.mon.event.ISMonEvtMgr;
import com.wm.app.b2b.server.mon.event.MatchAllEvents;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ISCluster extends OMIManagedObject {

	static final NSName query_cluster =
		NSName.create("wm.server.query:getClusterSettings");

    /**
     * Returns null rather than throwing when the query yields nothing, lacks the cluster-aware
     * key, or that key is not true, so callers must check for null.
     */
    static ISCluster create() throws ResourceAccessException, ISMException {

		IData in = IDataFactory.create();
		IData out = Util.serviceInvoke(query_cluster, in);
		if (out == null) {
			return null;
		}
        IDataCursor idc = out.getCursor();
        if (!idc.first("watt.server.cluster.aware")) {
            return null;
        }
        // parseBoolean ignores case and treats any other text, such as "yes", as false.
        boolean clusterAware = Boolean.parseBoolean((String)idc.getValue());
        if (!clusterAware) {
            return null;
        }
        
		// The server key serves as both system name and display name, so getResourceName reports
		// it too.
		String systemName = Config.getProperty("watt.server.key");
		MessageKey displayName = new MessageKey(systemName);
		MessageKey objectDescription = new MessageKey(
		    Util.getStringFromBundle(ISMExceptionBundle.IS_CLUSTER),
		    ISMExceptionBundle.IS_CLUSTER);
		MessageKey contactInfo = new MessageKey(
		    Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),
		    ISMExceptionBundle.CONTACT_LOCATION);
		MessageKey implementationVendor = new MessageKey(
		    Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR),
		    ISMExceptionBundle.IMPL_VENDOR);
		MessageKey implementationVersion = new MessageKey(Build.getVersion());
		// Status is taken once here from the same query result; getObjectStatus recomputes it on
		// each call.
		MessageKey objectStatus = getClusterStatus(Values.use(out));
		long lastStatusChange = System.currentTimeMillis();
		return new ISCluster(systemName, displayName, objectDescription,
		    contactInfo, implementationVendor, implementationVersion,
		    objectStatus, lastStatusChange);
    }

    ISCluster(String systemName, MessageKey displayName,
	MessageKey objectDescription, MessageKey contactInfo,
	MessageKey implementationVendor, MessageKey implementationVersion,
	MessageKey objectStatus, long lastStatusChange) {

	super(displayName, objectDescription, contactInfo, implementationVendor,
	    implementationVersion, objectStatus, lastStatusChange, systemName);
    }

    /**
     * A null result gives a key built from the bundle's failed text alone; otherwise only the
     * presence of "hosts" decides between OPERATIONAL and FAILED, whatever the list holds.
     */
    static MessageKey getClusterStatus(Values props) {
		if (props == null) {
			return new MessageKey(Util
					.getStringFromBundle(ISMExceptionBundle.OBJECT_STATUS_FAILED));
		}
		Object hosts = props.get("hosts");
		if (hosts != null) {
			return new MessageKey("OPERATIONAL",
                                              ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL);
		} else {
			return new MessageKey("FAILED",
                                              ISMExceptionBundle.OBJECT_STATUS_FAILED);
		}
    }

    /**
     * Any exception from the query is dropped, leaving out null, so this reports a status instead
     * of failing; the string returned is the key's default value.
     */
    public String getObjectStatus() {
		IData in = IDataFactory.create();
		IData out = null;
		try {
		out = Util.serviceInvoke(query_cluster, in);
		}catch(Exception e){}
		MessageKey status = getClusterStatus(Values.use(out));
		return status == null ? null : status.getDefaultValue();
    }

    public String getSystemName() {
	return gSystemName;
    }

    String getNodeIdentity() throws ISMException {

	IData in = IDataFactory.create();
	IData out = Util.serviceInvoke(query_cluster, in);
	if (out == null) {
	    return null;
	}
	return ClusterManager.getNodeName();
    }

    public int getClusterRefresh() throws ISMException {

	IData in = IDataFactory.create();
	Util.serviceInvoke(query_cluster, in);
	return 0;
    }

    /**
     * Zero when the query returns nothing; with no SessTimeout setting it falls back to the state
     * manager's timeout cast to int, otherwise it parses the stored string, which throws
     * NumberFormatException if not numeric.
     */
    public int getSessionTimeout() throws ISMException {
	IData in = IDataFactory.create();
	IData out = Util.serviceInvoke(query_cluster, in);
	if (out == null) {
	    return 0;
	}
		IDataCursor idc = out.getCursor();
		if (!idc.first("watt.server.cluster.SessTimeout")) {
			return (int) StateManager.getTimeout();
		} else {
      return Integer.parseInt((String) idc.getValue());
    }
        
    }

    /**
     * Collects ports of the protocol's listeners whose type equals the filter, ignoring case; a
     * listener without a listenerType never matches. For example, on a build at or above the
     * version cutoff, listeners typed "loadbal" on 5556 and "Regular" on 5555 give [5556].
     */
    int[] getLoadBalancingPorts(String protocol) throws ISMException {

	String filter;
	if (Build.getInternalVersion() >= Build.CONGO_VERSION) {
	    filter = "loadbal";
	}
	else {
	    filter = "proxy";
	}

	Hashtable table = ISPort.getListenerList(protocol);
	Vector ports = new Vector();
	for (Enumeration en = table.keys(); en.hasMoreElements();) {
	    String listenerKey = (String)en.nextElement();
	    String pkg = (String)table.get(listenerKey);
	    IData listenerProps = ISPort.getListenerProps(listenerKey, pkg);
	    IDataCursor idc = listenerProps.getCursor();

	    String listenerType = null;
	    if (idc.first("listenerType")) {
		listenerType = (String)idc.getValue();
	    }

	    idc.first("port");
	    String port = ISPort.getPortNumber(idc.getValue());
	    if (filter.equalsIgnoreCase(listenerType)) {
		ports.addElement(port);
	    }
	}

	// No match returns null, not an empty array.
	if (ports.size() > 0) {
	    int[] iPorts = new int[ports.size()];
	    for (int j=0; j<ports.size(); j++) {
		iPorts[j] = Integer.parseInt((String)ports.elementAt(j));
	    }
	    return iPorts;
	}
	else {
	    return null;
	}
    }

    public int[] getLBHTTPPorts() throws ISMException {
	return getLoadBalancingPorts("HTTP");
    }

    public int[] getLBHTTPSPorts() throws ISMException {
	return getLoadBalancingPorts("HTTPS");
    }

    public String[] getClusterMembers() throws ISMException {
	// Each cluster host is reported with the primary listener port.

	IData in = IDataFactory.create();
	IData out = Util.serviceInvoke(query_cluster, in);
	if (out == null) {
	    return null;
	}
		IDataCursor idc = out.getCursor();
		if (!idc.first("hosts")) {
			return null;
		}

		Values[] hosts = (Values[]) idc.getValue();
        
    if (hosts == null || hosts.length == 0) {
      return null;
    }
    String[] shosts = new String[hosts.length];
    // Each member is paired with this server's primary listener port, or 5555 when there is no
    // primary listener.
    String priport="5555";
    ServerListenerIf sli=ListenerAdmin.getPrimaryListener();
    if(sli!=null)
      priport= String.valueOf(sli.getPort());
    for (int i = 0; i < hosts.length; i++) {
      shosts[i]=IPAddressUtil.concatHostAndPortString(hosts[i].getString("host"),priport);	
    }
    return shosts;
  }

    /**
     * The access is audit-logged only after the invoke permission check passes; a denied check
     * returns false without logging.
     */
    boolean permitGet() {
	if (!Util.permitInvoke(query_cluster)) {
	    return false;
	}
	Util.auditLog(query_cluster);
	return true;
    }

    boolean permitSet() {
	return true;
    }

    String getResourceName() {
	return getSystemName();
    }

	/**
	* Subscribe an event subscriber to all
	* MonitorEvent objects that may be generated by clusters.
	*  
	*/
	public static void subscribe(ISEventSubscriber ise) throws ISMInvParamException {
		// The subscriber is wrapped to receive all events and registered under code 10;
		// unsubscribe must use the same code.
		MatchAllEvents mae = new MatchAllEvents(ise);
		ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
		evtMgr.subscribe(10, mae);
	}


	/**
	* Undo a call to subscribe().
	*  
	*/
	public static void unsubscribe(ISEventSubscriber ise) throws ISMInvParamException {
		// A fresh wrapper is built here, so removal depends on how the event manager compares it
		// with the one registered.
		MatchAllEvents mae = new MatchAllEvents(ise);
		ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
		evtMgr.unsubscribe(10, mae);
	}

}
