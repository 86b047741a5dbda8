package com.wm.app.b2b.server.cluster;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;

/** provides a representation of server cluster info and stats for each host
 */
public class CMServerStatus implements IDataCodable
{
    public final static int STATS_UPDATED = 113;
    public final static int STATS_NOT_UPDATED = 114;
    
    private String serverName;
    private String hostName;
    private String ipAddress;
    private String port;
    /**
     * Starts with the current local statistics, so a status built but never given stats still has
     * a non-null stats map.
     */
    private Values gStats = Statistics.getStatValues();
    private String gLogicalServerName;
	
    public final static String SERVERNAME = "ServerName";
    public final static String HOSTNAME = "HostName";
    public final static String LOGICALSERVERNAME = "LogicalServerName";
    public final static String ADDRESS = "IpAddress";
    public final static String PORT = "Port";
    public final static String STATS = "Stats";

    /** Constructor - creates a ServerStatus object containing the specified 
     *    name and IP address.
     */
    public CMServerStatus(String serverName, String ipAddress, String port)
    {
        this();
		
        setName(serverName);
        this.ipAddress = ipAddress;
        this.port      = port;
        // hostName was just set by setName, so without an explicit logical name the logical name
        // is the host part of serverName.
        this.gLogicalServerName = hostName;
    }   

    /** Constructor - creates a ServerStatus object containing the specified 
     *    name and IP address.
     */
    public CMServerStatus(String serverName, String ipAddress, String port,  String logicalServerName)
    {
        this();
		
        setName(serverName);
        this.ipAddress = ipAddress;
        this.port      = port;
        this.gLogicalServerName = logicalServerName;
    }  
    
    /** Constructor - creates an empty ServerStatus object
     */
    public CMServerStatus()
    {
    }
    
    /** Constructor - creates a ServerStatus object from the values
     *  provided in the Values object. See setValues() for information 
     *  on calling format.
     */
    public CMServerStatus(Values val)
    {
        this();
        initializeFromValues(val);
    }

    // Access Methods
    /** Return the name of this ServerStatus info
     */
    public String getName()
    {
        return serverName;
    }

    /** Return the logical server name 
     */
    public String getLogicalServerName()
    {
        return gLogicalServerName;
    }

    /** set the logical server name 
     */
    public void setLogicalServerName(String val)
    {
        gLogicalServerName = val;
    }
    
    /** Return the host name 
     */
    public String getHostName()
    {
        return hostName;
    }

    /** Return the IP address of the server 
     */
    public String getHostAddress()
    {
        return ipAddress;
    }
    
    /** Return the port for this server 
     */
    public String getPort()
    {
        return port;
    }

    /** Return the host address and port concatinated together for this server 
     */
    public String getHostAddressAndPort()
    {
        return IPAddressUtil.concatHostAndPortString(ipAddress, port);
    }
    
    /** Return the cluster server statistics.
     */
    public Values getStats()
    {
        return gStats;
    }

    /** return the values for this ServerClusterInfo
     */
    public Values getValues()
    {		
        Values val = new Values();

        String[] keys = getValueKeys();
        for ( int i=0; i<keys.length; i++ ) {
            val.put(keys[i], getValue(keys[i]));
        }

        return val;
    }
	
    // Mutators
    /** Set the name of the ServerStatus
     */
    private void setName(String val)
    {
        serverName = val;
        // hostName is always derived from serverName, so setting SERVERNAME overwrites any earlier
        // HOSTNAME value.
        hostName = IPAddressUtil.splitHostAndPortString(serverName)[0];
    }

    /** Set the server's cluster runtime statistics.
     */
    public void setStats(Values val)
    {		
        gStats = val;
    }

    /** Update the server's cluster runtime statistics.
     */
    public void updateStats(Values values)
    {
        try {
            setStats(values);
            // setStats only assigns a field, so the success message is what is normally logged.
            JournalLogger.logDebugPlus(4, STATS_UPDATED, 33);
        } catch ( Exception e ) {
            JournalLogger.logDebugPlus(4, STATS_NOT_UPDATED, 33, e.getMessage());
        }
    }
	
    /** Set the values for this ServerClusterInfo
     *
     *  <BR><BR><b>Parameters:</b>
     *
     *  <ul>
     *     <li><b>values</b> A Values object keyed by the names from getValueKeys()</li>
     *  </ul>
     */
    public void setValues(Values values)
    {
        initializeFromValues(values);
    }
	
    /** Internal method. Initialize the values for this object from the values in
     *  the Values object.
     *
     */
    private void initializeFromValues(Values values)
    {
        String[] keys = getValueKeys();
        for ( int i=0; i<keys.length; i++ ) {
            // A key missing from values passes null; the String fields then keep their old value,
            // but Stats and LogicalServerName are set to null.
            setValue(keys[i], values.get(keys[i]));
        }
    }
	
    // Interface Implementation
    /** return the keys that will be used to return the value for this object
     */
    public String[] getValueKeys()
    {
        // The order matters for setValues: SERVERNAME comes before HOSTNAME, so an explicit
        // HostName in the input overrides the one split from ServerName.
        return new String[]
            {
                SERVERNAME,
                HOSTNAME,
                ADDRESS,
                PORT,
                STATS,
                LOGICALSERVERNAME
            };
    }

    /** defines the value for the keyed item
     */
    public Object getValue(String key)
    {
        // Keys match ignoring case; an unknown key yields null.
        if ( key.equalsIgnoreCase(SERVERNAME)) {
            return getName();
        } 
        if ( key.equalsIgnoreCase(HOSTNAME)) {
            return getHostName();
        } 
        
        if ( key.equalsIgnoreCase(LOGICALSERVERNAME)) {
            return getLogicalServerName();
        } 
 
        if ( key.equalsIgnoreCase(ADDRESS)) {
            return ipAddress;   
        }
   
        if ( key.equalsIgnoreCase(PORT)) {
            return port;   
        }

        if ( key.equalsIgnoreCase(STATS)) {
            return getStats();
        } 

        return null;
    }

    /** Set the value to the keyed item
     */
    public void setValue(String key, Object value)
    {
        if ( key.equalsIgnoreCase(SERVERNAME)) {
            // A value that is not a String, including null, is ignored and the field is left as it
            // was.
            if ( value instanceof String ) {
                setName((String)value);
            } 
        } else if ( key.equalsIgnoreCase(HOSTNAME)) {
            if ( value instanceof String ) {
                hostName = (String)value;
            } 
        } else if ( key.equalsIgnoreCase(ADDRESS)) {
            if ( value instanceof String ) {
                ipAddress = (String)value;
            } 
        } else if ( key.equalsIgnoreCase(PORT)) {
            if ( value instanceof String ) {
                port = (String)value;
            } 
        } else if ( key.equalsIgnoreCase(STATS)) {
            // Unlike the String fields, this casts without a check, so a value of another type
            // throws ClassCastException.
            setStats((Values)value);
        } else if ( key.equalsIgnoreCase(LOGICALSERVERNAME)) {
            setLogicalServerName((String)value);
        } 
    }
	
    /** Return the object as an IData object.
     * @return IData representation of the object
     */
    @Override
    public IData getIData()
    {
        // Built fresh from getValueKeys on every call, so changes to the returned IData do not
        // change this object.
        return getValues().getIData();
    }

    /** Set the object from the IData.
     * @param idata The object contents
     */
    public void setIData(IData idata)
    {
        setValues(Values.use(idata));
    }
}
