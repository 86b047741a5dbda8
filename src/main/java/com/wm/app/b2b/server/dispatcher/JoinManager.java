package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.msg.JoinCondition;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;

import java.util.HashMap;

/**
 * This class provides the implementation of the default join manager that can be used by multiple
 * 'join' triggers.
 *
 */
public class JoinManager {
	
	public static final String ACTIVATION = "activation";
	
	private static CronJob reaperTask;
	private static JoinManagerTimeoutThread reaperThread;
	
	/** Singleton */
	protected static JoinManager Singleton;
	public static JoinManager getDefault() { return Singleton; }
	
	protected int joinManagerState = JoinManagerState.INIT;
	protected String serverID;
	
	/**
	 * Private constructor. It records the audit server id used to scope join deletions.
	 */
	private JoinManager()
	{
		this.serverID = AuditLogManager.getAuditServerId();
		
		//create the join manager timeout thread
		reaperThread = new JoinManagerTimeoutThread();
	}
	
	/**
	 * If the join database fails with IllegalStateException, the manager stays NOT_RUNNING without
	 * throwing. Any other failure marks it NOT_RUNNING and rethrows as JoinManagerInitException.
	 */
	public static synchronized void init() throws JoinManagerInitException
	{
		try 
		{
			// JoinManager is a singleton; init once
			if (Singleton != null) 
				return;
			Singleton = new JoinManager();
			
			//init the join database
			try
			{
				JoinDBUtil.init();
			}
			catch(IllegalStateException e)
			{
				Singleton.joinManagerState = JoinManagerState.NOT_RUNNING;
				JournalLogger.logError(118, 98);
				return;
			}
			
			// When the property is unset, the delay is 0 and no sweeper is scheduled.
			long reapFrequency = Long.getLong("watt.server.dispatcher.join.reaperDelay", 0L);
			if(reapFrequency > 0)
			{
				scheduleReaper(reapFrequency);
			}
			
			Singleton.joinManagerState = JoinManagerState.RUNNING;
			JournalLogger.logDebug(1, 106, null);
		}  
    catch (Throwable t)
    {
    	Singleton.joinManagerState = JoinManagerState.NOT_RUNNING;
      JoinManagerInitException e = new JoinManagerInitException(t.getLocalizedMessage());
      e.setStackTrace(t.getStackTrace());
      throw e;
    }
	}
	
	/**
	 * Saves the delay as a system property so a later init sees it. A value of 0 or less cancels
	 * sweeping without scheduling a new one.
	 */
	public static void setReaperDelayInterval(long time) 
	{
		String delay = Long.toString(time);
		System.setProperty("watt.server.dispatcher.join.reaperDelay", delay);
		//reset the timer
		Scheduler.cancelTask(reaperTask);
		//Create new reaper with the new configuration
		if (time > 0L)
			scheduleReaper(time);
	}
	
	private static void scheduleReaper(long reapFrequency)
	{
		if(reapFrequency > 0)
		{
	    // The first sweep runs one interval from now, then repeats every reapFrequency
	    // milliseconds.
	    reaperTask = new CronJob("Trigger Join Sweeper", reaperThread, System.currentTimeMillis() + reapFrequency, reapFrequency);
	    Scheduler.scheduleTask(reaperTask);
		}
	}
	
	public static void shutDown()
	{
		if(Singleton != null)
			Singleton.joinManagerState = JoinManagerState.SHUTDOWN;
	}
	
	/**
	 * No deletion is requested during server shutdown.
	 */
	public synchronized void deleteJoin(Trigger trigger) throws Exception
	{
		if (!Server.isShuttingDown() && reaperThread != null)
		{
			reaperThread.notifyJoinDelete(trigger);
		}
	}
	
	/**
	 * Check the JoinCondition to make sure it is valid (avoid duplicate join criteria for example).
	 * @param condition JoinCondition to check for validity
	 * @return True if the join condition is valid, False otherwise
	 */
	public boolean isValid(Trigger trigger, JoinCondition condition)
	{
		String[] docArray = condition.getDocumentArray();
		boolean result = true;
		HashMap<String, String> map = new HashMap<String, String>();
		
		// Duplicate document types are rejected only for join type 1. Other join types always
		// pass.
		if(condition.getJoinType() == 1)
		{
			for(int i = 0; i < docArray.length; i++)
			{
				if(map.containsKey(docArray[i]))
				{
					result = false;
					break;
				}
				else
				{
					map.put(docArray[i], docArray[i]);
				}
			}
		}
		
		return result;
	}
	
	public void setReaperInterval(long time)
	{
		setReaperDelayInterval(time);	
	}
	
	/**
	 * Possible states this manager can be in.
	 */
	public interface JoinManagerState
	{
		int NOT_RUNNING = 0,
				INIT = 1,
				RUNNING = 2,
				PAUSED = 3,
				SHUTDOWN = 4;
	}
	
	//The class which represents a runnable thread which cancels timed out join conditions
	class JoinManagerTimeoutThread implements Runnable
	{
		public void notifyJoinDelete(Trigger trigger)
		{
			try
			{
				// Deletion is scoped to this server's audit id. Errors are swallowed, so a failed
				// delete goes unreported.
				JoinDBUtil.deleteTriggerByName(trigger.getNSName().getFullName(), serverID);
			}
			catch(Exception e)
			{
				//Do Nothing
			}
		}
		
		
		public void run()
		{
			try
			{
				// A failed sweep is ignored, and the next scheduled run tries again.
				JoinDBUtil.deleteExpiredAndFinishedTriggers();
			}
			catch(Exception e)
			{
				//Do Nothing
			}
		}
	}
	
	
}
