/*
 * Singleton inbound dispatcher. Its constructor registers the inbound strategies with the
 * ServerController. start restarts the retrieval scheduler and schedules every trigger input
 * control registered under InboundBrokerDocStrategy. stop cancels the scheduler and unregisters
 * both strategies. setDocRetrievalScheduler must be called before start or stop, because both of
 * them use _timer directly.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.ServerController;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalScheduler;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.control.ControlException;
import com.wm.util.JournalLogger;

import java.util.Enumeration;

public class InboundBrokerDocDispatcher implements IInboundDispatcher
{
  private static InboundBrokerDocDispatcher _inboundBrokerDocDispatcher = null;
    
  private static final boolean _debug = false;
  private static final String NAME = "InboundBrokerDocDispatcher";
  
  public static long SLEEP_TIME = 1000;
  
  private boolean _keepRunning;
  private IDmRetrievalScheduler _timer;
  
  private InboundBrokerDocDispatcher() 
  {
    ServerController controller = ServerController.getInstance();
    try 
    {
      controller.register(InboundBrokerDocStrategy.getInstance());
      // The thread pool strategy, with its controlled pool, is registered only when a broker is
      // configured.
      if (Configurator.isBrokerConfigured())
      {
        InboundThreadPoolStrategy itpms = InboundThreadPoolStrategy.getInstance();
        itpms.register(ControlledInboundSvcThreadPool.getInstance());
        controller.register(itpms);
      }
    } 
    catch (ControlException ce) 
    {
      // A registration failure is only logged at debug level; the instance is still created and
      // returned.
      JournalLogger.logDebug(63, 98, NAME, ce.toString());
    }

  }
  
  /**
   * Creates the instance on the first call and returns that same instance on every later call.
   */
  public static InboundBrokerDocDispatcher getDefault()
  {
    if (_inboundBrokerDocDispatcher == null)
      _inboundBrokerDocDispatcher = new InboundBrokerDocDispatcher();
    return _inboundBrokerDocDispatcher;
  }
  
  public void setDocRetrievalScheduler(IDmRetrievalScheduler scheduler)
  {
    _timer = scheduler;
  }
  
  public void init()
  {
    
  }
  
  public synchronized void start() throws CommException
  {
    // Any earlier run of the scheduler is cancelled before a new one starts.
    _timer.cancel();
    _timer.start();
        
    try
    {
      Enumeration e = InboundBrokerDocStrategy.getInstance().list();
      while (e.hasMoreElements())
      {
        Object o = e.nextElement();
        // Only TriggerInputControl entries are scheduled; other controls in the list are skipped.
        if (o instanceof TriggerInputControl)
        {
          TriggerInputControl tic = (TriggerInputControl) o;        
          tic.schedule(false);
        }
      }
    }
    catch (ControlException e)
    {      
    }
    
    // Set even when listing the controls threw a ControlException, so isActive can report true
    // with no triggers scheduled.
    _keepRunning = true; 
  }
  
  public synchronized boolean isActive() 
  {
    return _keepRunning;
  }
  
  public void shutdown(){}
  
  public synchronized void stop() 
  {
    try 
    {
      // Cleared first, so isActive returns false even if a later step throws; any Throwable is
      // swallowed.
      _keepRunning = false;
      
      _timer.cancel();
      
      ServerController controller = ServerController.getInstance();
      controller.unregister(InboundBrokerDocStrategy.getInstance());
      // Also runs when the broker was not configured and this strategy was never registered; any
      // failure is swallowed by the catch.
      controller.unregister(InboundThreadPoolStrategy.getInstance());
    } 
    catch (Throwable t) {}
  }
  
  public static boolean debug()
  {
    return _debug;
  }
}
