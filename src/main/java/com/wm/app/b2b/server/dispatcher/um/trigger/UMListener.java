package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.pcbsys.nirvana.client.nAsyncExceptionListener;
import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nEventListener;
import com.pcbsys.nirvana.client.nNameDoesNotExistException;
import com.pcbsys.nirvana.client.nNamedObject;
import com.pcbsys.nirvana.client.nRealmUnreachableException;
import com.pcbsys.nirvana.client.nReconnectHandler;
import com.pcbsys.nirvana.client.nSecurityException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAlreadyInitialisedException;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.pcbsys.nirvana.client.nSessionNotConnectedException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.AbstractListener;
import com.wm.app.b2b.server.dispatcher.MessageListenerQueue;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.ResourceUnavailableException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.TriggerStatTracker;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMClientAuthSettings;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.synch.LatchedSemaphore;

import java.util.Random;

/** 
*  This class connects to the UM Realm and subscribes to the channels on which messages 
*  are to be received 
*/

public class UMListener extends AbstractListener{

  /**
  *  The connectionAlias for this trigger
  */
  private UMConnectionAlias _alias = null;

  /**
  *  The nirvana session this encapsulates
  */
  private nSession _session;

  /**
   * The queue for incoming messages
   */
  private MessageListenerQueue<nConsumeEvent>  _messageQueue = null;

  /**
  *  The reconnect handler to use
  */
  private ReconnectHandler _reconnectHandler = new ReconnectHandler();

  /**
  *  The async exception listener to use
  */
  private AsyncExceptionListener _asyncExceptionListener = new AsyncExceptionListener();

  /**
   * The random number generator used to calculate how long the session 
   * should wait before trying to retry.
   */
  private Random _random = new Random();



  /**
   * The listener to be added to the subscription
   */
  private MessageListener _messageListener = null;

  /**
  *  The channels on which messages can be received
  */
  private nChannel _messageListenerChannelAry[] = null;

  /**
   *  Lock used to stop race conditions during startup/shutdown
   */
  private Object _messageListenerStartStopLock = new Object();

  /**
   * Latch used to block the Consumer callback thread while the listener is stopping
   */
  private LatchedSemaphore _stopLatch = new LatchedSemaphore( true ) ;

  /**
   * The name of the named object used for this subscription. Used during unsubscribe
   * (so that we only have to compute the name once)
   */
  private String _namedObjectString = null;

  /*
   * Flag to use priority named objects when creating the subscription
   */
  public static final String ALLOW_PRIORITY_NO_PROP = "watt.server.messaging.trigger.allowPriorityNamedObjects";
  /**
   * Read once when the class loads, so changing the property takes effect only after a restart. It
   * defaults to true, which means non-concurrent triggers use priority named objects unless the
   * property turns this off.
   */
  private static final boolean _allowPriorityNamedObjects = Config.getBooleanProperty( true, ALLOW_PRIORITY_NO_PROP );

  
	/** 
	 * Constructor.
	 * 
	 * @param alias the <code>ConnectionAlias</code> containing information for the conection
	 * @param trigger the trigger referencing this listener.
	 * @param threadPool the thread pool.
	 * @exception throws <code>CommException</code> if the messaging provider throws an exception
	 */  
  public UMListener( UMConnectionAlias alias, Trigger trigger, ControlledTriggerSvcThreadPool threadPool )
      throws CommException {

    super( trigger, threadPool);

    _alias = alias;

    // create the event queue based on the configured queue capacity. 
    _messageQueue = new MessageListenerQueue<nConsumeEvent>( _queueCapacity );
  }

  @Override
  protected void init() throws Exception {
	    // Create a session.
	    try {
	        // The last argument is the channel count, but createSession never reads it. The first
	        // attempt uses an initial retry count of 0, so an unreachable realm fails fast with
	        // ResourceUnavailableException.
	        _session = createSession( _alias.getRnameString(), 0, _channelFilterPairs.size());

	      } catch ( ResourceUnavailableException e ) {
	        // The realm could not be reached; retry creating the session with a retry count of 2
	        _session =  createSession( _alias.getRnameString(), 2, _channelFilterPairs.size());
	      }  
	  
  }

