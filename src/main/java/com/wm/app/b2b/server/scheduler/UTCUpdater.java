package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;

/**
 * Loads all tasks and saves them again so that they will be
 * saved using UTC utilities.
 */
public class UTCUpdater {

	/**
	 * Load all task and save them again so that they will be
	 * saved using UTC utilities.
	 */
	public static void
	migrateAllTasksToUTC() {
		try {
			// External tasks first, then internal ones, across all IS instances. An exception in
			// either pass stops the rest and is only logged.
			updateTasks(false, false);
			updateTasks(true, false);
		} catch (Exception e) {
			JournalLogger.logError(35, 137, e.getMessage());
			Server.logError(e);
		}
	}
	
	/**
	 * Update tasks by rewriting their parameters to get set using a UTC calendar.
	 * 
	 * @param	internalTasksOnly
	 * 			update only the internal tasks or only external tasks
	 * 	
	 * @param	thisISOnly
	 * 			update only the tasks that belong to this IS or all instances of the 
	 * 			same task running on different ISs
	 * 			
	 * @throws	Exception
	 * 			Any errors or exceptions that occurred during task updating
	 */public static void
	updateTasks(boolean internalTasksOnly, boolean thisISOnly) throws Exception {
  	
    	ScheduledTask[] tasks =  ScheduleDB.getTasks(internalTasksOnly, thisISOnly);
    	for (ScheduledTask task : tasks) {
    		// Saving again without validation rewrites the stored times using the UTC helpers.
    		ScheduleDB.updateTheTaskInTheDBNoValidate(task);
    	}
	}

	
}
