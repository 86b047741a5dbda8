package com.wm.app.b2b.server.cluster;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.i18n.MessageFormatter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterScheme;
import net.sf.ehcache.cluster.ClusterTopologyListener;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.TerracottaClientConfiguration;

/**
 * Wrapper for the cluster member store.
 */
public class CMStore
{
	private static final int NOT_ADDED_TO_CLSTR = 104;
	private static final int NEW_CLUSTERCACHE = 160;
	private static final int ERR_NOCLUSTERCACHE = 161;
	private static final int CLSTRMEMBER_JOINED = 165;
	private static final int CLSTRMEMBER_LEFT = 166;
	private static final int TRACE = 4;
	private static final int DEBUG = 3;
	protected static String CLUSTER_ID_KEY = "ClusterUUID";	
	private static CacheWrapper _cache = null;
	private static CMStore gInstance = null;
	private final String CACHE_NAME = "ClusterMembers";
	
	String gThisServerName;
	String gThisIpAddress;
	String gThisPrimaryPort;
	CMServerStatus gServerClusterInfo;
	/**
	 * Build the status of this server and register it in the cluster
	 * member cache.
	 */
	private CMStore(String logicalServerName)
		throws CMException
	{
		try
		{
			InetAddress local;
	
			local = Config.getLocalHost();

			// Defaults to 5555 when the property is unset.
			gThisPrimaryPort = System.getProperty("watt.server.port", "5555");
			gThisServerName = IPAddressUtil.concatHostAndPortString(local.getCanonicalHostName(),gThisPrimaryPort);
			// For a loopback address the host name is stored instead of the numeric address.
			if(local.isLoopbackAddress())
				gThisIpAddress = local.getHostName();
			else
				gThisIpAddress = local.getHostAddress();	  
			if(Strings.isEmpty(logicalServerName))
				gServerClusterInfo = new CMServerStatus(gThisServerName, gThisIpAddress, gThisPrimaryPort);	
			else
				gServerClusterInfo = new CMServerStatus(gThisServerName, gThisIpAddress, gThisPrimaryPort,logicalServerName);	
			// create() writes this server's entry through saveServerStats, which needs
			// gServerClusterInfo, so the status must be built first.
			_cache = new CacheWrapper();
			_cache.create();
		}
		catch(Exception e)
		{
			// Any other exception is wrapped so that callers only ever see CMException.
			if(e instanceof CMException)throw (CMException)e;
			else throw new CMException(e);
		}
	}
	
	public static CMStore create(String logicalServerName) throws CMException
	{
		try
		{
			// The first call builds the store; later calls return the same instance.
			if(gInstance==null)gInstance = new CMStore(logicalServerName);
			return gInstance;
		}
		catch(CMException e)
		{
			gInstance=null;
			throw e;
		}	
	}
	
	/**
	 * update Stats for this IS/Node
	 * @param stats
	 * @throws CMException 
	 */
	public void updateServerStats(Values stats) throws CMException
	{
		gServerClusterInfo.setStats(stats);
		saveServerStats();
		
	}

	/**
	 * Store this server's status, tagged with the cluster node id, in the cluster cache.
	 * @throws CMException 
	 */
	private void saveServerStats() throws CMException {
		if (_cache == null) {
	         throw new IllegalStateException("CMStore has not been initialized.");
	     }

		IData clusterValues = gServerClusterInfo.getIData();
		
		// Null when there is no Terracotta cluster or current node.
		String clusterUUID = _cache.getClusterID();
		IDataCursor idc = clusterValues.getCursor();
		// The cluster id is added as the last entry so that getClusterMemberKey can find it when
		// the node leaves.
		idc.last();
		idc.insertAfter(CLUSTER_ID_KEY, clusterUUID);
		idc.destroy();
		
		JournalLogger.logDebugPlus(TRACE, 170, 33, new Object[]{clusterUUID,gServerClusterInfo.getHostAddressAndPort()});
		// Keyed by address and port, so a later save from the same server replaces its earlier
		// entry.
		_cache.put( gServerClusterInfo.getHostAddressAndPort(), clusterValues);

	}
	