  /** 
   * Creates the UM subscriptions for all channels of this trigger.
   *
   * @exception <code>CommException</code> if an error occurs.
   */ 
  @Override
  protected void createListener() throws CommException {

	  if (_debugTrace ) {
		  String eMsg = "[WMM.UM.LISTENER.TRACE.03] createListener: name= " + _trigger.getName();
		  JournalLogger.logDebugPlus( 2, 998, 153, eMsg );
	  }

    // An empty list would leave the listener marked as running with no subscriptions, so it is
    // rejected before any state changes.
    if (null == _channelFilterPairs || _channelFilterPairs.isEmpty() ) {
      throw new MessagingSubsystemException( MessagingBundle.MISSING_REQUIRED_PARAMETER, 
          "Listener#createListener channelFilterPairs") ;
    }

    /**
     * Prevent the stop from interrupting us in the middle of creating the
     * subscription. If there's an exception during the subscription creation, we want to finish
     * the cleanup before we allow the outside thread to finish the stop.
     */
    synchronized ( _messageListenerStartStopLock ) {

      // A single listener instance is registered on every channel. stopListener later removes it
      // by identity from each channel, so it must not be replaced while subscriptions exist.
      _messageListener = new MessageListener();

      int i = 0;
      _messageListenerChannelAry = new nChannel[_channelFilterPairs.size()];

      // The name is computed once before the loop and used for every channel. Every subscription
      // of this trigger therefore shares one durable name.
      String nameStr = createSubscriptionNameString( _alias.getPrefix());

      for ( ; i < _channelFilterPairs.size(); i++ ) {
        try {

          String channelName = _channelFilterPairs.get( i ).getChannelName();
          String umFilter = _channelFilterPairs.get( i ).getUMFilter();

          if (_debugTrace ) {
        	  String eMsg = "[WMM.UM.LISTENER.TRACE.04] createListener entry: name= " + _trigger.getName() +
        			  ", channelName= " + channelName +
        			  ", umFilter= " + umFilter;

        	  JournalLogger.logInfo( 998, 153, eMsg );         
          }

          // Lookup the channel
          _messageListenerChannelAry[i] = _alias.lookupChannel( _session, channelName);

          nNamedObject nameObj;
          // Priority named objects are used only for serial triggers, and only while the config
          // flag allows them. Concurrent triggers always get a shared named object.
          if ( !_trigger.allowsConcurrent() && _allowPriorityNamedObjects ) {
            nameObj = _alias.registerPriorityNamedObject(
                _messageListenerChannelAry[i],
                nameStr,
                _trigger);
          } else {
            nameObj = _alias.registerSharedNamedObject(
                _messageListenerChannelAry[i],
                nameStr,
                _trigger);
          }

          // This is overwritten on each pass, so after the loop it holds the name from the last
          // channel. unsubscribe reuses it rather than recomputing.
          _namedObjectString = nameObj.getName();
          String eMsg = "[WMM.UM.LISTENER.TRACE.05] createListener named object entry: name= " + _trigger.getName() +
        		  ", channelName= " + channelName +
        		  ", nameStr= " + _namedObjectString;

          JournalLogger.logDebugPlus( 2, 998, 153, eMsg );

                    
          // Property and envelope prefixes are stripped only for non-protobuf document types.
          // isProtobuf throws when the pdt name is null, and the catch block turns that into a
          // subscription failure.
          if ( umFilter != null && umFilter.length() > 0 
        		  && !isProtobuf(_channelFilterPairs.get( i ).getPdtName()) ) {
           umFilter = umFilter.replace("_properties.","");
           umFilter = umFilter.replace("_env.","");
          }

          int clientWindowSize = 1;
          // add the subscriber
          if ( _trigger.allowsConcurrent() ) {
            // The window covers the local queue plus every thread that may hold a message, with a
            // margin of 5. For example, capacity 10 and 4 threads gives 19. The clamp protects
            // against negative configured values.
            clientWindowSize = _queueCapacity + _trigger.getMaxConcurrentThreads() + 5;
            if ( clientWindowSize < 1 )
              clientWindowSize = 1;		
            _messageListenerChannelAry[i].addSubscriber( _messageListener, nameObj, umFilter, clientWindowSize );
          } else {
            // For a serial trigger, the subscriber is added without a window size. Only the
            // concurrent branch reports clientWindowSize as larger than 1.
            _messageListenerChannelAry[i].addSubscriber( _messageListener, nameObj, umFilter, false );
          }
          JournalLogger.logDebugPlus( 2, 998, 153, 
        		  "[WMM.UM.LISTENER.04] Trigger " + _trigger.getName() + " added subscriber on channel " + channelName 
        		  + ": " + "nameStr = " + _namedObjectString + ", clientWindowSize= " + clientWindowSize
        		  );
        } catch (Throwable  e ) {
          JournalLogger.logError(108, 153, new String[] {_trigger.getName(), e.toString()});
          Server.logError(e);

          // Only channels 0 to i-1 were fully subscribed, so only those are undone. Channel i
          // failed partway and is left as is. When i is 0, _messageListener and the running flag
          // are not reset here.
          if ( i > 0 ) {
            for (int j = 0; j < i; j++) {
              try {
                _messageListenerChannelAry[j].removeSubscriber(_messageListener);

                if (_debugTrace ) {
                  String eMsg = "[WMM.UM.LISTENER.TRACE.08] createListener subscriber removed because of error: name= " + _trigger.getName() +
                		  ", channelName= " + _messageListenerChannelAry[j].getChannelAttributes().getFullName();
              	  JournalLogger.logError( 998, 153, eMsg );
                }
              

                JournalLogger.logInfo(998, 153,
                          "[WMM.UM.LISTENER.05] createListener subscriber removed because of error: name= " + _trigger.getName() +
                          ", channelName= " + _messageListenerChannelAry[j].getChannelAttributes().getFullName());

              } catch (Throwable t) {
                // A failure to remove one subscriber is logged and the rollback moves on to the
                // remaining channels, so one bad channel does not leave the others subscribed.
                JournalLogger.logCritical(999, 153,
                        "WMM.UM.LISTENER.06] Unable to remove subscription "
                            + _messageListenerChannelAry[j].getName()
                            + " after multiple subscriptions were registered:"
                            + t);
              }
              _messageListenerChannelAry[j] = null;
            }

            // Clear the pointers to the subscription
            _messageListener = null;
            _messageListenerRunning = false;
          }
          // Setting this to null makes a later stopListener skip cleanup entirely, because it
          // checks for a non-null array.
          _messageListenerChannelAry = null;

          // throw MessagingSubsystemException exception.
          throw new MessagingSubsystemException(e); 
        }
      }
      // Set only after every channel has subscribed. Until then, the callback rolls back any event
      // that arrives early.
      _messageListenerRunning = true;    
    }
  }

