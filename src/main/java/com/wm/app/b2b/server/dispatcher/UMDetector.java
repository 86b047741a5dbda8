package com.wm.app.b2b.server.dispatcher;

import com.pcbsys.foundation.base.fFile;
import com.pcbsys.foundation.drivers.configuration.fDriverConfig;
import com.pcbsys.foundation.drivers.configuration.fStreamHelper;
import com.pcbsys.foundation.io.fEventInputStream;
import com.pcbsys.nirvana.nAdmin.nDriverStatus;
import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides services for detecting UM adapter configuration from a local realm. It will 
 * identify a client port found in the realm's adapter file.
 * 
 */
public class UMDetector
{
  public final static String UM_ADAPTERS_FILE = "adapters.nst";
  
  
  private String _umHost = null;
  
  private String _realmName = null;
  
  private String _realmAdapter = null;
  
  private String _protocol = null;
  
  private int _port = 9000;
  
  private boolean _debug = false;
  
  private static UMDetector _singleton = null;
  

  /**
   * Returns an instance of UMDetector class.
   * 
   * @return a UMDetector singleton
   */
  synchronized public static UMDetector getInstance()
  {
    if (_singleton == null)
    {
      _singleton = new UMDetector();
    }
    return _singleton;
  }

  /**
   * Runs detection once: the "umserver" realm is tried first, and the first realm directory with a
   * client-enabled adapter is used only if that realm yields nothing.
   */
  private UMDetector()
  {
    
    String server = null;
    
    try
    {
      server = initFromFile("umserver");
      
      if( server == null)
        server = initFromDir();
    } catch (Exception ex)
    {
      JournalLogger.logError(998, 134, "[STARTUP.UM_DETECTOR] Exception occurred while detecting UM server: "+ex);
    }
    if (server == null)
    {
      _umHost = null;
    } else
    {
      // _port here is the value left by the last matching adapter, or 9000 if none matched.
      _umHost = IPAddressUtil.concatHostAndPortString(server, _port);
    }
    if (_debug)
      System.out.println("UMDetector.UMDetector(), _umHost: " + _umHost + ", _realmName: " + _realmName+", _realmAdapter: "+_realmAdapter+",_protocol: " + _protocol);
  }
  
  
  private String initFromDir() throws Exception
  {
    String server = null;

    String installDir = getUMInstallDir();
    File dir = new File(installDir);
    
    File[] listOfFiles = null;
    if (dir.exists() && dir.isDirectory())
      listOfFiles=dir.listFiles();
    
    // A missing or empty server directory ends the scan with null.
    if (listOfFiles == null || listOfFiles.length<1) {
      JournalLogger.logInfo(998, 134, "[STARTUP." + "UM_DETECTOR] no realm found in install directory: " + installDir);
      return server;
    }

    for( int i =0;i < listOfFiles.length; i++ )
    {
      if (listOfFiles[i].isDirectory())
      {
        String realmName = listOfFiles[i].getName();
        // Directories are tried in listFiles() order, whose order is not fixed, so with several
        // realms the chosen one can vary.
        server = initFromFile(realmName);
        if (server !=null)
          return server;
      }
    }
    return server;
    
  }
  
  private String initFromFile(String realmName) throws Exception
  {
    String server = null;
    String adapterFileName=getAdapterFileName(realmName);
    File adapterFile = new File(adapterFileName);
    
    if (adapterFile.isFile())
    {  
      List< nDriverStatus> myDriverConfig = null;
      
      myDriverConfig = getAllInterfaces(adapterFile);
      
      // All adapters are scanned without a break, so when several allow client connections the
      // last one wins for port, name, adapter and protocol.
      for ( nDriverStatus driverStatus : myDriverConfig )
      { 
        if (driverStatus.getConfig().isAllowClientConnections())
        {
          // The realm is always reported as local; only the port comes from the adapter file.
          server = "localhost";
          _port = driverStatus.getConfig().getPort();
          _realmName=driverStatus.getConfig().getName();
          _realmAdapter=driverStatus.getConfig().getAdapter();
          _protocol=driverStatus.getConfig().getProtocol();
        }
      }
    }
    String portFound = server != null ? String.valueOf(_port) : "port not found";
    JournalLogger.logDebugPlus(2, 998, 134, "[STARTUP." + "UM_DETECTOR] init from file "+adapterFileName+": "+portFound);
    
    return server;
    
  }
  

