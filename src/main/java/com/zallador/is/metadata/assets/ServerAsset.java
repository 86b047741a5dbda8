/*
 * Describes the running Integration Server as a registry asset. The constructor captures the host
 * address, the configured display name, the current port and the enabled HTTP and HTTPS listener
 * ports once. setBean later copies these into an IS_Server bean, together with IPv4/IPv6 addresses
 * looked up at call time, the server version, cluster state and JVM/OS properties. doExtraction
 * writes only the hostname and port literals. getServerAssets is a separate static entry point
 * that gathers the server-wide JMS alias and broker connection assets.
 */
package com.zallador.is.metadata.assets;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.assets.ns.BrokerConnectionAsset;
import com.zallador.is.metadata.assets.ns.JMSAliasAsset;
import com.zallador.is.metadata.beans.IS_Server;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.types.ProductType;
import com.zallador.is.metadata.types.ServerType;
import com.zallador.is.metadata.util.APConfiguration;
import com.zallador.lang.StringExt;
import com.zallador.net.IPAddressUtil;
import com.zallador.net.NetUtil;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.cluster.ClusterManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ServerAsset extends Asset {

	@Override
	public Class<? extends RegistryBean> getBeanClass() {
		return REGISTRY_BEAN_CLASS;
	}

	public static final Class< ? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Server.class;

	public static final String DEFAULT_NAME = "IntegrationServer";
	
	public static final AssetCategoryType CATEGORY_TYPE_SERVER = null;
    
    public static final AssetLocationType LOCATION_TYPE_SERVER = null;
    
    public static URI createURI() {
    	return Asset.createURI(LOCATION_TYPE_SERVER,
    			CATEGORY_TYPE_SERVER, null, APConfiguration.getInstance().getIdentifier());
	}
	
    private final String 				_displayName;
	private final String  				_host;
	private final int					_port;
	private final List<Integer>			_httpsPorts;
	private final List<Integer>			_httpPorts;
	
	public ServerAsset()
	{
	    // _host must be assigned before getConfigHost runs on the next line, because that method
	    // falls back to _host when no host name is configured; in the other order the fallback
	    // would be null.
	    _host = NetUtil.getUniqueIPAddressName();
		// The display name is fixed here, while getName re-reads the configuration on every call,
		// so the two can differ if the configured host name changes later.
		_displayName = getConfigHost();
		_port = ServerAPI.getCurrentPort();
		
		ServerListenerIf[] listeners = ListenerAdmin.listListeners();
		_httpPorts			= new ArrayList<>();
		_httpsPorts			= new ArrayList<>();
		
		// Disabled listeners and protocols other than HTTP and HTTPS are skipped, so either list
		// may be empty; listListeners gives null when no listener is registered.
		for(ServerListenerIf listener : listeners == null ? new ServerListenerIf[0] : listeners){
			if (listener.isEnabled()) {
				String protocol = listener.getProtocol();
				if ("HTTPS".equals(protocol)) {
					addPort(_httpsPorts, listener);
				} else if ("HTTP".equals(protocol)) {
					addPort(_httpPorts, listener);
				}
			}
		}   
	}
	
	/**
	 * Fetch server assets
	 * @return Map<AssetType, Collection<Asset>>
	 */
	public static Map<AssetType, Collection<Asset>> getServerAssets() {
		// Each collection is copied into a new ArrayList<Asset> so both map values share one
		// element type; the map gets the two keys JMS_ALIAS and BROKER_CONNECTION.
		Map<AssetType, Collection<Asset>> svrAssets = new HashMap<>();
		//Get the JMS Alias assets
        Collection<JMSAliasAsset> jmsAliasAssets = JMSAliasAsset.createAll();
        svrAssets.put(AssetType.JMS_ALIAS, new ArrayList<Asset>((Collection<? extends Asset>) jmsAliasAssets));
        //Get the Broker Connections
        Collection<BrokerConnectionAsset> brokerConnAssets = BrokerConnectionAsset.createAll();
        svrAssets.put(AssetType.BROKER_CONNECTION, new ArrayList<Asset>((Collection<? extends Asset>) brokerConnAssets));
        return svrAssets;
	}
	
	// The primary listener's port goes first
	private void addPort(List<Integer> portList, ServerListenerIf listener) {
		// Non-primary ports are appended at the current size, while a primary port is inserted at
		// index 0 and shifts the rest: a non-primary 5555 then a primary 5556 gives [5555], then
		// [5556, 5555].
		portList.add((listener.isPrimary() ? 0 : portList.size()), (Integer) listener.getPort());
	}
	
	public final String getConfigHost()
	{
		APConfiguration cfg = APConfiguration.getInstance();
	    String hostName = cfg.getHostName();
	    // A missing or empty configured host name falls back to the address name picked in the
	    // constructor.
	    if ((hostName == null) || (hostName.length() == 0)) {
	        hostName = _host;
	    }
	    return hostName;
	}

	@Override
	public String getName() {
	    return getConfigHost();
	}
	
	@Override
	public String getDisplayName()
	{
		return _displayName;
	}
	
	@Override
    public void addToExtraction (IExtraction extraction, URI uri, String classification) {
        extraction.addIndividual(uri, classification, false, true);

    }

	@Override
	public AssetLocationType getLocation() {
		return LOCATION_TYPE_SERVER;
	}

	@Override
	public AssetCategoryType getCategory() {
		return CATEGORY_TYPE_SERVER;
	}

	public String getHost()
	{
		return _host;
	}

	public int getPort()
	{
		return _port;
	}

	@Override
	public void doExtraction(IExtraction extraction) throws APException
	{
		// The base extraction runs first, and then the hostname and port literals are added for
		// this asset, with the port written as its decimal string.
		super.doExtraction(extraction);

		extraction.setLiteral(this, "{http://namespaces.CentraSite.com/Schema}Hostname", getHost());
		extraction.setLiteral(this, "{http://namespaces.CentraSite.com/Schema}Port", String.valueOf(getPort()));
	}

	@Override
	public String getJAXRClassification()
	{
		return "ESBInstanceAsset";
	}
	
	@Override
	public String getHasURI() {
		return ServerAsset.createURI().toString();
	}
	
	@Override
	public void setBean(BeanExtraction beanExtr, RegistryBean bean) {
		// The cast selects the IS_Server overload below; a bean of any other class throws
		// ClassCastException here.
		IS_Server svrBean = (IS_Server)bean;
		setBean(beanExtr, svrBean);
	}
	
    // We don't support anything but IPv6 and IPv4
	public static void lookupAddresses(StringBuffer ipv4Addr, StringBuffer ipv6Addr) {
		// Only the interface chosen by NetUtil is scanned; when it is null, both buffers stay
		// untouched. Each buffer receives the first non-link-local address of its family and is
		// written only while still empty, so callers pass empty buffers.
		NetworkInterface iface = NetUtil.getUniqueNetworkInterface();
		if (iface != null) {
			Enumeration ien = iface.getInetAddresses();
			while(ien.hasMoreElements()) {
				InetAddress ip = (InetAddress)ien.nextElement();
				if (ip instanceof Inet4Address) {
					Inet4Address ipv4 = (Inet4Address)ip;
					if (!ipv4.isLinkLocalAddress() && (ipv4Addr.length() == 0)) {
					    ipv4Addr.append(ipv4.getHostAddress());
					}
				} else if (ip instanceof Inet6Address) {
					Inet6Address ipv6 = (Inet6Address)ip;
					if (!ipv6.isLinkLocalAddress() && (ipv6Addr.length() == 0)) {
					    ipv6Addr.append(ipv6.getHostAddress());
					}
				}
			}
		}
	}
	public void setBean(BeanExtraction beanExtr, IS_Server svrBean) {
		setAssetBean(svrBean);
		
		StringBuffer ipv4Addr = new StringBuffer();
		StringBuffer ipv6Addr = new StringBuffer();
		lookupAddresses(ipv4Addr, ipv6Addr);
		
		// Strip the IPv6 scope id
		String ipv6Str = ipv6Addr.toString();
		// With pctPos > 0 only the part before '%' is kept, so 2001:db8::1%2 becomes 2001:db8::1;
		// a string without '%' is unchanged.
		int pctPos = ipv6Str.indexOf('%');
	    if (pctPos > 0) {
	        ipv6Str = ipv6Str.substring(0, pctPos);
	    }
        // A missing IPv6 address is stored as null, while the IPv4 field below keeps an empty
        // string when none was found.
        if (StringExt.isEmpty(ipv6Str)) {
            ipv6Str = null;
        }
		Properties props = System.getProperties();
		ServerType serverType = ServerType.IS_INSTANCE;
		// A clustered server is reported as IS_CLUSTER, otherwise as IS_INSTANCE; if the type has
		// no concept in this extraction, the bean gets an empty type collection.
		if (ClusterManager.isCurrentlyClustered()) {
			serverType = ServerType.IS_CLUSTER;
		}
		Collection<Concept> serverTypes = new ArrayList<>();
		Concept serverTypeConcept = serverType.getAsConcept(beanExtr);
		if (serverTypeConcept != null) {
			serverTypes.add(serverTypeConcept);
		}
		svrBean.setIS_Server_Type(serverTypes);
		svrBean.setServer_Version(Build.getVersion());
		svrBean.setIP_V6(ipv6Str);
		svrBean.setIP_V4(ipv4Addr.toString());
		svrBean.setHostname(_host);
		// The Port field receives only the HTTP ports, primary first; HTTPS ports go to their own
		// field at the end.
		svrBean.setPort(_httpPorts);
		svrBean.setJVMName(props.getProperty("jvm.name"));
		svrBean.setOSName(props.getProperty("os.name"));
		svrBean.setOSRelease(props.getProperty("os.version"));
		svrBean.setDigest(this.getDigest());
		Collection<Concept> products = new ArrayList<>();
		products.add( ProductType.WEBMETHODS_INTEGRATION_SERVER.getAsConcept(beanExtr) );
		svrBean.setProduct(products);
		svrBean.setHTTPSPorts( _httpsPorts );
		
	}
	
	@Override
	public String toString()
	{
		// Joins the constructor's host address with the current port through IPAddressUtil, not
		// the configured host name.
		return IPAddressUtil.concatHostAndPortString(getHost(), getPort());
	}
}