  /**
   * Checks whether the document type with the given name is a protocol buffer document type
   * @param pdtName
   * @return true if the document type is protobuf
   * @throws MessagingCoderException if pdtName is null
   */
  private boolean isProtobuf(String pdtName) throws MessagingCoderException {
	  if (pdtName == null)
	    throw new MessagingCoderException( MessagingBundle.MISSING_REQUIRED_PARAMETER, 
	        "Listener#isProtobuf pdtName is null: " + pdtName) ;
	  NSName pdt  =  NSName.create(pdtName);
	  NSNode node = Namespace.current().getNode(pdt);
	  // The cast assumes the namespace node exists and is a record. A missing node or a different
	  // node type will throw here.
	  return ((NSRecord)node).isProtobuf();
  }


  
  /** 
   * Stops the currently running UM consumer.
   */ 
  @Override
  protected void stopListener( boolean deleteSubscription ) throws Exception {

    synchronized ( _messageListenerStartStopLock ) {

      // Returns without doing anything if no listener was created or a stop already ran. This
      // makes a repeated stop harmless.
      if ( _messageListenerChannelAry != null && _messageListenerChannelAry.length > 0 && _messageListener != null ) {
        // Destroying the listener first releases any go() thread blocked on the throttle, so
        // removeSubscriber cannot wait on a callback that is itself waiting.
        _messageListener.destroy();

        nBaseClientException removeSubscriberEx = null;

        // Clean up the subscription
        for (int i=0; i < _messageListenerChannelAry.length; i++) {
          if ( _messageListenerChannelAry[i] != null ) {
            try {
              JournalLogger.logDebugPlus( 2, 998, 153,
                  "[WMM.UM.LISTENER.07] Trigger: " + _trigger.getName() + " removing subscriber from channel: " + _messageListenerChannelAry[i].getName());
              _messageListenerChannelAry[i].removeSubscriber( _messageListener );
            } catch (nBaseClientException e) {
              // remember the failure, continue removing the remaining subscribers
              removeSubscriberEx = e;
              Server.logError( e );
            }
            // Each slot is cleared even when removal failed, so a second stop does not retry a
            // channel that has already been handled.
            _messageListenerChannelAry[i] = null;
          }
        }

        _messageListener = null;
        // Setting this false makes any callback still arriving roll its event back instead of
        // queuing it.
        _messageListenerRunning = false;

        // let the stop message go through
        _stopLatch.semPost();

        // if we failed to remove a subscriber above, then exit with failure.
        if (removeSubscriberEx != null)
          throw removeSubscriberEx;

      }
    }
  }