  /**
   * Returns whether UM server had been configured
   * @return true if UM host exists, false otherwise
   */ 
  public boolean isUMConfigured()
  {
    return (_umHost != null);
  }

  /**
   * Returns the hostname of the UM server
   * 
   * @return the hostname of the UM server.
   */
  public String getHost()
  {
    return _umHost;
  }

  /**
   * Returns a List of all client service interfaces in the realm adapter file.
   * Realm adapter files are stored at the location 
   * [UM install dir]/server/[realm]/data/RealmSpecific/adapters.nst
   * 
   * @param adapterFile
   * @return the List of client service interfaces
   * @throws IOException
   */
  @SuppressWarnings("resource")
  protected List<nDriverStatus> getAllInterfaces(File adapterFile) throws IOException
  {
    List< nDriverStatus> myDriverConfig = new ArrayList< nDriverStatus>();
    
    int size = 0;
    int version = 0;
    fEventInputStream eis = null;
    fDriverConfig dc = null;
    FileInputStream fis = null;

    // The adapter file is marked read-only while it is read; its write permission is given back
    // when the read ends.
    boolean writable = adapterFile.canWrite();
    adapterFile.setWritable(false);
    
    try
    {
      fis = fFile.openFileInputStream(adapterFile);
      eis = new fEventInputStream(fis);

      // A negative first int is a version marker followed by the entry count; otherwise the first
      // int is itself the count and the version is taken as 0.
      version = eis.readInt();
      if (version < 0)
      {
        size = eis.readInt();
      } else
      {
        size = version;
        version = 0;
      }
      for (int i = 0; i < 1; i++)
      {
        for (int x = 0; x < size; x++)
        {
          dc = null;
          try
          {
            // Entries whose config class cannot be loaded are skipped silently, so the list may be
            // shorter than the size read.
            dc = (fStreamHelper.read(eis, version));
            myDriverConfig.add(new nDriverStatus(dc));
          } catch (ClassNotFoundException classNotFoundException)
          {
          }
        }
      }
      return myDriverConfig;
    } finally
    {
      if (null != eis)
        eis.close();
      if (null != fis)
        fis.close();
      if (writable)
        adapterFile.setWritable(true);
    }

  }
  
  
  /**
   * Returns the realm url which is in the form of:
   * [protocol]://[host]:[port]
   * @return realm url
   */
  public String getRealmURL()
  {
    // With no detected host, the fixed default localhost:9000 is returned.
    if (_umHost!=null)
    return _protocol+"://"+_umHost;
    return "nsp://localhost:9000";
  }
  
  
  public String getAdapterFileName(String realmName)
  {
    Resources resourceLocator = Server.getResources();
    String umInstallDir =resourceLocator.getFilePath(resourceLocator.getUMDir());  
    StringBuilder adapterFilePath = new StringBuilder(umInstallDir);
    return adapterFilePath.append(File.separator).append("server").append(File.separator).append(realmName).append(File.separator)
    .append("data").append(File.separator).append("RealmSpecific").append(File.separator).append(UM_ADAPTERS_FILE).toString();
  }

  public String getUMInstallDir()
  {
    Resources resourceLocator = Server.getResources();
    String umInstallDir =resourceLocator.getFilePath(resourceLocator.getUMDir());  
    StringBuilder adapterFilePath = new StringBuilder(umInstallDir);
    return adapterFilePath.append(File.separator).append("server").toString();
  }

}