	private void removeFromCluster() throws CMException
	{
		JournalLogger.logDebugPlus(TRACE, 171, 33, new Object[]{gServerClusterInfo.getHostAddressAndPort()});
		_cache.remove(gServerClusterInfo.getHostAddressAndPort());
	}

	/**
	 * Remove this server from the cluster member cache and release the store.
	 */
	public void close()
		throws CMException
	{
		try
		{
			JournalLogger.logDebugPlus(TRACE, 172, 33);

			removeFromCluster();

			// Clearing the static cache turns isClustered() false and makes the topology listener
			// ignore later departures.
			_cache = null;

			gInstance = null;
		}
		catch (Exception e)
		{
			throw new CMException(e);
		}
	}

	/**
	 * Determine if cluster is enabled.
	 */
	public boolean isClustered()
	{
		if(_cache == null)return false;
		
		return _cache.isClustered();
	}
	
	/**
	 * Return the logical server names of all hosts in the cluster
	 * @return the array of logical server names
	 */
	
	public String[] getClusterHostNames() {
	  Collection<Object> nodes = _cache.getValues(); 
	  Iterator<Object> iter = nodes.iterator();
	  ArrayList<String> outList = new ArrayList<String>();
	  while (iter.hasNext()) {
		  IData data = (IData) iter.next();
		  String hostName = IDataUtil.getString(data.getCursor(), "LogicalServerName");
		  outList.add(hostName);
	  }
	  return outList.toArray(new String[outList.size()]);
	}
	
	/**
	 * Return a list of all hosts in the cluster
	 * @return a list of hosts including hostExternal, hostAddress, 
	 * port and sport
	 */
	
	public Values getOldHostList() {
	  Collection<Object> nodes = _cache.getValues(); 
	  Iterator<Object> iter = nodes.iterator();
	  ArrayList<Values> outList = new ArrayList<Values>();
	  while (iter.hasNext()) {
		  IData data = (IData) iter.next();
		  String hostName = IDataUtil.getString(data.getCursor(), "HostName");
		  String name = IDataUtil.getString(data.getCursor(), "ServerName");
		  String strPort = IDataUtil.getString(data.getCursor(), "Port");
		  Integer port = 0;
		  // A missing or empty port becomes 0; a port that is not a number throws
		  // NumberFormatException.
		  if(strPort != null && !"".equalsIgnoreCase(strPort)){
			  port = Integer.parseInt(strPort);
		  }
		  String hostaddress = "";
		  try {
			  // An unresolvable host name leaves hostAddress empty rather than failing the whole
			  // list.
			  hostaddress = InetAddress.getByName(hostName).getHostAddress();
		  } catch (Exception exc) {
			  hostaddress = "";	
		  }
		  
		  // sport is always reported as 0.
		  Object[][] o = {{"hostExternal", name}, {"hostAddress", hostaddress}, {"port", port}, { "sport", 0}};
		  outList.add(new Values(o));
	  }
	  Values[] h = new Values[outList.size()];
	  Object[] hosts = new Object[outList.size()];
	  hosts = outList.toArray();
	  for(int i=0;i<=hosts.length-1;i++){
	    h[i]=(Values) hosts[i];
	  }
	  Object[][] o = {{"hosts", h}};
	  return new Values(o);
	}
	
	/**
	 * Get the TSA url configured for clustering.
	 * @return the configured TSA URLs
	 */
	public String getTsaURLs()
	{
		String url=Config.getProperty("", "watt.server.cluster.tsaURLs");
		// prefer the URL from the active cache manager's configuration
		if(_cache != null && !ClusterManager.isPendingRestart()){ 
			CacheManager cm = _cache.getCacheManager();
			if(cm != null){
				String cmName = cm.getName();
				Configuration cfg = CacheManagerConfig.getCacheManagerConfiguration(cmName);
				if(cfg!=null){
					TerracottaClientConfiguration tcCfg = cfg.getTerracottaConfiguration();
					if(tcCfg != null){
						url = tcCfg.getUrl();
					}
				}
			}
		}

		return url;
	}

	
	/**
	 * @return Returns the CACHE_NAME.
	 */
	public String getCacheName()
	{
		return CACHE_NAME;
	}
		
	
	/**
	 * Return a list of all hosts in the cluster
	 * @return a list of hosts with their names, address and
	 * runtime statistics
	 */
	