  /**
   * channelCount is accepted but never used inside this method.
   */
  private nSession createSession( String realmDetails, int initialRetryCount, int channelCount ) throws MessagingSubsystemException, ResourceUnavailableException{
    nSession session = null;
    nSessionAttributes sa = null;

    // create the nirvana session attributes
    try {
      sa = new nSessionAttributes( realmDetails, initialRetryCount );
      _alias.setSessionAttributesForSSL( sa );
      sa.setName( "IS Trigger: " + _trigger.getName() );
    } catch ( Exception ex ) {
      throw new MessagingSubsystemException( MessagingBundle.ERROR_CREATING_UM_SESSION_ATTRIBUTES, 
          new String[] {_alias.getName(), ex.toString()} );
    }

    // create the nirvana session
    try {

      if (_alias.isAuthTypeBasic() && _alias.getUser() != null) {
		// Basic authentication is used only when a user is set. Otherwise the session is created
		// without credentials.
		session = nSessionFactory.create(sa, _reconnectHandler, _alias.getUser(), UMClientAuthSettings.retrievePassword(_alias.getName()));
	  } else {
	session = nSessionFactory.create( sa, _reconnectHandler );
	  }

      session.addAsyncExceptionListener( _asyncExceptionListener );

      String principals[] = _trigger.getAdditionalPrincipals(_alias);
      if (principals != null && principals.length > 0) {
        try {
          // NoSuchMethodError is caught so that older UM clients without this method can still
          // connect. In that case the principals are silently dropped.
          session.setAdditionalPrincipals(principals);
          for (int i=0; i < principals.length; i++)
            JournalLogger.logDebugPlus( 2, 40, 153, new String[] { _trigger.getName(), principals[i] } );  
        } catch (NoSuchMethodError err) {
          // ignored when the UM client has no support for additional principals
        }
      }


    } catch ( Exception e ) {
      throw new MessagingSubsystemException( MessagingBundle.ERROR_CREATING_SESSION, e.toString() );
    }   


    // try to create a session
    try {
      // Realm-unreachable and not-connected errors become ResourceUnavailableException, which
      // makes init retry. Security errors become MessagingSubsystemException and are not retried.
      session.init( true );      
    } catch ( nSecurityException sec ) {
      throw new MessagingSubsystemException( MessagingBundle.ERROR_CREATING_UM_SESSION, sec.toString() );
    } catch ( nRealmUnreachableException rue ) {
      throw new ResourceUnavailableException( MessagingBundle.ERROR_CREATING_UM_SESSION, rue.toString() );
    } catch ( nSessionNotConnectedException snce ) {
      throw new ResourceUnavailableException( MessagingBundle.ERROR_CREATING_UM_SESSION, snce.toString() );
    } catch ( nSessionAlreadyInitialisedException ex ) {
      // The session that is already initialised is still returned and used.
      JournalLogger.logError( 47, 153 );
      // just log, we want to try and continue without failure
    }    

    return session;
  }


