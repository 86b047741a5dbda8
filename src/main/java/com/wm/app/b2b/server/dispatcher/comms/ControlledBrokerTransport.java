/*
 * Wraps a BrokerTransport in a three-step lifecycle held in _state and guarded by _stateLock:
 * NOT_CREATED, then CREATED once a broker client exists, then ACTIVE once the stored subscriptions
 * are registered. The constructor tries to reach CREATED, and changeState moves the transport
 * forward to ACTIVE. publish and getEvents pass through only when ACTIVE, and cancelling all
 * subscriptions drops the state back to CREATED. An observer registered with the factory
 * disconnects the transport and resets it to NOT_CREATED when the factory reports a connection, so
 * the next changeState builds a fresh client. As an IControlObject it only honours suspend and
 * resume, which toggle the flag of an attached BrokerClientPoll.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerClientPoll;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerInvalidClientException;
import COM.activesw.api.client.BrokerTimeoutException;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.msg.Filter;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ControlledBrokerTransport extends BrokerTransport implements IControlObject 
{
    // ---- STATIC TRANSPORT STATES
    // not created or connected yet
    public static final short NOT_CREATED = 0; 
    // client created but no subs
    public static final short CREATED = 1; 
    // client connected and subscriptions registered.
    public static final short ACTIVE = 2; 
    
    private static final boolean _debug = false;

    public ControlledBrokerTransport()
    {
    }

    /**
     * A failure to create the client is logged, not thrown, and leaves the object in NOT_CREATED,
     * so the caller still gets an instance that changeState can try to bring up later.
     */
    public ControlledBrokerTransport(
        BrokerTransportFactory bt,
        IData         connProps,
        int           type,
        String        extId)
        throws TransportException
    {
        super();
        try 
        {
          btf = bt;
          // An empty external id counts as none.
          if (extId != null && extId.length() > 0)
          {
            _externalId = extId;		
          }
        	
          createBrokerClient(btf, connProps, type);
          setState(CREATED);
        } 
        catch (Exception e) 
        {
          Object args[] =
          {
        	  clientId, e.toString()
          };           	        	    
          JournalLogger.logError (3, 99, args);
          setState(NOT_CREATED);
        }
        
        // Without an external id the transport identifies itself by its broker client id.
        if (_externalId == null || _externalId.length() == 0)
        {
          _externalId = getClientID();
        }
    }

    /**
     * getMax, getMin, getActive, getStepSize and getPriority all return 0, and the setters and
     * step methods below have empty bodies, so sizing or priority control through them has no
     * effect here.
     */
    public int getMax()
        throws ControlException
    {
        return 0;
    }

    public int getMin()
        throws ControlException
    {
        return 0;
    }

    public int getActive()
        throws ControlException
    {
    	return 0;
    }

    public int getStepSize()
        throws ControlException
    {
    	return 0;
    }

    public boolean isSuspended()
        throws ControlException
    {
    	// Reads the suspend flag of the BrokerClientPoll attached through setBrokerClientPoll, so
    	// a poll must be set before this is called.
    	return _brokerClientPoll.getSuspend();
    }

    public boolean isActive()
        throws ControlException
    {
    	// Does not consult _state; getState gives the lifecycle position.
    	return false;
    }

    public void setMax(int max)
        throws ControlException
    {
    }

    public void setMin(int min)
        throws ControlException
    {
    }

    public void setStepSize(int size)
        throws ControlException
    {
    }

    public void setPriority(int level)
        throws ControlException
    {
    }

    public void stepUp(int steps)
        throws ControlException
    {
    }

    public void stepTo(int target)
        throws ControlException
    {
    }

    public void stepDown(int steps)
        throws ControlException
    {
    }

    public void stepUp()
        throws ControlException
    {
    }

    public void stepDown()
        throws ControlException
    {
    }

    public void suspend()
        throws ControlException
    {
        // With no poll attached, suspend and resume do nothing; neither changes _state.
        if (null != _brokerClientPoll)
        {
          _brokerClientPoll.setSuspend(true);
        }
    }

    public void resume()
        throws ControlException
    {
        if (null != _brokerClientPoll)
        {
          _brokerClientPoll.setSuspend(false);
        }
    }

    public int getPriority()
        throws ControlException
    {
        return 0;
    }

    public String getIdentity()
        throws ControlException
    {
        return _externalId;
    }

    public void setIdentity(String id)
    {
        _externalId = id;
    }

    public void reset()
        throws ControlException
    {
    }

    public boolean isRunnable()
        throws ControlException
    {
        return true;
    }

    public short getState()
    {
        short s;
        // Reading under the lock makes a value written by another thread through setState or
        // changeState visible here.
        synchronized(_stateLock)
        {
          s = _state;
        }
        return s;
    }

    private void setState(short newState)
    {
      synchronized(_stateLock)
      {
        _state = newState;
      }
    }
    /**
     * Keeps a reference to the map of document type name to Filter; changeState registers these
     * subscriptions when it moves from CREATED to ACTIVE.
     */
    public void registerSubscriptions(HashMap subs)
    {
      _subscriptions = subs;
    }
    // create subscriptions on the newly instantiated client
    protected void createSubscriptions(HashMap subscriptions)
      throws EndpointUnavailableException
    {
      // A null map means there is nothing to subscribe to.
      if (subscriptions == null)
      {
    	return;
      }
                        
      // Subscriptions need a broker client, so a NOT_CREATED transport skips them.
      if (getState() != ControlledBrokerTransport.CREATED && getState() != ControlledBrokerTransport.ACTIVE)
      {
    	return;
      }
    	
      Set keySet = subscriptions.keySet();
      Iterator iter = keySet.iterator();
      while (iter.hasNext())
      {
        String docType = (String)iter.next();
        Filter filter = (Filter)subscriptions.get(docType);          
        try 
        {
          // An unavailable endpoint aborts the loop and is rethrown, while transport or document
          // errors are only logged for that type, so the caller can still reach ACTIVE with only
          // some subscriptions in place.
          createSubscription(NSName.create(docType), filter);
        } 
        catch(EndpointUnavailableException enpe)
        {
          Object[] args =
          {
            clientId, enpe.getLocalizedMessage()
          };           	        	
          JournalLogger.logDebug (36, 98, args);
          throw enpe;
        }
        catch (TransportException te) 
        {
          Object[] args =
          {
            docType, clientId, te.getLocalizedMessage()
          };           	        	
          JournalLogger.logDebug (46, 98, args);
        } 
        catch (InvalidDocumentException ide) 
        {
          Object[] args =
          {
            docType, clientId, ide.toString()
          };           	        	
          JournalLogger.logDebug (52, 98, args);
        }
      }         
    }

    public void changeState()
      throws EndpointUnavailableException, TransportException
    {  
      // The lock is held across both steps so no other state change can come in between; getState
      // re-enters the same monitor. From NOT_CREATED one call creates the client, subscribes, and
      // ends ACTIVE. From ACTIVE it does nothing. If client creation throws, the state stays
      // NOT_CREATED; if subscribing throws, it stays CREATED.
      synchronized(_stateLock)
      {
        int sessionId = -1;
        if (getState() == NOT_CREATED)
        {
          createBrokerClient(btf, _connectionProperties, _type);
          _state = CREATED;
        }
        if (getState() == CREATED)
        {
          createSubscriptions(_subscriptions);
          _state = ACTIVE;
        }
      }
    }
    
    public void cancelAllSubscriptions()
      throws TransportException
    {
      synchronized(_stateLock)
      {
        // Cancelling all subscriptions drops ACTIVE back to CREATED, so publish and getEvents stop
        // passing through until changeState runs again.
        if (_state == CREATED || _state == ACTIVE)
        {
          super.cancelAllSubscriptions();
          _state = CREATED;
        }
      }
    }
    public void cancelSubscription(
          NSName         docType,
          Filter         filter)
            throws TransportException, InvalidDocumentException
    {
      synchronized(_stateLock)
      {
        // Cancelling one subscription leaves the state unchanged.
        if (_state == CREATED || _state == ACTIVE)
        {
          super.cancelSubscription(docType, filter);
        }
      }
    }

    public DispatcherMessage[] getEvents(
        int            maxNoOfEvents,
        long           ackSequenceNo,
        int            waitTimeMsecs)
        throws CommException
    {
      // Outside ACTIVE the result is null rather than an empty array.
      if (getState() == ACTIVE)
      {
        return super.getEvents(maxNoOfEvents, ackSequenceNo, waitTimeMsecs);
      }
      return null;
    }

    public boolean publish(
        DispatcherMessage msg)
        throws TransportException, InvalidDocumentException
    {
      // Not ACTIVE means nothing is sent and false is returned; the array overload below follows
      // the same rule.
      if (getState() == ACTIVE)
      {
        return super.publish(msg);
      }
      return false;
    }

    public boolean publish(
        DispatcherMessage[] msg)
        throws TransportException, InvalidDocumentException
    {
      if (getState() == ACTIVE)
      {
        return super.publish(msg);
      }
      return false;
    }

    public void disconnect()
        throws TransportException
    {
      // disconnect leaves _state as it is; the observer is what sets NOT_CREATED after
      // disconnecting.
      if (getState() != NOT_CREATED)
      {
        super.disconnect();
      }
    }

    public void acknowledge(
        long[]         msgId)
        throws TransportException
    {
      // Unlike publish, acknowledging without a client throws instead of returning quietly.
      if (_brokerClient == null || getState() == NOT_CREATED)
      {
        throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.NO_TRANSPORT_FOR_ID, "", clientId);
      }
      else
      {
        super.acknowledge(msgId);
      }
    }

    public void destroy()
      throws TransportException
    {
      if (getState() != NOT_CREATED)
      {
        super.destroy();
      }
    }

    protected void registerTransportObserver()
    {
      // The observer is tagged with the external id if one is set, else the client id; its equals
      // compares by that tag.
      _brokerTransportObserver = new BrokerTransportObserverImpl( _externalId != null ? _externalId : getClientID());
      btf.registerObserver(_brokerTransportObserver);     	
    }
    
    class BrokerTransportObserverImpl implements BrokerTransportObserver
    {
      private String _id;
      
      public BrokerTransportObserverImpl(String id)
      {
        _id = id;
      }
      
      /**
       * Only a connected notification acts: an existing client is disconnected and the finally
       * block forces NOT_CREATED even if something is thrown, so the next changeState recreates
       * the client and resubscribes. A false argument does nothing.
       */
      public void update(boolean isConnected)
      {
        if (isConnected)
        {
            
          try
          {
            if (_state != NOT_CREATED)
            {
              try
              {
                disconnect();
              }
              catch(TransportException e)
              {
                JournalLogger.logError (6, 99, e);
              }
            }
          }
          catch(Throwable t)
          {
            JournalLogger.logError (7, 99, _id, t);
          }
          finally
          {
            setState(NOT_CREATED);
          }
          
        }
      }

      public boolean equals(Object obj)
      {
        if (this == obj) 
        {
          return true;
        }

        // Equal only to an observer of exactly the same class with an equal id.
        if ((obj == null) || (obj.getClass() != this.getClass()))
        {
          return false;
        }

        ControlledBrokerTransport.BrokerTransportObserverImpl btoi = 
          (ControlledBrokerTransport.BrokerTransportObserverImpl)obj;
        return ((this._id.equals(btoi._id)));
      }
    }

    /**
     * Null or empty input returns null without calling the broker; a timeout also returns null. An
     * invalid client becomes a TransportException; any other broker error becomes
     * EndpointUnavailableException when isBrokerUnavailable says so, and TransportException
     * otherwise.
     */
    public static BrokerClientPoll[] poll(BrokerClientPoll[] bcp, int interval)
    	throws TransportException, EndpointUnavailableException
    {
      BrokerClientPoll[] retArray = null;
      if (null == bcp || bcp.length <= 0)
      {
        // Nothing to do
        return retArray;
      }

      try 
      {
        long startTime = System.currentTimeMillis();
        retArray = BrokerClient.poll(bcp, interval);
        long endTime = System.currentTimeMillis();
        long elapsedTime = endTime - startTime;;
      } 
      catch (BrokerInvalidClientException e) 
      {
        // this client has become invalid
        throw new TransportException(e);
      } 
      catch (BrokerTimeoutException e) 
      {
        // no data retreived
      } 
      catch (BrokerException ex) 
      {
    	if (isBrokerUnavailable(ex))
        {
          throw new EndpointUnavailableException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION, "", ex.toString());
        }
        throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION, "", ex.toString());
      }
      return retArray;
    }

    
    /**
     * The poll object is attached from outside; suspend, resume and isSuspended all act through
     * it.
     */
    public BrokerClientPoll getBrokerClientPoll()
    {
      return _brokerClientPoll;
    }

    public void setBrokerClientPoll(BrokerClientPoll bcp)
    {
      _brokerClientPoll = bcp;
    }
    
    private HashMap _subscriptions;

    private short  _state = NOT_CREATED;

    /**
     * Guards _state; setState, getState, changeState and both cancel methods synchronize on it.
     */
    private Object _stateLock = new Object();
    private String _externalId = null;

    private BrokerClientPoll _brokerClientPoll;
}
