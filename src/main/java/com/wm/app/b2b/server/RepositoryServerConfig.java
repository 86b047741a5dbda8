package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.Properties;

/**
 * The RepositoryServerConfig Class provides methods to manage the repository configuration settings.
 * Instances of this class can be safely converted to/from an IData Object
 */

public class RepositoryServerConfig {
    
    /**
     * Defaults stay in effect for any key that setFromData does not find.
     */
    private String hostName = "localhost";
    private int port = 7777;
    private int threadMin = 100;
    private int threadMax = 1000;
    private int connRetryCount = 12;
    private int connRetryDelay = 10000;
    private int backlog = 1000;
    
    /**
     * Arguments are host, port, min threads, max threads, retry count, retry delay and backlog, in
     * that order.
     */
    RepositoryServerConfig(String host, int port, int min, int max, int retry, int delay, int backlog)
    {
      hostName = host;
      this.port = port;
      threadMin = min;
      threadMax = max;
      connRetryCount = retry;
      connRetryDelay = delay;
      this.backlog = backlog;
    }
    

    
    public RepositoryServerConfig()
    {
    }
    
    public RepositoryServerConfig(IData cfg)
    {
      setFromData(cfg);
    }

    /**
     * Every value is stored as a String under the same keys that setFromData reads, so the two
     * round-trip. For example, port 7777 becomes "7777".
     */
    public IData getAsData()
    {
      IData data = IDataFactory.create();
      IDataCursor cursor = data.getCursor();
      cursor.insertAfter("hostname", hostName);
      cursor.insertAfter("port", Integer.toString(port));
      cursor.insertAfter("connthreadmin", Integer.toString(threadMin));
      cursor.insertAfter("connthreadmax", Integer.toString(threadMax));
      cursor.insertAfter("connbacklog", Integer.toString(backlog));
      cursor.insertAfter("retrycount", Integer.toString(connRetryCount));
      cursor.insertAfter("retrydelay", Integer.toString(connRetryDelay));
      cursor.destroy();

      return data;  
    }
    
    /**
     * Only the seven known keys are read, and unknown keys are ignored. A missing key leaves the
     * current value as it is. Numeric values must be Strings: a non-String value throws
     * ClassCastException, and non-numeric text throws NumberFormatException partway through,
     * leaving earlier keys already applied.
     */
    public void setFromData(IData data)
    {
      String key;
      
      IDataCursor cursor = data.getCursor();
      while(cursor.next())
      {
        key = cursor.getKey();
        if(key.equals("hostname"))
          hostName = (String)cursor.getValue();
        else if(key.equals("port"))
          port = Integer.parseInt((String)cursor.getValue());
        else if(key.equals("connthreadmin"))
          threadMin = Integer.parseInt((String)cursor.getValue());
        else if(key.equals("connthreadmax"))
          threadMax = Integer.parseInt((String)cursor.getValue());
        else if(key.equals("connbacklog"))
          backlog = Integer.parseInt((String)cursor.getValue());
        else if(key.equals("retrycount"))
          connRetryCount = Integer.parseInt((String)cursor.getValue());
        else if(key.equals("retrydelay"))
          connRetryDelay = Integer.parseInt((String)cursor.getValue());
      }
      cursor.destroy();
    }
    

    /**
     * Writes into the caller's Properties and returns that same object. Existing entries with the
     * same keys are overwritten, and all values are Strings.
     */
    public Properties getProperties(Properties props)
    {
      IData data = getAsData();
       
      IDataCursor cursor = data.getCursor();
      while(cursor.next())
      {
        props.put(cursor.getKey(), cursor.getValue());
      }
      cursor.destroy();

      return props;  
    }

    /**
     * Returns the backlog.
     * @return int
     */
    public int getBacklog() {
        return backlog;
    }

    /**
     * Sets the backlog.
     * @param backlog The backlog to set
     */
    public void setBacklog(int backlog) {
        this.backlog = backlog;
    }

    /**
     * Returns the connRetryCount.
     * @return int
     */
    public int getConnRetryCount() {
        return connRetryCount;
    }

    /**
     * Sets the connRetryCount.
     * @param connRetryCount The connRetryCount to set
     */
    public void setConnRetryCount(int connRetryCount) {
        this.connRetryCount = connRetryCount;
    }

    /**
     * Returns the connRetryDelay.
     * @return int
     */
    public int getConnRetryDelay() {
        return connRetryDelay;
    }

    /**
     * Sets the connRetryDelay.
     * @param connRetryDelay The connRetryDelay to set
     */
    public void setConnRetryDelay(int connRetryDelay) {
        this.connRetryDelay = connRetryDelay;
    }

    /**
     * Returns the hostName.
     * @return String
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * Sets the hostName.
     * @param hostName The hostName to set
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Returns the port.
     * @return int
     */
    public int getPort() {
        return port;
    }

    /**
     * Sets the port.
     * @param port The port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Returns the threadMax.
     * @return int
     */
    public int getThreadMax() {
        return threadMax;
    }

    /**
     * Sets the threadMax.
     * @param threadMax The threadMax to set
     */
    public void setThreadMax(int threadMax) {
        this.threadMax = threadMax;
    }

    /**
     * Returns the threadMin.
     * @return int
     */
    public int getThreadMin() {
        return threadMin;
    }

    /**
     * Sets the threadMin.
     * @param threadMin The threadMin to set
     */
    public void setThreadMin(int threadMin) {
        this.threadMin = threadMin;
    }

}