  /**
   * Returns whether or not the retrieval is suspended at the listener level
   * @return
   */
  @Override
  public boolean isRetrievalSuspended() {
    boolean suspended = false;

    // Without a session there is nothing to suspend, so this reports false whatever the superclass
    // state is.
    if ( _session != null)
      suspended = super.isRetrievalSuspended() ;

    return suspended;
  }

  /**
   * Suspends retrieval if the session exists and is connected.
   */
  @Override
  public void suspendRetrieval() throws MessagingSubsystemException {
    // only suspend if our session is not null and connected. The super method doesn't check this.
    if (_session != null && _session.isConnected() ) {
      super.suspendRetrieval();
    }
  }

  /**
   * Resumes retrieval if the session exists and is connected.
   */
  @Override
  public void resumeRetrieval() throws MessagingSubsystemException {
    // only resume if our session is not null and connected. The super method doesn't check this.
    if (_session != null && _session.isConnected() ) {
      super.resumeRetrieval();
    }

  }

  /**
   * Destroys the listener and closes the session
   *
   * @param deleteSubscription
   */
  @Override
  protected void destroy( boolean deleteSubscription ) {
    super.destroy(deleteSubscription);

    if ( _session != null ) {
      // The session is closed after the superclass teardown, so the subscriptions are removed
      // while the connection is still open.
      _session.close();
    }

  }

  /**
   * Unsubscribe the subscription from the channel
   */
  @Override
  public void unsubscribe() {

    // When the client prefix is shared, other clients may rely on the durable subscription, so it
    // is never deleted here.
    if ( _alias.isClientPrefixShared()) {
      JournalLogger.logInfo( 107, 153 );

      return;
    }

    // stop the trigger first if it is still running
    if (!isStoppedOrStopping()) {
      // The trigger is stopped first so that the named object is not deleted while it is still
      // being consumed.
      stop(1000);
    }

    // The name recorded at subscribe time is preferred. It is recomputed only when createListener
    // never ran or set no name.
    String nameStr = _namedObjectString != null && _namedObjectString.length() > 0 ? 
                       _namedObjectString : createSubscriptionNameString( _alias.getPrefix() );

    if ( null == _channelFilterPairs || _channelFilterPairs.isEmpty() ) {
      JournalLogger.logInfo(
          105,
          153,
          new String[] {  nameStr,
              "---",
              _alias.getName(),
          "Missing required input _channelFilterPairs"});
    }

    // grab just the first channel
    if ( _channelFilterPairs != null && _channelFilterPairs.size() > 0) {
      // Only the first channel's named object is deleted. createListener registered the name on
      // every channel, but the others are not touched here.
      String channelName = _channelFilterPairs.get(0).getChannelName();
      
      // if the connection is _not_ up, there's no point cleaning the channel
      if ( !_alias.isConnected() ) {
        JournalLogger.logInfo(
            106,
            153,
            new String[] {  nameStr,
                channelName,
                _alias.getName() });
      } else {

        nChannel channel = null;
        nSession tempSession = null;
        try {
          // A short-lived session with no retries is used so the live trigger session is not
          // affected. It is always closed in the finally block.
          tempSession = createSession( _alias.getRnameString(), 0, 0 );
          channel = _alias.lookupChannel( tempSession, channelName );
          try {
            channel.delNamedObject( nameStr );
            JournalLogger.logInfo(
                104,
                153,
                new String[] {  nameStr,
                    channelName,
                    _alias.getName() } );
          } catch ( nNameDoesNotExistException nne ) {
            // ignore, we don't care the cleanup case
          }
        } catch ( Throwable e ) {
          JournalLogger.logError(
              105,
              153,
              new String[] { nameStr,
                  channelName,
                  _alias.getName(),
                  e.toString()});    
        } finally {
          if ( tempSession != null )
            tempSession.close();
        }
      }
    }

  }