	public Values getClusterHosts() {
		  Collection<Object> nodes = _cache.getValues(); 
		  Iterator<Object> iter = nodes.iterator();
		  ArrayList<Values> outList = new ArrayList<Values>();

		  while (iter.hasNext()) {
			  IData data = (IData) iter.next();
			  CMServerStatus node = new CMServerStatus();
			  // Entries come from saveServerStats, so each has the keys CMServerStatus reads back,
			  // plus the cluster id, which is ignored.
			  node.setIData(data);
			  Values v = new Values();
			  
			  v.put("host", node.getHostName());
			  v.put("server", node.getName());
			  v.put("logicalServerName", node.getLogicalServerName());
			  v.put("hostAddress", node.getHostAddressAndPort());
			  // A cached entry without Stats makes stats null and the calls below throw
			  // NullPointerException.
			  Values stats = node.getStats();
			  
			  //Statistics
			  v.put("startTime", stats.get("startTime"));
			  v.put("uptime", stats.get("uptime"));
			  v.put("totalMem", stats.get("totalMem"));
			  v.put("freeMem", stats.get("freeMem"));
			  v.put("usedMem", stats.get("usedMem"));
			  v.put("freeMemPer", stats.get("freeMemPer"));
			  v.put("usedMemPer", stats.get("usedMemPer"));
			  
			  //SvrThreads
			  v.put("svrT", stats.get("svrT"));
			  v.put("svrTMax", stats.get("svrTMax"));
			  
			  //SysThreads
			  v.put("sysT", stats.get("sysT"));
			  v.put("sysTMax", stats.get("sysTMax"));
			  
			  //Connections
			  v.put("conn", stats.get("conn"));
			  v.put("connMax", stats.get("connMax"));
			  
			  //TAStats
			  v.put("reqTotal", stats.get("reqTotal"));
			  v.put("reqAvg", stats.get("reqAvg"));
			  v.put("newReqPM", stats.get("newReqPM"));
			  v.put("endReqPM", stats.get("endReqPM"));
			  
			  //ExStats
			  v.put("errSvc", stats.get("errSvc"));
			  v.put("errSys", stats.get("errSys"));
			  v.put("svcRate", stats.get("svcRate"));
			  
			  //AdapterInfo
			  v.put("connStatefulSessionsCurrent", stats.get("connStatefulSessionsCurrent"));
			  v.put("connStatefulSessionsPeak", stats.get("connStatefulSessionsPeak"));
			  v.put("connStatefulSessionsLimit", stats.get("connStatefulSessionsLimit"));

			  outList.add(v);
		  }
		  Values returnVals = new Values();
		  returnVals.put("hosts", outList.toArray(new Values[outList.size()]) );
		  return returnVals;
		}
	
	/**
	 * return the ServerName that this node (IS-JVM) is running on
	 * @return the host and primary port of this server
	 */
	public String getServerName()
	{
		return gThisServerName;
	}
	
	/**
	 * Wraps the generic cluster implementation so that the user
	 * of this class doesn't have to know how the underlying mechanism
	 * works.
	 */
	class CacheWrapper
	{
		private final String APP_NAME = "webMethods Integration Server";
		private Ehcache ehcache;
		private String cacheMgrName;
		private String clusterUUID;
		private CacheManager cm; 
		
		protected CacheWrapper()
		{
			cacheMgrName = CacheManagerUtil.generateCacheManagerName("Core");
		}
		
