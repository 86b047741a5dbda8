/*
 * A worker thread that carries one request's InvokeState and handles lifecycle events so a running
 * request can be cancelled, killed or timed out. processEvent records a flag for the event and
 * notifies registered listeners from the newest down. It then calls setToExit, which places a
 * FlowExit in the current flow state, and it may interrupt the thread after a one-second pause.
 * clear and initLifecycle reset listeners, flags, start time, client id and the context class
 * loader between uses, and cleanup also swaps in a fresh InvokeState. getStatus and getProtocol
 * build readable summaries from that state.
 */
package com.wm.app.b2b.server;

import com.wm.lang.flow.FlowExit;
import com.wm.lang.flow.FlowState;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleHandler;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;
import com.wm.util.lifecycle.LifecycleTimeoutEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

public class ServerThread extends Thread implements LifecycleHandler
{
   InvokeState   state    = new InvokeState();
   private List<LifecycleListener> listeners 	= new ArrayList<LifecycleListener>();
   private String dateTime = null;
   /**
    * Captured while the thread is being constructed; clear restores it so a class loader set
    * during one request does not carry into the next.
    */
   private ClassLoader savedClassLoader = getContextClassLoader();
   private boolean isKilled = false;
   private boolean isCancelled = false;
   private String clientId = null;

   public ServerThread(Runnable target)
   {
      super(target, "Integration Server Thread");
   }
   
   public InvokeState getInvokeState()
   {
      return state;
   }

   public void setInvokeState(InvokeState state)
   {
      this.state = state;
   }

   public void cleanup()
   {
      state = new InvokeState();
      clear();
   }
   
   public void setStartTime()
   {
      // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
      SimpleDateFormat formatter = new SimpleDateFormat ("EE, d MMM yyyy HH:mm:ss");
      dateTime = formatter.format(new Date());
   }

   public String getStartTime()
   {
      // Returns an empty string instead of null before setStartTime runs or after clear.
      if(dateTime != null)
         return dateTime;
      else 
         return "";
   }
   
   public String toString()
   {
      return "<ServerThread:" + state + ">";
   }

	public void initLifecycle() 
	{
		// clear must run first because it nulls dateTime; the reverse order would erase the new
		// start time.
		clear();
		setStartTime();
	}
	
	public String getStatus()
	{
		StringBuffer buffer = new StringBuffer();
		ResourceBundle bundle = ResourceBundle.getBundle("com.wm.resources.B2BServMsgBundle");
		//procotol
		String protocol = getProtocol();
		if(protocol != null && protocol.trim().length() > 0)
		{
			buffer.append( System.getProperty("line.separator") );
			buffer.append( BundleUtil.getString(bundle, "0") );
			buffer.append( protocol );
		}
		//session start time
		if( dateTime != null )
		{
			buffer.append( System.getProperty("line.separator") );
			buffer.append( BundleUtil.getString(bundle, "1") );
			buffer.append( dateTime );
		}
		//service stack
		if( state != null )
		{
			String callStack = state.getCallStackAsString();
			if(callStack != null && callStack.trim().length() != 0) 
			{
				buffer.append( System.getProperty("line.separator") );
				buffer.append( System.getProperty("line.separator") );
				buffer.append( BundleUtil.getString(bundle, "2") );
				buffer.append( callStack );
			}
		}
		return buffer.toString();
	}

	
	private String getUserName()
	{
		// Falls back to an empty string when there is no session or user, so log and message
		// substitutions never receive null.
		String user = "";
		
		if ((Service.getSession() != null) && (Service.getSession().getUser() != null))
		{
			user = Service.getSession().getUser().name;
		}
		
		return user;
	}
	
	private void setToExit(LifecycleEvent e)
	{
		int eventType = e.getEventType();
		FlowState flowState = state.getFlowState();
		FlowExit exit = null;
		if(flowState == null)//only can set to exit when there is a flow state!!!
		{
			return;
		}
		
		switch(eventType)
		{
			// Types 1 and 2 build an exit from "$flow", localize it with the user name and mark
			// the flow done.
			case 1:
			case 2:
				{
					exit = new FlowExit(new Values( new Object[][]{ {"from","$flow"},{"signal",FlowExit.signalOptions[1] } })); 				
					Object[] subs = {getUserName()};
					exit.setLocalizedExceptionInfo(FlowExceptionBundle.REQUEST_TO_TERMINATE, "", subs);
					flowState.setExit(exit);
					flowState.setDone(true);
					break;
				}
			case 3:
				{
					// A timeout builds an exit only when the event asks for one; it switches the
					// flow to its exception path and does not mark it done.
					boolean generateExit = ((LifecycleTimeoutEvent)e).isGenerateExit();
					if(generateExit)
					{
						String nodeName = ((LifecycleTimeoutEvent)e).getNodeVerboseName();					
						exit = new FlowExit(new Values(new Object[][]{{"from","$parent"},
                        {"signal", FlowExit.signalOptions[1]}}), 
                        true);
						exit.setLocalizedExceptionInfo(FlowExceptionBundle.TIMEOUT, "", nodeName);
						flowState.setExceptionPath();
						flowState.setExit(exit);
					}
				}
		}		
	}
	