  /**
   * Get the size of the incoming message queue.
   * 
   * @return size of Queue containing incoming messages
   */
  @Override
  public int getQueueSize() {
    return _messageQueue.size();
  }

  /**
   * Clears the incoming message queue.
   */
  @Override
  protected void clearQueue() {
    _messageQueue.clear();
  }


  @Override
  protected ConnectionAlias getConnectionAlias() {
    return _alias;
  }


  @Override
  protected void initMessageDispatcher() {
    // initialize the message listening and dispatching thread    
    String pdtName = null;

    // A pdt name is passed only for single-channel triggers. With several channels it stays null.
    if ( _channelFilterPairs.size() == 1 ) {
      pdtName = _channelFilterPairs.get(0).getPdtName(); 
    }

    UMMessageDispatcher mlp = new UMMessageDispatcher ( "0", pdtName, this, _messageQueue, _threadPool );

    if ( _trigger.isProcessingSuspended() ) {
      // The latch is reset before the dispatcher starts, so a trigger that is already suspended
      // does not process even its first message.
      _suspendLatch.semReset(); // block the processing now
    }

    mlp.consumeAndProcessMessages();
  }

  //---------------------------------------------------------------------------
  /**
   * Inner class for message listener.
   */ 

  class MessageListener implements nEventListener {

    boolean continueGoing = true;

    public void go( nConsumeEvent event ) {

      // The subscription is not yet running, or has already stopped. The event is rolled back so
      // it is redelivered rather than lost. If the rollback throws, execution falls through and
      // the event is queued anyway.
      if( !_messageListenerRunning )  {
        try {
          JournalLogger.logDebugPlus( 2, 998, 153, "[WMM.UM.LISTENER] Message on trigger " + 
              _trigger.getName() + " is being rolled back because it was received after the subscription was stopped.");
          event.rollback( true, true );
          return;
        } catch ( Exception e ) {
          Server.logError( e );
        }
      }

      // stats
      _stats.increment( TriggerStatTracker.Type.RECEIVE );

      if (_debugTrace ) {
      	String msg;
      	if(_isThrottled) {
      		msg = new StringBuilder()
      				.append(" [queueSize: ")
    				.append(_messageQueue.size())
      				.append(", queueCapacity: ")
    				.append(_queueCapacity)
    				.append("")
      				.append(", throttledCapacity: ")
    				.append(_throttledQueueCapacity)
    				.append("]")
      				.toString();
      	}
      	else {
      		msg = " [queueSize: " + _messageQueue.size() + ", queueCapacity: " + _queueCapacity + "]";
      	}
      	
      	JournalLogger.logDebugPlus( 2, 998, 153,
      			"[WMM.UM.LISTENER.DT.10] Listener.go ---> trigger " + _trigger.getName() + " received event " + event.getEventID() + msg);  	   
      }

      // put event on queue for processing
      try {
        // This blocks when the queue is full, which is how the client window provides
        // back-pressure.
        _messageQueue.put( event );
      } catch ( InterruptedException e ) {
        if ( isRunning() ) {
          // re-enqueue once after a short pause if we were interrupted but are still running
          try {
            Thread.sleep( 1000 );
          } catch ( InterruptedException noop ) {
          }

          try {
            // There is a single retry. A second interruption drops the event, and only persistent
            // events are rolled back for redelivery.
            _messageQueue.put( event );
          } catch ( InterruptedException e2 ) {
            // if it happens again, we drop it
            Server.logError( e2 );
            JournalLogger.logCritical( 999, 153, e2 );
            // roll back persistent messages so that they are redelivered
            if (event.isPersistant() ) { 
              try {
                event.rollback( true, true );
              } catch ( Exception e4 ) {
                Server.logError( e4 );
                JournalLogger.logCritical( 999, 153, e4 );
              }
            }
          }

        }
      }

      // The callback thread is held for up to 9 s so it cannot return and take more events during
      // a stop. stopListener releases it through _stopLatch.
      if ( _state.equals(AbstractListener.STATE.PREPARING_TO_STOP ) ||
          _state.equals(AbstractListener.STATE.STOPPING )) {
        try {
          // hold the callback thread until the stop completes or the wait times out
          _stopLatch.semWait( 9000 ); 
        } catch ( InterruptedException e ) {} // not important
      } else {
        if ( _isThrottled ) {
          if ( _debugTrace && _messageQueue.size() >= _throttledQueueCapacity )
            JournalLogger.logDebugPlus( 4, 998, 153,
                "[WMM.UM.LISTENER.DT.11] Trigger " + _trigger.getName() + " waiting for throttled queue capacity to become available." );

          // The loop re-checks every 2 s. destroy() clears continueGoing so that a stop ends this
          // wait.
          while ( continueGoing && _messageQueue.size() >= _throttledQueueCapacity  ) {
            try {
              _throttleLatch.semWait( 2000 ); 
            } catch ( InterruptedException e ) {
              // we can continue
            }
          }
        } 
      }
    }