		protected void create()
			throws CMException
		{
			try
			{
				cm = CacheManagerUtil.getCacheManager(cacheMgrName);
				// Each failure below marks the server as not cluster aware, logs the error and
				// returns without throwing, so the store is still created, but with no cache
				// entry.
				if(cm == null){

					//there must be a cache manager accessible  
					ClusterManager.setClusterAware(false);
					ClusterManager.setClusterError(true);
					JournalLogger.log(ERR_NOCLUSTERCACHE,33,1,CACHE_NAME);

					ResourceBundle bundle = ClusterManager.getBundle("com.wm.resources.B2BServMsgBundle");
					MessageFormatter mf = new MessageFormatter( bundle );
					String msg= mf.format(33,ERR_NOCLUSTERCACHE, new Object[]{CACHE_NAME});

					AuditLogManager.errorLog(new CMException(msg));

					return;
				}
				
				ehcache = cm.getEhcache(CACHE_NAME);
				clusterUUID = cm.getClusterUUID();
				
				// there must be a cache created in the cluster
				if(ehcache == null || clusterUUID == null){
					ClusterManager.setClusterAware(false);
					ClusterManager.setClusterError(true);
					JournalLogger.log(ERR_NOCLUSTERCACHE,33,1,CACHE_NAME);

					ResourceBundle bundle = ClusterManager.getBundle("com.wm.resources.B2BServMsgBundle");
					MessageFormatter mf = new MessageFormatter( bundle );
					String msg= mf.format(33, ERR_NOCLUSTERCACHE, new Object[]{CACHE_NAME});

					AuditLogManager.errorLog(new CMException(msg));
					
					return;
				}
				
			} 
			catch (Exception ex)
			{
				ClusterManager.setClusterAware(false);
				ClusterManager.setClusterError(true);
				JournalLogger.log(ERR_NOCLUSTERCACHE,33,1,CACHE_NAME);

				ResourceBundle bundle = ClusterManager.getBundle("com.wm.resources.B2BServMsgBundle");
				MessageFormatter mf = new MessageFormatter( bundle );
				String msg= mf.format(33,ERR_NOCLUSTERCACHE, new Object[]{CACHE_NAME});

				AuditLogManager.errorLog(msg, ex);
				JournalLogger.logDebug(NOT_ADDED_TO_CLSTR,33,ex.getMessage());

				return;
			}
			
			// if cluster is actually clustered at this point, setup our listeners
			boolean disableTopology = Config.getBooleanProperty(false, "watt.server.cluster.disableTopologyListener");
			// The listener is what removes departed nodes; when it is disabled their entries stay
			// in the cache.
			if (!disableTopology) {
				CacheCluster cluster = cm.getCluster(ClusterScheme.TERRACOTTA);
				
				if (cluster != null) {
					cluster.addTopologyListener(new TopologyListener());
					
					ClusterNode cn = cluster.getCurrentNode();
					if (cn != null) {
						JournalLogger.logDebugPlus(TRACE, 173, 33, new Object[]{cn.getHostname(),cn.getId()});
					}
				}
			}
			
			JournalLogger.log(NEW_CLUSTERCACHE,33,6,CACHE_NAME);
			// Reached only when the manager, cache and cluster id exist.
			saveServerStats();
		}
		
		protected CacheManager getCacheManager(){
			return cm;
		}
		
		protected String getClusterID(){
			String uuid = null;
			if(cm != null){
				CacheCluster cluster = cm.getCluster(ClusterScheme.TERRACOTTA);
				if(cluster != null){
					ClusterNode cn = cluster.getCurrentNode();
					if(cn != null){
						uuid = cn.getId();
					}
				}
			}
			return uuid;
		}
		
		protected void put(String key, Object value)
		{

			if(ehcache != null){
				Element elmnt = new Element(key, value);
				ehcache.put(elmnt);
			}

		}

		protected void remove(String key)
		{
			if(ehcache != null) ehcache.remove(key);
		}
		

		/**
		 * This isClustered() method based on a clusters current state so the member variable clusterUUID
		 * holds the current state at a given point in time, if we obtained the cluster at cache creation 
		 * then we can assume there is a clusterUUID.
		 * 
		 * @return boolean - true if UUID represents an existing cluster
		 */
		protected boolean isClustered()
		{
			// Fixed at create time; later cluster outages do not change it.
			return (clusterUUID != null && clusterUUID.length() > 0);	
		}

		/**
		 * @param nodeID nodeID is the unique id for each node in the cluster collected from the cluster,
		 * and compared against the values, now we have a matching key for a given element
		 */
		
