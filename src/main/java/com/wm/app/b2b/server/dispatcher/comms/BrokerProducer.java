/*
 * Publishes dispatcher messages to the broker through an asynchronous publish handler, and hands
 * them to that handler's outbound store when direct publishing is not possible or not allowed. The
 * routing in persist depends on the message's PTYPE header and on two process-wide settings read
 * once in the static block. The same object is also a control object: start and stop drive the
 * publish handler, suspend and resume wrap them and track a suspended flag, and the sizing methods
 * do nothing and report zero.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.Producer;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisher;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.msg.Header;
import com.wm.util.JournalLogger;

public class BrokerProducer extends Producer implements IControlObject
{
  private BrokerTransportFactory _brokerTransportFactory;
  private IAsyncPublisher         _transportPubHandler;
  private BrokerSensor           _brokerSensor;
  private final boolean          _debug = false;
  private IDispatcherManager         _dm;
  private String _name;


  public BrokerProducer(BrokerSensor brokerSensor, IAsyncPublisher transportPubHandler,
                        String tName) throws CommException
  {
    // The dispatcher manager is looked up by the publish handler, and its transport factory, cast
    // to BrokerTransportFactory, later answers the connection checks in persist.
    _dm = DispatcherManager.getDispatcherManager(transportPubHandler);
    _brokerSensor = brokerSensor;


    _brokerTransportFactory = (BrokerTransportFactory)_dm.getTransportFactory();
    _transportPubHandler = transportPubHandler;
    _name=tName;
  }

  @Override
  public void start() throws CommException
  {
    // The active count is set to 1 before the handler starts, so it stays 1 even if starting
    // throws; without a configured broker nothing is started but the count is still 1.
    _active = 1;
    try
    {
      if (Configurator.isBrokerConfigured())
        _transportPubHandler.start();
    } 
    catch (Exception ex)
      {
        Server.logError(ex);
        throw new CommException(ex);
      }
  }


  public void stop() throws CommException
  {
    _active = 0;
    _transportPubHandler.stop();
  }


  public void persist(String messageId, long sequenceNumber,
                      DispatcherMessage message) throws CommException
  {
    try    
    {
      // A message without a PTYPE header goes through persist without being published, stored or
      // raising an error.
      Header hdr = message.getHeader("PTYPE");

      if (hdr != null)
      {
        // PTYPE "1" messages follow the useCSQ setting; every other PTYPE value requires a live
        // connection first.
        if ("1".equals(hdr.getValue()))
        {
          if (_outboundCSQ==OUTBOUND_CSQ_ALWAYS)
          {
            boolean success = false;
            // Direct publishing is tried only when parallel draining is enabled or the outbound
            // store is drained, so in the default in-order mode a message is published directly
            // only after the stored ones are gone; a message not published here is stored instead
            // of failing.
            if ((_transportPubHandler!=null) && (_drainCSQInParallel || _transportPubHandler.storeIsDrained())) 
            {
              JournalLogger.logDebugPlus(2, 51, 98, _name);               
              success = _transportPubHandler.publish(message);
            }
            if (!success)
            {
              JournalLogger.logDebugPlus(2, 17, 98, _name, message.getType());
              _transportPubHandler.persistOutboundMessage(messageId,sequenceNumber, message);
            }
          } 
          else 
          {  // OUTBOUND_CSQ_NEVER
            // With useCSQ set to never there is no store fallback: a missing connection or a
            // refused publish both raise a TransportException.
            if (!_brokerTransportFactory.isConnected())
              throw new TransportException(DispatchExceptionBundle.class,
                                           DispatchExceptionBundle.BROKER_NOT_CONNECTED_GENERAL,
                                           "", message.getType());
            JournalLogger.logDebugPlus(2, 51, 98, _name);
            if (!_transportPubHandler.publish(message))
              throw new TransportException(DispatchExceptionBundle.class,
                                           DispatchExceptionBundle.BROKER_NOT_CONNECTED_GENERAL,
                                           "", message.getType());
          }
        }
        else
        {
          // For other PTYPE values the connection check comes first, so a disconnected broker
          // fails the call even when the message would otherwise have been stored.
          if (!_brokerTransportFactory.isConnected())
            throw new TransportException(DispatchExceptionBundle.class,
                                         DispatchExceptionBundle.BROKER_NOT_CONNECTED,
                                         "", message.getType());
          if (_drainCSQInParallel || _transportPubHandler.storeIsDrained())
          {
            JournalLogger.logDebugPlus(2, 51, 98, _name);              
            // A failed publish on this path is reported as a transport exception.
            if (!_transportPubHandler.publish(message))
              throw new TransportException(DispatchExceptionBundle.class,
                                           DispatchExceptionBundle.BROKER_NOT_CONNECTED,
                                           "", message.getType());
          } 
          else 
          {
            JournalLogger.logDebugPlus(2, 17, 98, _name, message.getType());
            _transportPubHandler.persistOutboundMessage(
              messageId,
              sequenceNumber, message);
          }
        }
      }
    } 
    catch(Throwable t)
    {
      // An EndpointUnavailableException is only logged here, skips the audit branch and goes on to
      // the store fallback below.
      if (t instanceof EndpointUnavailableException)  
      {
        JournalLogger.logError(36, 98, _name, t.toString());     
      }
      else if (t instanceof CommException)
      {
        // A failed publish is written to the audit log before the exception is rethrown.
      
        String destId = null;
        // The destId header, when present, is passed to the audit log together with the failed
        // message.
        Header destIdHdr = message.getHeader("destId");
        if (destIdHdr != null)
          destId = destIdHdr.getValue();
        PersistenceManager.auditLogDocument(message, destId, 4);
        
        throw (CommException)t;
      }
    
      // Messages of type "1" are stored in the outbound store when the CSQ is always used;
      // any other failure is rethrown.
            
      Header mHdr = message.getHeader("PTYPE");
      // Any other failure of a PTYPE "1" message under the always setting is absorbed by storing
      // the message; for example a runtime exception thrown by publish ends with
      // persistOutboundMessage and a normal return.
      if ((mHdr != null) && "1".equals(mHdr.getValue()) && _outboundCSQ==OUTBOUND_CSQ_ALWAYS)
      {
        JournalLogger.logDebugPlus(2, 17, 98, _name, message.getType());      
        _transportPubHandler.persistOutboundMessage(messageId,
                                                  sequenceNumber, message);
        return;
      }
      
      if (t instanceof CommException)
        throw (CommException)t;
      throw new CommException(t);
    }
  }


  private int _active;
  private int _priority;
  private boolean _suspended;
  private static final String OUTBOUND_CSQ_DEFAULT = "always";
  private static final String OUTBOUND_CSQ_PROPERTY = "watt.server.publish.useCSQ";
  private static final int OUTBOUND_CSQ_ALWAYS=0;
  private static final int OUTBOUND_CSQ_NEVER=1;
  private static final String DRAIN_CSQ_INORDER = "watt.server.publish.drainCSQInOrder";
  /**
   * _outboundCSQ holds 0 (always) or 1 (never); both statics are shared by every producer and
   * fixed when the class loads.
   */
  private static int _outboundCSQ;
  private static boolean _drainCSQInParallel;
  
  
  static {
    String v=System.getProperty(OUTBOUND_CSQ_PROPERTY,OUTBOUND_CSQ_DEFAULT);
    String drainCSQInOrder=System.getProperty(DRAIN_CSQ_INORDER,"true");
    // Any drainCSQInOrder value other than true, after trimming and ignoring case, enables
    // parallel draining; for example "false" or "yes" sets _drainCSQInParallel to true.
    _drainCSQInParallel=!(drainCSQInOrder.trim().equalsIgnoreCase("true"));  // default is order preserving
    if (v.equalsIgnoreCase("always"))
    {
      _outboundCSQ=0;
    } 
    else if (v.equalsIgnoreCase("never"))
      {
        _outboundCSQ=1;
      } 
      else 
      {
        // An unrecognised useCSQ value falls back to always and is logged with the property name,
        // the rejected value and the default.
        _outboundCSQ = 0;
        String[] parms = 
          {OUTBOUND_CSQ_PROPERTY,v,OUTBOUND_CSQ_DEFAULT};
        JournalLogger.logError(6, 77, parms);
      }
  }
  
  
  /**
   * The step, minimum and maximum methods here and below have no effect, and their getters return
   * zero.
   */
  public int getStepSize() throws ControlException
  {
    return 0;
  }


  public int getMax() throws ControlException
  {
    return 0;
  }


  public int getMin() throws ControlException
  {
    return 0;
  }


  /**
   * isActive reflects only the suspended flag, while getActive reports the count set by start and
   * stop.
   */
  public boolean isActive() throws ControlException
  {
    return (!_suspended);
  }


  public int getActive() throws ControlException
  {
    return _active;
  }


  public void setMin(int min) throws ControlException
  {
  }


  public boolean isSuspended() throws ControlException
  {
    return _suspended;
  }


  public void setPriority(int priority) throws ControlException
  {
     _priority = priority;
  }


  public void setMax(int max) throws ControlException
  {
   
  }


  public void setStepSize(int size) throws ControlException
  {
   
  }


  public void stepUp(int units) throws ControlException
  {
   
  }


  public void stepDown(int units) throws ControlException
  {
   
  }


  /**
   * The flag is cleared only after start succeeds, so a failed resume leaves the producer
   * suspended and the CommException wrapped in a ControlException.
   */
  public void resume() throws ControlException
  {
    if( _suspended )
     {
       try
       {
         start();
       }
         catch (CommException ce)
         {
           throw new ControlException(ce);
         }
       _suspended = false;
     }
    
  }


  public void stepUp() throws ControlException
  {
   
  }


  public String getIdentity() throws ControlException
  {
    return _name;
  }


  public void stepDown() throws ControlException
  {
    
  }


  public void stepTo(int value) throws ControlException
  {
   
  }


  public void suspend() throws ControlException
  {
     // As in resume, the flag changes only when stop completes.
     if (!_suspended)
     {
       try
       {
         stop();
       }
         catch (CommException ce)
         {
           throw new ControlException(ce);
         }
       _suspended = true;
     }

  }


  public int getPriority() throws ControlException
  {
    return _priority;
  }


  /**
   * reset only undoes a suspension; a producer that is not suspended is left unchanged.
   */
  public void reset() throws ControlException
  {
    if( _suspended )
      resume();
  }
}