    void destroy() {
      continueGoing = false;
      // clear any indefinite wait in the throttle
      _throttleLatch.semPost();
    }
  }


  private class ReconnectHandler implements nReconnectHandler {
    /**
     * @see com.pcbsys.nirvana.client.nReconnectHandler#disconnected(com.pcbsys.nirvana.client.nSession)
     */
    public void disconnected( nSession session ) {
      JournalLogger.logDebugPlus(2, 61, 153, 
          _trigger.getName());
      MessagingSubsystemException e = new MessagingSubsystemException(
          MessagingBundle.TRIGGER_DISCONNECTED, _trigger.getName());
      _trigger.setLastError(e, Trigger.ErrorType.RUNTIME);
    }


    /**
     * @see com.pcbsys.nirvana.client.nReconnectHandler#reconnected(com.pcbsys.nirvana.client.nSession)
     */
    public void reconnected( nSession session ) {
      JournalLogger.logDebugPlus( 2, 62, 153,
          _trigger.getName());
    }

    /**
     * @see com.pcbsys.nirvana.client.nReconnectHandler#tryAgain(com.pcbsys.nirvana.client.nSession)
     */
    public boolean tryAgain( nSession session ) {
      int waitTime = 60000;
      JournalLogger.logDebugPlus(2, 998, 153,
          "[WMM.UM.LISTENER.18] tryAgain called for trigger " + _trigger.getName() );
      boolean shouldTryAgain = _alias.waitForReconnect(waitTime);
      if (!shouldTryAgain) {
        // no further reconnect attempts: stop the trigger.
        JournalLogger.logDebugPlus( 2, 998, 153,
            "[WMM.UM.LISTENER.19] tryAgain ended for trigger " + _trigger.getName() );
        // Stops the trigger without waiting once the alias gives up reconnecting.
        stop( 0 );
      }else{
        // A random delay of 100 to 4999 ms spreads out reconnects, so many triggers do not hit the
        // realm at the same moment.
        int randomWaitTime = _random.nextInt(4900) + 100;
        JournalLogger.logDebugPlus( 2, 998, 153,
            "[WMM.UM.LISTENER.20] trigger " + _trigger.getName() +
            " will attempt another retry after a delay of " + randomWaitTime + " milliseconds" );
        try {
          Thread.sleep( randomWaitTime );
        } catch (InterruptedException e1) { }
      }
      return shouldTryAgain;
    }
  }


  private class AsyncExceptionListener implements nAsyncExceptionListener {
    public void handleException( nBaseClientException ex ) {
      Server.logError(ex);
    }
  }

}