		protected String getClusterMemberKey(String nodeID)
		{
			JournalLogger.logDebugPlus(TRACE, 175, 33, nodeID);
			String foundKey = null;
			try{
				if(ehcache != null){
					// Scans every entry, so cost grows with the cluster size; null means no entry
					// carries this node id.
					List<String> keys = ehcache.getKeys();
					
					// Iterate and find the cluster member stored for this node
					for(String key : keys){
						Element elmnt = ehcache.get(key);
	
						if(elmnt != null){
							IData values = (IData)elmnt.getValue();
							
							IDataCursor idc = values.getCursor();
							if(idc.first(CMStore.CLUSTER_ID_KEY)){
								String elementUID = (String) idc.getValue();
								JournalLogger.logDebugPlus(TRACE, 176, 33, new Object[]{nodeID,elementUID});
								if(elementUID != null && elementUID.equals(nodeID)){
									foundKey = key;
									JournalLogger.logDebugPlus(TRACE, 174, 33, new Object[]{elementUID});
									break;
								}
							}
						}
					}
				}
			}catch(Exception e){
				JournalLogger.logDebugPlus(DEBUG, 177, 33, e.getMessage());
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw,true));
				JournalLogger.logDebugPlus(DEBUG, 178, 33, sw.toString());
			} 

			return foundKey;
		}
		
		/**
		 * @return values - collection of all values in the cluster
		 */
		protected Collection<Object> getValues() {
			
			Collection<Object> coll = new ArrayList<Object>();

			try{
				if(ehcache != null){
					List<String> keys = ehcache.getKeys();
		
					for(String key : keys){
						Element elmnt = ehcache.get(key);
						if(elmnt != null){
							// Collected into a new list, so callers can iterate while the cache
							// changes; on error the entries read so far are returned.
							coll.add(elmnt.getValue());
						}
					}
				}
			}catch(Exception e){
				JournalLogger.logDebugPlus(DEBUG, 177, 33, e.getMessage());
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw,true));
				JournalLogger.logDebugPlus(DEBUG, 178, 33, sw.toString());
			} 
		
			return coll;
		}
	}
	
	/**
	 * This class implements the ClusterTopologyListener interface and is used to keep
	 * track of additions and removals of cluster members.
	 */
	class TopologyListener implements ClusterTopologyListener {

		public void clusterOffline(ClusterNode node) {
			
			// Online and offline events are only logged; cache entries are kept.
			JournalLogger.logCritical(151, 33);
			
			if (node != null) {
				JournalLogger.logDebugPlus(TRACE, 179, 33, new Object[]{"ClusterOffline",node.getHostname(),node.getId()});
			}
		}

		public void clusterOnline(ClusterNode node) {
			
			JournalLogger.logCritical(152, 33);
			
			if (node != null) {
				JournalLogger.logDebugPlus(TRACE, 179, 33, new Object[]{"ClusterOnline",node.getHostname(),node.getId()});
			}
		}
		
		public void clusterRejoined(ClusterNode oldNode, ClusterNode newNode) {
			
			if ((oldNode != null) && (newNode != null)) {
				JournalLogger.logDebugPlus(TRACE, 180, 33, new Object[]{oldNode.getHostname(),oldNode.getId(),newNode.getHostname(),newNode.getId()});	
			}
		}

		public void nodeJoined(ClusterNode node) {
			
			if (node != null) {
				JournalLogger.logDebugPlus(DEBUG,CLSTRMEMBER_JOINED, 33,new Object[]{node.getHostname()+":"+node.getId()});
			}
		}

		public void nodeLeft(ClusterNode node) {
			
			// Another node's entry is removed here, so whichever member sees the departure cleans
			// up after the node that left.
			if ((node != null) && (CMStore._cache != null)) {
				String key = CMStore._cache.getClusterMemberKey(node.getId());
				if(key != null)
				{
					
					try{
						CMStore._cache.remove(key);
						
						JournalLogger.logDebugPlus(DEBUG, CLSTRMEMBER_LEFT, 33,new Object[]{node.getHostname()+":"+node.getId()});
					}
					catch (Exception e) {
						JournalLogger.logDebugPlus(DEBUG, 177, 33, e.getMessage());
						StringWriter sw = new StringWriter();
						e.printStackTrace(new PrintWriter(sw,true));
						JournalLogger.logDebugPlus(DEBUG, 178, 33, sw.toString());
					} 
				}
			}
		}

	}
	
}