	public void processEvent(LifecycleEvent e)
	{
		int listenerCnt = 0;
		boolean isTimeout = false;
		int eventType = e.getEventType();
		switch(eventType)
		{
			case 1:
				isCancelled = true;
				JournalLogger.logWarning(3, 142, new Object[]{getUserName(), Long.valueOf(getId())});
				break;
			case 2:
				isKilled = true;
				JournalLogger.logWarning(4, 142, new Object[]{getUserName(), Long.valueOf(getId())});
				break;
			case 3:
				isCancelled = true;
				isTimeout = true;
				// Listeners below this index are skipped. With 5 listeners and a count of 2,
				// indices 4, 3 and 2 are notified.
				listenerCnt = ((LifecycleTimeoutEvent)e).getListenerCount();
				JournalLogger.logWarning(16, 142, new Object[] {Long.valueOf(getId())});
				setToExit(e);
		}
		
		//notify top down
		int size = listeners.size()-1;
		
		for(int i=size; i>=listenerCnt; i--)
		{
			try 
			{
				LifecycleListener listener = listeners.get(i);
				listener.update(e);
			} 
			catch (Throwable ex) 
			{
				JournalLogger.logWarning(9998, 142, ex);
			}
		}
		
		//is not timeout it already set to exit
		if((isCancelled || isKilled) && !isTimeout)
		{
			setToExit(e);		
		}
		
		//interrupt the thread after a short delay, if enabled
		if(LifecycleManager.isInterruptThreadEnabled())
		{			
			try
			{
				// The sleep blocks whichever thread called processEvent, not this one; an
				// interrupted sleep is ignored and the interrupt still happens.
				Thread.sleep(1000);
			} 
			catch (InterruptedException e1) 
			{}
			
			interrupt();
		}		
	}

	public void addListener(LifecycleListener listener) 
	{
		// Listeners already present by equals are ignored, so each is notified at most once per
		// event.
		if(!listeners.contains(listener))
		{
			listeners.add(listener);
			JournalLogger.logDebugPlus(1, 142, listener.toString());
		}
	}

	public boolean removeListener(LifecycleListener listener)
	{
		// The removal result is logged whether or not the listener was present.
		boolean retVal = listeners.remove(listener);
		JournalLogger.logDebugPlus(2, 142, new Object[] {listener.toString(), Boolean.toString(retVal)});
		return retVal;
	}
	
	public List<LifecycleListener> getListeners()
	{
		// Returns the internal list itself, so changes made by a caller affect later
		// notifications.
		return listeners;
	}
	
	public void clear()
	{
		listeners.clear();
		isKilled = false;
		isCancelled = false;
		dateTime = null;
		clientId = null;
		setContextClassLoader(savedClassLoader);
	}

	public boolean canKill()
	{
		//can only kill if cancel was already executed
		return isCancelled;
	}
	
	public boolean isCancelled()
	{
		return isCancelled;
	}
	
	public boolean canCancel()
	{
		return !isCancelled;
	}
	
	public boolean isKilled()
	{
		return isKilled;
	}
	
	public String getServiceName()
	{
		// Each link is checked, so a missing state, service or name gives null.
		if (state != null && state.getService() != null && state.getService().getNSName() != null)
		{
			return state.getService().getNSName().getFullName();
		}
		else
		{
			return null;
		}

	}
	
	public String getProtocol()
	{
	
		String returnStr = "";
		
		// Unknown protocol ids map to an empty string.
		switch (state.getProtocolID()) 
		{
		  case 1:
			  returnStr = "http";
			  break;
		  case 2:
			  returnStr = "https";
			  break;
		  case 3:
			  returnStr = "soap";
			  break;
		  case 4:
			  returnStr = "ftp";
			  break;
		  case 5:
			  returnStr = "email";
			  break;
		  default:
			  returnStr = "";
		}
	
		// The trigger flag overrides the protocol name, and a non-blank JMS trigger name is
		// appended after a colon. With protocol 1 and JMS trigger "T", the result is "http:T";
		// with the trigger flag set as well, it is "trigger:T".
		if ( state.fromTrigger )
		{
			returnStr = "trigger";
		}
		if (state.getJMSInvokeState() != null && state.getJMSInvokeState().getJMSTriggerName() != null && state.getJMSInvokeState().getJMSTriggerName().trim().length() > 0)
		{
			returnStr += ":"+state.getJMSInvokeState().getJMSTriggerName();
		}
		
        return returnStr;
		
	}
	
	public String getClientId()
	{
		return clientId;
	}
	
	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}
}
