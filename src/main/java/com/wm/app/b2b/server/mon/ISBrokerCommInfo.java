package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.comms.BaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSName;

import java.util.Hashtable;

/**
 * Monitoring view of the broker transport. Getters first check invoke permission on the broker
 * settings service and throw ResourceAccessException when it is denied; the document counters, the
 * duplicate info, the connection count and the object status skip that check.
 */
public class ISBrokerCommInfo extends OMIManagedObject implements IOMIPhysicalResource {

	static final NSName svc_getBrokerCommInfo =
		NSName.create("wm.server.dispatcher:getBrokerSettings");
	
	String gDescription;
	MessageKey gObjectLocation;
	
	/**
	 * create() factory method
	 */
	public static ISBrokerCommInfo create() throws ISMException {
		// Each helper looks up the transport factory again, so the values are read once here at
		// creation and are not refreshed later.
		MessageKey displayName = getBrokerLocation();	
		MessageKey objectDescription = getBrokerDescription();
		MessageKey contactInfo = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),
		    ISMExceptionBundle.CONTACT_LOCATION);
		MessageKey implementationVendor = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR),
		    ISMExceptionBundle.IMPL_VENDOR);
		MessageKey implementationVersion = new MessageKey(Build.getVersion());
		MessageKey objectStatus = getBrokerConnectionStatus();
		// The status-change time is the creation time, since nothing here tracks when the
		// connection state changed.
		long lastStatusChange = System.currentTimeMillis();
		return new ISBrokerCommInfo(displayName, objectDescription, contactInfo, implementationVendor,
				implementationVersion, objectStatus, lastStatusChange);
	}
	
	/**
	 * Constructor taking the OMI parameters; the display name doubles as the system name.
	 */
	ISBrokerCommInfo(MessageKey displayName, MessageKey objectDescription, MessageKey contactInfo,
			MessageKey implementationVendor, MessageKey implementationVersion, MessageKey objectStatus,
			long lastStatusChange) throws ISMException {
		// The display name's string form is passed as the system name, so getResourceName returns
		// it.
		super(displayName, objectDescription, contactInfo, implementationVendor, implementationVersion, 
				objectStatus, lastStatusChange, displayName.toString());
		gDescription = objectDescription.toString();
		// This must run after the super constructor, which the durable attribute calls in
		// initObjectLocation depend on.
		initObjectLocation();
	}
	
	/**
	 * Initialize the Location.
	 */
	void initObjectLocation() {
		  // The location starts as an empty key and is then filled from any saved "location" value
		  // through initDurableAttribute.
		  gObjectLocation = new MessageKey();		
		  initDurableAttribute("location", gObjectLocation);
	}
	
	/**
	 * Get the broker location.
	 */
	static MessageKey getBrokerLocation() throws ISMException {
		
		BrokerTransportFactory btfac = getBrokerTransportFactory();

		String name = btfac.getBrokerName();
		String host = btfac.getBrokerHost();

		// Used when the BROKER_NAME bundle entry can't be found, for example "b1" on "h1" gives
		// "b1@h1".
		String defaultValue = name +"@" + host;  

    Object[] params = {name, host};
    
		return new MessageKey(ISMExceptionBundle.BROKER_NAME, Util.getLocale(),
			defaultValue, params);
	}
	/**
	 * Status is INACTIVE when no broker is configured, whichever way the factory reports the
	 * connection. Otherwise it is OPERATIONAL when connected and FAILED when not.
	 */
	static MessageKey getBrokerConnectionStatus() throws ISMException {
		BrokerTransportFactory btfac = getBrokerTransportFactory();
	  if (Configurator.isBrokerConfigured()) { 
			if (btfac.isConnected()) {
		    return new MessageKey("OPERATIONAL", ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL);
			} else {
				return new MessageKey("FAILED", ISMExceptionBundle.OBJECT_STATUS_FAILED);
			} 
		} else {		 
		  return new MessageKey("INACTIVE",ISMExceptionBundle.OBJECT_STATUS_INACTIVE);
		}
	}
	/**
	* Get the broker description.
	*/
	static MessageKey getBrokerDescription() throws ISMException {
		
		BrokerTransportFactory btfac = getBrokerTransportFactory();

		String name = btfac.getBrokerName();
		String host = btfac.getBrokerHost();

		// Used when the IS_BROKER_DESC bundle entry can't be found, for example "Transport via
		// Broker b1@h1".
		String defaultValue = "Transport via Broker "+ name + "@" + host;  

    Object[] params = {name, host};
    
		return new MessageKey(ISMExceptionBundle.IS_BROKER_DESC, Util.getLocale(),
				defaultValue, params);
	}

  /**
   * Get the collection of BrokerTransports
   * @return the broker transports
   * @throws ISMException
   */
  private static BrokerTransport[] getTransports() throws ISMException {

   // Every transport under this key is cast to BrokerTransport, so a transport of another type
   // here causes a ClassCastException. The returned array has the same length and order as the one
   // from CommsFactory.
   BaseTransport[] bt = CommsFactory.getTransports("BROKERTRANSPORTFACTORY");
   BrokerTransport[] brokerTrans = new BrokerTransport[bt.length];
   for(int i = 0; i < bt.length ; i++) {
      brokerTrans[i] = (BrokerTransport)bt[i];
   }
   return brokerTrans; 
  }
  /**
   * Get the BrokerTransportFactory
   * @return BrokerTransportFactory
   */
  private static BrokerTransportFactory getBrokerTransportFactory() throws ISMException {
     
    // The factory is looked up on every call, so the getters always see the current settings.
    return (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
  }
	
  /**
   * Get the host name for the broker
   * @return String
   */
  public String getBrokerHost() throws ISMException {
  	if ( !permitGet() ){	     	
		 throw new ResourceAccessException(getDescription());
		 
		} 
  	BrokerTransportFactory btfac = getBrokerTransportFactory();		
    return btfac.getBrokerHost();
  }
  
  /**
   * Get the name of the broker.
   * @return String
   */
  public String getBrokerName() throws ISMException {
  	if ( !permitGet() ){	     	
  		 throw new ResourceAccessException(getDescription());
  		 
  		} 
  	BrokerTransportFactory btfac = getBrokerTransportFactory();
  	
    return  btfac.getBrokerName();
  }

  /**
   * Use SSL for the broker connection when true
   * @return boolean
   */
  public boolean useSSL() throws ISMException {
  	if ( !permitGet() ){	     	
   		 throw new ResourceAccessException(getDescription());
   		 
   		} 
  	BrokerTransportFactory btfac = getBrokerTransportFactory();
    return  btfac.useSSL();    
  }

  
  /**
   * @return String Get the client group.
   */
  public String getClientGroup() throws ISMException {
  	if ( !permitGet() ){	     	
     	 throw new ResourceAccessException(getDescription());
     	 
     	} 
  	BrokerTransportFactory btfac = getBrokerTransportFactory();
    return btfac.getClientGroup();        
  }
  
  /**
   * @return String Get the Application Name.
   */
  public String getApplicationName() throws ISMException {
  	if ( !permitGet() ){	     	
     	 throw new ResourceAccessException(getDescription());
     	 
     	} 
  	BrokerTransportFactory btfac = getBrokerTransportFactory();
	   
    return btfac.getAppName();        
  }
  
  /**
   * @return String[] Get the client ID's for each broker transport side.
   */
  public String[] getClientIDs() throws ISMException {
  	if ( !permitGet() ){	     	
    	 throw new ResourceAccessException(getDescription());
    	 
    	} 
    
     // The per-transport getters below return arrays in transport order, so the same index refers
     // to the same transport across calls made while the transports stay unchanged.
     BrokerTransport[] transports = getTransports();
     // get each of the client ID's.
     String[] ids = new String[transports.length];
     for (int i = 0; i < transports.length ; i++) {
        ids[i] = transports[i].getClientID();
     }
   return ids;
  }
  
  /**
   * @return int[] The queue length of each broker transport.
   */
  public int[] getQueueLength() throws ISMException {
  	if ( !permitGet() ){	     	
      	 throw new ResourceAccessException(getDescription());
      	 
      	} 
     BrokerTransport[] transports = getTransports();
     // get the queue length for each of the Broker Transports.
     int[] qlen = new int[transports.length];
     
     for (int i = 0; i < transports.length ; i++) {
     try{
          // Here a TransportException is wrapped as an ISMException. The first failure aborts the
          // whole array.
          qlen[i] = transports[i].getQueueLength();
        } catch (TransportException te) {
        	throw new ISMException(te);
        }
     }
     
   return qlen;  
  }
  
  /**
   * @return  Returns whether or not we are connected to the broker.
   */
  public boolean isConnected() throws ISMException {
  	if ( !permitGet() ){	     	
        	 throw new ResourceAccessException(getDescription());
        	 
        	} 
  	BrokerTransportFactory btfac = getBrokerTransportFactory();	
    return btfac.isConnected();
  }
  
  /**
   * This does no permission check. It returns the default value, such as "OPERATIONAL", not
   * localized text.
   */
  public String getObjectStatus() throws ISMException {
   MessageKey status = getBrokerConnectionStatus();
   return status.getDefaultValue();
  } 
    /**
   * @return  Returns whether or not Connection Sharing is enabled.
   */
  public boolean[] isConnectionSharingEnabled() throws ISMException {
  	if ( !permitGet() ){	     	
          	 throw new ResourceAccessException(getDescription());
          	 
          	} 
     BrokerTransport[] transports = getTransports();
     boolean[] isConShareEnabled = new boolean[transports.length];

     for (int i = 0; i < transports.length ; i++) {
        isConShareEnabled[i] = transports[i].isConnectionSharingEnabled();
     }
     
   return isConShareEnabled; 
  }
  /**
   * @return  Returns whether or not StateSharing is enabled.
   */
  public boolean[] isStateSharingEnabled() throws ISMException {
  if ( !permitGet() ){	     	
          	 throw new ResourceAccessException(getDescription());
          	 
          	} 
     BrokerTransport[] transports = getTransports();
     boolean[] isStateShareEnabled = new boolean[transports.length];
     
     for (int i = 0; i < transports.length ; i++) {
        isStateShareEnabled[i] = transports[i].isStateSharingEnabled();
     }
     return isStateShareEnabled; 
  }  
  /**
   * @return  Returns whether or not Automatic Reconnect is enabled.
   */
  public boolean[] getAutomaticReconnect() throws ISMException {
  	if ( !permitGet() ){	     	
          	 throw new ResourceAccessException(getDescription());
          	 
          	} 
     BrokerTransport[] transports = getTransports();
     boolean[] autoReconnect = new boolean[transports.length];
     
     for (int i = 0; i < transports.length ; i++) {
        autoReconnect[i] = transports[i].getAutomaticReconnect();
     }
     
   return autoReconnect; 
  } 
  /**
   * @return String[] the shared event ordering.
   */
  public String[] getSharedEventOrdering()  throws ISMException {
  	if ( !permitGet() ){	     	
          	 throw new ResourceAccessException(getDescription());
          	 
          	} 
     BrokerTransport[] transports = getTransports();
     String[] ordering = new String[transports.length];
     
     for (int i = 0; i < transports.length ; i++) {
        ordering[i] = transports[i].getSharedEventOrdering();
     }
     
   return ordering; 
  } 
  /**
   * @return boolean[] Whether the tranport is encrypted
   */
  public boolean[] isEncrypted() throws ISMException {
  	if ( !permitGet() ){	     	
          	 throw new ResourceAccessException(getDescription());
          	 
          	} 
     BrokerTransport[] transports = getTransports();
     boolean[] isEnc = new boolean[transports.length];
     
     for (int i = 0; i < transports.length ; i++) {
        isEnc[i] = transports[i].isEncrypted();
     }
   return isEnc; 
  } 
  /**
   * @return int[] Return the SSL encryption level.
   */
  public int[] getSSLEncryptionLevel()  throws ISMException {
  	if ( !permitGet() ){	     	
          	 throw new ResourceAccessException(getDescription());
          	 
          	} 
     BrokerTransport[] transports = getTransports();
     int[] levels = new int[transports.length];
     for (int i = 0; i < transports.length ; i++) {
        levels[i] = transports[i].getSSLEncryptionLevel();
     }
   return levels; 
  }
  
  /**
   * @return String[] The subscriptions of the transport with the given client ID, or null.
   */
  public String[] getSubscriptions(String clientID) throws ISMException {
  	
  	if ( !permitGet() ){	     	
      	 throw new ResourceAccessException(getDescription());
      	 
      	}
  	  		
     BrokerTransport[] transports = getTransports();
     
     String[] subs = null;
     String cid = null;
     
     
     // Only the first transport with a matching client ID is used. If none matches the result is
     // null, and so is the result for a null clientID. A transport that returns a null client ID
     // causes a NullPointerException.
     for (int i = 0; i < transports.length ; i++) {
        try {
        	cid = transports[i].getClientID(); 
        	if (cid.equals(clientID)) {
        		subs = transports[i].getSubscriptions();
        		break;
        	}
        } catch (TransportException te) {
        	throw new ISMException(te);
        }
     }
     
   return subs; 
  }
  
  /**
   * @return String[] The publishable names of the transport with the given client ID, or null.
   */
  public String[] getCanPublishNames(String clientID) throws ISMException {
  	
  	if ( !permitGet() ){	     	
	       	 throw new ResourceAccessException(getDescription());
	       	 
	       	}
  	
     BrokerTransport[] transports = getTransports();
     
     String[] pubs = null;
     String cid = null;
     
     // Same lookup as getSubscriptions: the first match wins, and the result is null when no
     // transport matches.
     for (int i = 0; i < transports.length ; i++) {
        try {
        	cid = transports[i].getClientID(); 
        	if (cid.equals(clientID)) {
        		pubs = transports[i].getCanPublishNames();
        		break;
        	}
        } catch (TransportException te) {
        	throw new ISMException(te);
        }
     }
     
   return pubs; 
  }
  
  /**
   * Get the number of documents sent via the broker.
   * @return long
   */
  public long getNumDocsSent() {
  	
      return Statistics.getBrokerXportSentCount();
  }
  /**
   * Get the number of documents received via the broker.
   * @return long
   */
  public long getNumDocsRecv() {
        return Statistics.getBrokerXportRecvCount();
  }
  
  /**
   * Retrieve information about the in doubt and/or duplicate documents.
   * @return Hashtable of in doubt or duplicate document information.
   */
  public Hashtable getDupeOrInDoubtDocsInfo() {   
    return Statistics.getDupeOrInDoubtDocsInfo();
  }
  
  
   /**
   * Get the number of connections.
   * @return int
   */
  public int getNumConnections() {
  	
  	// Every failure, the ISMException included, is reported as zero connections. The count is the
  	// number of transports.
  	try {
      BrokerTransport[] bt = getTransports();
      if(bt == null) {
      	return 0;
      }
      else {
      	return bt.length;
      }
  	} catch (Exception e) {
  		return 0;
  	}
  }
  

  /**
   * Check invoke permission for the broker settings service and audit the access.
   */
  boolean permitGet() {
  	// The audit entry is written only when permission is granted, and every call that is granted
  	// is logged.
  	if (!Util.permitInvoke(svc_getBrokerCommInfo)) {
      return false;
    }
    Util.auditLog(svc_getBrokerCommInfo);
    return true;
  }
  
  /**
   * Get the Object Location.
   */
  public LString getObjectLocation() {
    if (gObjectLocation != null) {
      return gObjectLocation.getLString();
    }
    return (null);
  }
  
	/**
	 * Set the location.
	 */
	public void setObjectLocation(LString newVal) {
		// This passes the current key so the saved value and the in-memory key are updated
		// together.
		saveDurableAttribute("location", gObjectLocation, newVal);
	}
	/**
	 * Setting is always allowed, and setObjectLocation is not gated here.
	 */
	boolean permitSet() {
		return true;	  
	} 
	
  /**
   * Description of this resource.
   * 
   */
  String getDescription() {
    return gDescription;	  
  }
  
  /**
   * Device resource name for this resource.
   */
  String getResourceName() {
    return gSystemName;	  
  }
  
}
