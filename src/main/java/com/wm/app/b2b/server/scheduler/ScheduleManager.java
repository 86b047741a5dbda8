package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.cluster.CMException;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.SchedulerQuiesceHandler;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * Process-wide scheduler facade. State is static; init() creates the single instance whose run()
 * loop drives ScheduleDB.runNextTask(). Task add, update and resume calls persist through
 * ScheduleDB and then call wakeup() so the loop recomputes its wait at once.
 */
public class ScheduleManager implements Runnable
{
	//~ Static Fields
	private static volatile ScheduleManager gSingleton = null;
	private static volatile boolean gRunning = false;
	private static boolean gPaused = false;

	//semaphore used to hold the schedule manager thread while the scheduler is paused
	private static Semaphore gSem = new Semaphore(0);

	// id of the thread running the schedule manager
	private static String    threadId;
	
	//Instance of SchedulerQuiesceHandler which handles quiesce mode events for scheduled tasks.
	private static SchedulerQuiesceHandler schedulerQuiesceHandler = null;

	public static final int SCHED_DB_INVALID_TASK_ID = 2147483510;

	/**
	* Initializes the schedule manager
	*/
	public static synchronized void init() throws Exception
	{
		// A repeated init() returns at once, so the quiesce handler is registered and the thread
		// is started only once per running period.
		if (gRunning) return;
		// Create schedulerQuiesceHandler object
		schedulerQuiesceHandler = new SchedulerQuiesceHandler();

		//Register the handler with QuiesceModeManager before the scheduler DB is initialized
		QuiesceModeManager.getInstance().registerHandler(schedulerQuiesceHandler);

		// -- initialize the scheduler DB
		try
		{
			// If this throws, the catch pauses the scheduler and rethrows, but the finally block
			// still marks it running and starts the thread. run() then retries ScheduleDB.init()
			// every getMaxWait() milliseconds and clears the pause flag once it succeeds.
			ScheduleDB.init(); 
		} catch(Exception e)
		{
			// Stop the scheduler
			pause();

			JournalLogger.logCritical(33, 137);  // could not access scheduler DB
			throw e;

		} finally
		{
			// the scheduler thread is started even if the DB could not be initialized;
			// run() keeps retrying the initialization
			gRunning = true;
			// The instance is assigned to gSingleton before the thread starts. wakeup()
			// dereferences gSingleton, so calling it before init() has run at least once throws
			// NullPointerException.
			threadId = ThreadManager.runTarget(gSingleton = new ScheduleManager());
		}
	}

	public static boolean isRunning()
	{
		return gRunning;
	}

	public static synchronized void shutdown()
	{
		// check to make sure the scheduler manager is started
		if (gRunning == false)
			return;

		// Cleared before the DB cleanup so the run loop stops at its next check. The thread is
		// released from a pause and woken from wait() so it exits promptly.
		gRunning = false;
		resume();
		wakeup();
		try
		{
			// In a cluster, all task rows are deleted on shutdown. Running tasks are then updated
			// in either case. Any failure is logged and not thrown, so shutdown always completes.
			if (ClusterManager.isClusterAware())
			{
				ScheduleDB.deleteAllTaskFromDb();
			}
			ScheduleDB.updateRunningTasksOnShutdown();
		} catch (Exception ex)
		{
			Server.logError(ex);
		}
	}

	// wakeup no more than this often (milliseconds)
	public static long getMaxWait()
	{
		// The property is in seconds and is converted to milliseconds here.
		long l = 1000*
			Config.getIntProperty(
									60,
									"watt.server.scheduler.maxWait");
		
		// Accepts only 1 ms up to just under 24 hours. A property of 0, a negative value, or 86400
		// seconds or more falls back to 60000 ms. For example, the default of 60 gives 60000 ms.
		if (l <= 0 || l >= (60*60*24*1000))	// too small or too big
		{	
			// fall back to 1 minute
			debug("ScheduleManager.getMaxWait(): " +
					"Weird watt.server.scheduler.maxWait " +
					"value:" + l + " ms");
			l = 60*1000;
		}
		return l;
	}

	//This method returns threadThrottle in number of threads.
	//Percentage specified in config file is used to caclulate number of threads
	//from the service thread pool.
	public static int getThreadThrottle()
	{
		
		int throttle = Config.getIntProperty(75,
											"watt.server.scheduler.threadThrottle");
		int maxThreads =  ThreadManager.getThreadPool().getMaxSize();
		// The percentage is applied with integer arithmetic before Math.round, so the result is
		// truncated. For example, a pool of 10 threads with 75% gives 750 / 100 = 7, not 8.
		return Math.round(maxThreads * throttle / 100);
	}

	public static boolean isPaused()
	{
		return gPaused;
	}

	public static void pause()
	{
		gPaused = true;
	}

	/**
	 * Release the gSem semaphore so the paused schedule manager thread can continue
	 */
	public static void resume()
	{
		if (gPaused)
		{
			gPaused = false;
			// Releases only when gPaused was set, so repeated resume() calls add at most one
			// permit per pause. A pause() with no thread waiting does not consume anything, so the
			// next resume() can leave a permit behind.
			gSem.release();  //release the semaphore so the waiting thread can acquire it
		}		
	}

	/**
	 * Acquire the gSem semaphore to prevent the schedule manager thread from running
	 */
	private void pauseUntilResumed()
	{
		try
		{
			gSem.acquire(); //acquire the semaphore to prevent schduler tasks from running
		}
		catch(InterruptedException ie)
		{
			//ignore
		}
		// Also cleared here, so an interrupt that ends the wait unpauses the loop even without a
		// matching resume().
		gPaused = false;
	}									
				
	/**
	* Main scheduler loop. Grabs next scheduled task and runs it,
	* sleeps until the next task(s) should be run.
	*/
	public void run()
	{
		debug("ScheduleManager.run(): waiting for server startup");

		String currentThreadName = Thread.currentThread().getName();
		// The suffix identifies this pool thread while it runs the loop. The original name is
		// restored when the loop ends.
		Thread.currentThread().setName( currentThreadName + " - Schedule Manager");

		// No task runs before server startup completes, even though init() has already started the
		// thread.
		Server.waitForStartup();

		debug("ScheduleManager.run(): server started, entering run loop");
		long sleepTime = 0;
		while (gRunning && gSingleton == this)
		{
			//try to initialize the scheduler, if not initialized already
			if (!ScheduleDB.isSchedulerInitialized())
			{
				try
				{
					// Waits before each retry, so the database is not polled more often than
					// getMaxWait().
					Thread.sleep(getMaxWait());
					debug("ScheduleManager.run(): Trying to initialized " +
							"ScheduleDB again");
					ScheduleDB.init();

					gPaused = false;
				}
				catch (InterruptedException ie)
				{
				}
				catch (Exception ex)
				{
					Server.logError(ex);
				}
			}

			// While the DB is unavailable the loop only sleeps and retries; runNextTask() is never
			// reached.
			if (!ScheduleDB.isSchedulerInitialized()) continue;

			if (gPaused)
				pauseUntilResumed();
			if (!gRunning || gSingleton != this) break;
			// The return value is the number of milliseconds until the next due task. Zero or less
			// means the loop runs again immediately, with no wait.
			sleepTime = ScheduleDB.runNextTask();

			// sleep until ScheduleManager.wakeup() is called or the next task should run,
			// whichever is first.
			if ( sleepTime > 0 )
			{
				try
				{
									
					//Using synchronized lock object here (gLock)		
					synchronized (gLock)
					{
						// wait() rather than sleep() so wakeup() can cut the wait short when a
						// task is added, updated or resumed. notify() arriving before this wait
						// starts is lost, and the full sleepTime then applies.
						gLock.wait(sleepTime);//instead of sleep() use wait() and notify()
					}
				} catch (InterruptedException ex1)
				{
					// -- ignore, the loop checks gRunning again
				}
			}
		}
		Thread.currentThread().setName(  currentThreadName );
	}

	public static void wakeup()
	{
		// Synchronizing on the same lock object is required for notify(); without it the call
		// throws IllegalMonitorStateException.
		synchronized (gSingleton.gLock)
		{
			gSingleton.gLock.notify();//instead of sleep() use wait() and notify()
		}
	}

	/**
	 * Add a single shot task to be run once.
	 *
	 * @param description is the description of the task.
	 * 
	 * @param svc is a service in the Integration Server which is invoked on the 
	 * scheduled task's invocation.
	 * 
	 * @param target is server on which you would like the scheduled task to run.
	 * 
	 * @param user is the user who creates the scheduled task. This user identity
	 * will be used when the task is run on the scheduled time.
	 * 
	 * @param lateness is the value specifying when the task is late.
	 * 
	 * @param latenessAction is an action to perform when the scheduled time
	 * for the task has passed.
	 * 
	 * @param time is a timestamp for the time you want the task to run.
	 * 
	 * @param isPinnable true if the caller wants the task to be pinnable and false
	 * otherwise.
	 * 
	 * @param pinnedNodes is the list containing node names on which the caller wants
	 * the task to be pinned.
	 * 
	 * @param isInternalTask denotes whether the task is an internal task.
	 * 
	 * @return the uuid of the created task. You will use the uuid to get an
	 * instance of the scheduled task later.
	 *
	 * @throws SQLException if there was an error persisting the scheduled task information.
	 * 
	 * @throws ServiceException if the 'latenessAction' attribute is set to 1 
	 * as that is not a valid option for one-time scheduled tasks.
	 */
	public static String addOneTimeTask(String description,
										String svc,
										String target,
										String user,
										long lateness,
										int  latenessAction,
										long time,
										IData inputs,
										boolean isPinnable,
										String[] pinnedNodes,
										boolean isInternalTask)
								throws SQLException, IOException, ServiceException
	{
		// generate a UUID for this task
		String taskID = UUID.generateFormatted();

		// The generated UUID is passed on, and the overload returns it unchanged.
		return addOneTimeTask(description, svc, target, user, lateness, latenessAction, time,
							inputs, isPinnable, pinnedNodes, isInternalTask, taskID);
	}

	/**
	 * Add a single shot task to be run once.
	 *
	 * @param description is the description of the task.
	 * 
	 * @param svc is a service in the Integration Server which is invoked on the 
	 * scheduled task's invocation.
	 * 
	 * @param target is server on which you would like the scheduled task to run.
	 * 
	 * @param user is the user who creates the scheduled task. This user identity
	 * will be used when the task is run on the scheduled time.
	 * 
	 * @param lateness is the value specifying when the task is late.
	 * 
	 * @param latenessAction is an action to perform when the scheduled time
	 * for the task has passed.
	 * 
	 * @param time is a timestamp for the time you want the task to run.
	 * 
	 * @param isPinnable true if the caller wants the task to be pinnable and false
	 * otherwise.
	 * 
	 * @param pinnedNodes is the list containing node names on which the caller wants
	 * the task to be pinned.
	 * 
	 * @param isInternalTask denotes whether the task is an internal task.
	 * 
	 * @param uuid a unique identifier for the task.
	 * 
	 * @return the uuid of the created task. You will use the uuid to get an
	 * instance of the scheduled task later.
	 *
	 * @throws SQLException if there was an error persisting the scheduled task information.
	 * 
	 * @throws ServiceException if the 'latenessAction' attribute is set to 1 
	 * as that is not a valid option for one-time scheduled tasks.
	 */
	public static String addOneTimeTask(String description,
										String svc,
										String target,
										String user,
										long lateness,
										int  latenessAction,
										long time,
										IData inputs,
										boolean isPinnable,
										String[] pinnedNodes,
										boolean isInternalTask,
										String uuid)
								throws SQLException, IOException, ServiceException
	{
		// one time tasks can't "run" when they are late
		if (latenessAction == 1)
			throw new ServiceException("Invalid Option");

		// instantiate the task
		ScheduledTask   task = new ScheduledTask(description, svc, target, user, lateness, latenessAction);
		// The schedule is set before the UUID and the other attributes, and the task is stored
		// only after every attribute is set.
		task.setTime(new OneTime(time));
		task.setInputs(inputs);
		task.setUUID(uuid);
		task.setPinnable(isPinnable);
		task.setPinnedNodes(pinnedNodes);
		task.setInternalTask(isInternalTask);

		// persist the task
		ScheduleDB.stickTheTaskInTheDB(task);
		
		//wake the schedule manager to handle this new task
		wakeup();
			
		return uuid;
	}

	/**
	 * Copies all tasks from the Derby store to the JDBC pool.
	 * @param bIsMove boolean specifying whether or not to delete the tasks
	 *          from the Derby store.
	 * @return the count of persisted tasks .
	 */
	public static int migrateTasksToJDBC(boolean bIsMove) throws SQLException
	{
		int iCount = 0;
		Connection derbyConn = null;
		Connection jdbcConn = null;
		try
		{
			derbyConn = ScheduleDB.getDerbyConnection(false);
			jdbcConn = ScheduleDB.getConnection(false);

			// Get the tasks from the derby DB
			ScheduledTask[] schedTasks = ScheduleDB.getTasks(derbyConn, false);
			List<ScheduledTask> listSchedTasks = Arrays.asList(schedTasks);
			ScheduledTask[] internalSchedTasks = ScheduleDB.getTasks(derbyConn, true);
			List<ScheduledTask> allSchedTasks = new ArrayList<>();

			allSchedTasks.addAll(listSchedTasks);
			allSchedTasks.addAll(Arrays.asList(internalSchedTasks));

			for (ScheduledTask theTask : allSchedTasks)
			{
				// Kept so that, when moving, the Derby row can be deleted under its old key after
				// the task gets a new UUID.
				String oldUUID = theTask.getUUID();

				// The UUID might change, we need to remove entry from the
				// table with the old UUID.
				theTask.setUUID(); // Set new UUID

				// A task copied while in state 1 is reset to 0 so the new store does not keep it
				// stuck in that state.
				if (theTask.getState() == 1)
				{
					// reset the state so that the task can be picked up again
					theTask.setState(0);
				}

				try
				{
					ScheduleDB.stickTheTaskInTheDB(theTask, jdbcConn);
					if (bIsMove)
					{
						// delete the entry from the derby database
						PreparedStatement ps = derbyConn.prepareStatement("DELETE FROM IS_USER_TASKS WHERE UUID = ?");
						ps.setString(1, oldUUID);
						ps.execute();
						ps.close();
					}
					// Each task is committed on both connections separately, so tasks migrated
					// earlier stay migrated even if a later one fails. A failing task is rolled
					// back on both connections and skipped, and it is not counted.
					jdbcConn.commit();
					derbyConn.commit();
					iCount++;
				} catch (Exception e)
				{
					// skip the task that could not be migrated
					derbyConn.rollback();
					jdbcConn.rollback();
				}
			}
		} catch (SQLException se)
		{
			// Remove the jdbc connection and set it to Null
			// so the finally clause does not release it.
			ScheduleDB.removeConnection(jdbcConn);
			jdbcConn = null;
			if (derbyConn != null)
				derbyConn.close();

			JournalLogger.logError(11,
					137,
					se.getMessage());
			Server.logError(se);
			throw se;
		} finally
		{
			if (jdbcConn != null) // Make sure we only release a connection if one exists
				ScheduleDB.releaseConnection(jdbcConn);
			if (derbyConn != null)
				derbyConn.close();
		}
		// The count covers only tasks committed successfully, both normal and internal.
		return (iCount);
	}

	/**
	 * Add a repeating task to be run starting at 'startTime' and ending at 'stopTime'.
	 *
	 * Repeating tasks run at interval 'interval', computed from the start or the end
	 * of the time range. If the first run would already be in the past, the next run
	 * time is recomputed.
	 *
	 * @param description  the description of the task
	 * @param svc          the service to run
	 * @param target       server to run the task on
	 * @param user         the user to run the service as
	 * @param lateness     the value specifying when the task is late
	 * @param latenessAction            the action to perform when the task is late
	 * @param interval                  the time between invocations, in milliseconds
	 * @param fromEnd                   whether or not to compute next runs from end of time range or start 
	 * @param startTime                 start of time range
	 * @param stopTime                  end of time range
	 *
	 * @return the uuid of the created task. You will use the uuid to get an
	 * instance of the scheduled task later
	 * 
	 * @see com.wm.app.b2b.server.scheduler.ScheduleDB#stickTheTaskInTheDB(ScheduledTask)
	 * @see com.wm.app.b2b.server.scheduler.ScheduleDB#runNextTask()
	 */
	public static String addRepeatingTask(String description,
										String svc,
										String target,
										String user,
										long lateness,
										int  latenessAction,
										long interval,
										boolean fromEnd,
										long startTime,
										long stopTime,
										IData inputs,
										boolean isPinnable,
										String[] pinnedNodes,
										boolean isInternalTask)
								throws SQLException, IOException, ServiceException
	{
		// generate the UUID for this task for internal use
		String uuid = UUID.generateFormatted();
		addRepeatingTask(description, svc, target, user, lateness, latenessAction, interval,
					fromEnd, startTime, stopTime, inputs, isPinnable, pinnedNodes,  uuid,
					isInternalTask);
		// This returns the locally generated UUID, not the value the overload returns from
		// setUUID.
		return uuid;
	}

	/**
	 * Add a repeating task to be run starting at 'startTime' and ending at 'stopTime'.
	 *
	 * Repeating tasks run at interval 'interval', computed from the start or the end
	 * of the time range. If the first run would already be in the past, the next run
	 * time is recomputed.
	 *
	 * @param description  the description of the task
	 * @param svc          the service to run
	 * @param target       server to run the task on
	 * @param user         the user to run the service as
	 * @param lateness     the value specifying when the task is late
	 * @param latenessAction            the action to perform when the task is late
	 * @param interval                  the time between invocations, in milliseconds
	 * @param fromEnd                   whether or not to compute next runs from end of time range or start 
	 * @param startTime                 start of time range
	 * @param stopTime                  end of time range
     * @param isPinnable true if the caller wants the task to be pinnable and false
     * otherwise.
     * @param pinnedNodes is the list containing node names on which the caller wants
     * the task to be pinned.
     * @param uuid is the unique ID that is assigned to a scheduled task.
     * @param isInternalTask denotes whether the task is an internal task.
	 * @return the uuid of the created task. You will use the uuid to get an
	 * instance of the scheduled task later
	 * 
	 * @see com.wm.app.b2b.server.scheduler.ScheduleDB#stickTheTaskInTheDB(ScheduledTask)
	 * @see com.wm.app.b2b.server.scheduler.ScheduleDB#runNextTask()
	 */
	public static String addRepeatingTask(String description,
										String svc,
										String target,
										String user,
										long lateness,
										int  latenessAction,
										long interval,
										boolean fromEnd,
										long startTime,
										long stopTime,
										IData inputs,
										boolean isPinnable,
										String[] pinnedNodes,
										String uuid,
										boolean isInternalTask)
								throws SQLException, IOException, ServiceException
	{
		// instantiate the task
		ScheduledTask   task = new ScheduledTask(description, svc, target, user, lateness, latenessAction);
		task.setTime(new Simple(interval, fromEnd, startTime, stopTime));
		// If the first interval after the start time has already passed, the next run is moved
		// forward. For example, with startTime 10000, interval 5000 and a current time of 20000,
		// updateNextRun() is called. This step has to follow setTime.
		if (startTime + interval < System.currentTimeMillis())
			// -- can't call this without setting the timespec field
			task.updateNextRun();
		task.setInputs(inputs);
		// setUUID returns the UUID actually assigned, and that value is returned to the caller.
		String assignedUUID = task.setUUID(uuid);
		task.setPinnable(isPinnable);
		task.setPinnedNodes(pinnedNodes);
		task.setInternalTask(isInternalTask);

		// persist the task
		ScheduleDB.stickTheTaskInTheDB(task);

		//wake the schedule manager to handle this new task
		wakeup();

		return assignedUUID;
	}
				
	/**
	 * Add a complex task that runs according to a complex schedule
	 * described by the various mask parameters. Each mask represents a
	 * portion of time.
 	 * <P>
  	 * @param description  the description of the task
  	 * @param svc          the service to run
  	 * @param target       server to run the task on
  	 * @param user         the user to run the service as
     * @param lateness     the value specifying when the task is late
  	 * @param latenessAction            the action to perform when the task is late
	 * @param minuteMask                a mask specifying the minutes of the hour
	 * @param hourMask                  a mask specifying the hour of the day
	 * @param dayOfMonthMask            a mask specifying the day of the month
	 * @param dayOfWeekMask             a mask specifying the day of the week
	 * @param monthMask                 a mask specifying the month of the year
	 * @param fromEnd                   whether or not to compute next runs from end of time range or start 
	 * @param startTime                 start of time range
	 * @param stopTime                  end of time range
     * @param isPinnable true if the caller wants the task to be pinnable and false
     * otherwise.
     * @param pinnedNodes is the list containing node names on which the caller wants
     * the task to be pinned.
     * @param isInternalTask denotes whether the task is an internal task.
	 * @return the uuid of the created task. You will use the uuid to get an
	 * instance of the scheduled task later
	 *
	 * @see com.wm.app.b2b.server.scheduler.ScheduleDB#stickTheTaskInTheDB(ScheduledTask)
	 * @see com.wm.app.b2b.server.scheduler.ScheduleDB#runNextTask()
	*/
	public static String addComplexTask(String description,
										String svc,
										String target,
										String user,
										long lateness,
										int  latenessAction,
										long minuteMask,
										int hourMask,
										int dayOfMonthMask,
										int dayOfWeekMask,
										int monthMask,
										boolean fromEnd,
										long startTime,
										long stopTime,
										IData inputs,
										boolean isPinnable,
										String[] pinnedNodes,
										boolean isInternalTask)
								throws SQLException, IOException, ServiceException
	{
		// generate a UUID for this task
		String taskID = UUID.generateFormatted();
		return addComplexTask(description, svc, target, user, lateness, latenessAction, minuteMask, hourMask, dayOfMonthMask, dayOfWeekMask, monthMask,
				fromEnd, startTime, stopTime, inputs, isPinnable, pinnedNodes, isInternalTask, taskID);
	}

	/**
	 * Add a complex task that runs according to a complex schedule
	 * described by the various mask parameters. Each mask represents a
	 * portion of time.
 	 * <P>
 	 * @param description  the description of the task
 	 * @param svc          the service to run
 	 * @param target       server to run the task on
 	 * @param user         the user to run the service as
     * @param lateness     the value specifying when the task is late
 	 * @param latenessAction            the action to perform when the task is late
	 * @param minuteMask                a mask specifying the minutes of the hour
	 * @param hourMask                  a mask specifying the hour of the day
	 * @param dayOfMonthMask            a mask specifying the day of the month
	 * @param dayOfWeekMask             a mask specifying the day of the week
	 * @param monthMask                 a mask specifying the month of the year
	 * @param fromEnd                   whether or not to compute next runs from end of time range or start 
	 * @param startTime                 start of time range
	 * @param stopTime                  end of time range
     * @param isPinnable true if the caller wants the task to be pinnable and false
     * otherwise.
     * @param pinnedNodes is the list containing node names on which the caller wants
     * the task to be pinned.
     * @param isInternalTask denotes whether the task is an internal task.
     * @param uuid is the unique ID that is assigned to a scheduled task.
	 * @return the uuid of the created task. You will use the uuid to get an
	 * instance of the scheduled task later
	 *
	 * @see com.wm.app.b2b.server.scheduler.ScheduleDB#stickTheTaskInTheDB(ScheduledTask)
     * @see com.wm.app.b2b.server.scheduler.ScheduleDB#runNextTask()
	 */
	public static String addComplexTask(String description,
										String svc,
										String target,
										String user,
										long lateness,
										int  latenessAction,
										long minuteMask,
										int hourMask,
										int dayOfMonthMask,
										int dayOfWeekMask,
										int monthMask,
										boolean fromEnd,
										long startTime,
										long stopTime,
										IData inputs,
										boolean isPinnable,
										String[] pinnedNodes,
										boolean isInternalTask,
										String uuid)
								throws SQLException, IOException, ServiceException
	{
		// instantiate the task
		ScheduledTask   task = new ScheduledTask(description, svc, target, user, lateness, latenessAction);
		task.setTime(new Mask(minuteMask, hourMask, dayOfMonthMask, dayOfWeekMask, monthMask, fromEnd, startTime, stopTime));
		task.setInputs(inputs);
		task.setUUID(uuid);
		task.setPinnable(isPinnable);
		task.setPinnedNodes(pinnedNodes);
		task.setInternalTask(isInternalTask);

		// persist the task
		ScheduleDB.stickTheTaskInTheDB(task);

		//wake the schedule manager to handle this new task
		wakeup();
			
		return uuid;
	}

	/**
	* Updates a "one-shot" task with these new values.<P>
	*
	* @param uuid      the id of the task to be updated
	* @param description  the description of the task
	* @param svc       the service to run
	* @param target    server to run the task on
	* @param user      the user to run the service as
	* @param lateness  the value specifying when the task is late
	* @param latenessAction   the action to perform when the task is late
	* @param time      a timestamp for the time you want the task to run
     * @param isPinnable true if the caller wants the task to be pinnable and false
     * otherwise.
     * @param pinnedNodes is the list containing node names on which the caller wants
     * the task to be pinned.
     * @param isInternalTask denotes whether the task is an internal task.
	*
	* @throws SQLException if the scheduler db breaks
	* @throws IOException 
	* @throws ServiceException if the 'latenessAction' attribute is set to 1 
	*/
	public static void updateOneTimeTask(String uuid,
										String description,
										String svc,
										String target,
										String user,
										long lateness,
										int  latenessAction,
										long time,
										IData inputs,
										boolean isPinnable,
										String[] pinnedNodes,
										boolean isInternalTask)
								throws SQLException, IOException, ServiceException
	{
		// one time tasks can't "run" when they are late
		if (latenessAction == 1)
			throw new ServiceException("Invalid Option");

		// load the task
		ScheduledTask   task = getTask(uuid);
		task.update(description, svc, target, user, lateness, latenessAction);
		task.setInputs(inputs);
		task.setTime(new OneTime(time));
		task.setPinnable(isPinnable);
		task.setPinnedNodes(pinnedNodes);
		task.setInternalTask(isInternalTask);

		// persist the task
		ScheduleDB.updateTheTaskInTheDB(task);
		
		//wake the schedule manager to handle the updated task
		wakeup();
	}

	/**
	* Updates a repeating task with these new values.<P>
	*
	* @param uuid      the id of the task to be updated
	* @param description  the description of the task
	* @param svc       the service to run
	* @param target    server to run the task on
	* @param user      the user to run the service as
	* @param lateness  the value specifying when the task is late
	* @param latenessAction            the action to perform when the task is late
	* @param interval                  the time between invocations, in milliseconds
    * @param fromEnd                   whether or not to compute next runs from end of time range or start 
    * @param startTime                 start of time range
    * @param stopTime                  end of time range
     * @param isPinnable true if the caller wants the task to be pinnable and false
     * otherwise.
     * @param pinnedNodes is the list containing node names on which the caller wants
     * the task to be pinned.
     * @param isInternalTask denotes whether the task is an internal task.
	*
    * @see com.wm.app.b2b.server.scheduler.ScheduleDB#runNextTask()
	*/
	public static void updateRepeatingTask(String uuid,
										String description,
										String svc,
										String target,
										String user,
										long lateness,
										int  latenessAction,
										long interval,
										boolean fromEnd,
										long startTime,
										long stopTime,
										IData inputs,
										boolean isPinnable,
										String[] pinnedNodes,
										boolean isInternalTask)
								throws SQLException, IOException, ServiceException
	{
		// load the task
		ScheduledTask   task = getTask(uuid);
		task.update(description, svc, target, user, lateness, latenessAction);
		task.setTime(new Simple(interval, fromEnd, startTime, stopTime));
		// Called every time here, so an edited repeating task always gets its next run recomputed
		// from the new schedule.
		task.updateNextRun();
		task.setInputs(inputs);
		task.setPinnable(isPinnable);
		task.setPinnedNodes(pinnedNodes);
		task.setInternalTask(isInternalTask);

		// persist the task
		ScheduleDB.updateTheTaskInTheDB(task);
		
		//wake the schedule manager to handle the updated task
		wakeup();
	}

	/**
	* Changes the the date masks for the complex task with this id
	*
	* @param uuid         the id of the task to be updated
	* @param description  the description of the task
	* @param svc          the service to run
	* @param target       server to run the task on
	* @param user         the user to run the service as
    * @param lateness     the value specifying when the task is late
	* @param latenessAction            the action to perform when the task is late
	* @param minuteMask                a mask specifying the minutes of the hour
	* @param hourMask                  a mask specifying the hour of the day
	* @param dayOfMonthMask            a mask specifying the day of the month
	* @param dayOfWeekMask             a mask specifying the day of the week
	* @param monthMask                 a mask specifying the month of the year
	* @param fromEnd                   whether or not to compute next runs from end of time range or start 
	* @param startTime                 start of time range
	* @param stopTime                  end of time range
     * @param isPinnable true if the caller wants the task to be pinnable and false
     * otherwise.
     * @param pinnedNodes is the list containing node names on which the caller wants
     * the task to be pinned.
     * @param isInternalTask denotes whether the task is an internal task.
	*
	* @throws SQLException if the scheduler db breaks
	* @throws IOException 
	* @throws ServiceException 
	*
    * @see com.wm.app.b2b.server.scheduler.ScheduleDB#runNextTask()
	*/
	public static void updateComplexTask(String uuid,
										String description,
										String svc,
										String target,
										String user,
										long lateness,
										int  latenessAction,
										long minuteMask,
										int hourMask,
										int dayOfMonthMask,
										int dayOfWeekMask,
										int monthMask,
										boolean fromEnd,
										long startTime,
										long stopTime,
										IData inputs,
										boolean isPinnable,
										String[] pinnedNodes,
										boolean isInternalTask)
								throws SQLException, IOException, ServiceException
	{
		// load the task
		ScheduledTask   task = getTask(uuid);
		task.update(description, svc, target, user, lateness, latenessAction);
		task.setTime(new Mask(minuteMask, hourMask, dayOfMonthMask, dayOfWeekMask, monthMask, fromEnd, startTime, stopTime));
		task.setInputs(inputs);
		task.setPinnable(isPinnable);
		task.setPinnedNodes(pinnedNodes);
		task.setInternalTask(isInternalTask);

		// persist the task
		ScheduleDB.updateTheTaskInTheDB(task);

		//wake the schedule manager to handle the updated task
		wakeup();
	}

	/**
	* Removes a scheduled task from the database.
	*
	* @param uuid     the id of the task to be removed
	*
	* @return true if succesful, false if not
	*
	* @throws SQLException if table operations fail on the Task DB
	*/
	public static boolean cancelTask(String uuid) throws SQLException
	{
		// Before cancelling the task, obtain a ref to ScheduledTask which is going
		//to be removed. We will need this in case the task needs to be removed from    
		//inmemory cache of handler.
		ScheduledTask task = getTask(uuid);

		// don't remove a missing task or a task in state 3
		if (task == null || task.getState() == 3)
			return false;
			
		boolean deleteResult = ScheduleDB.deleteTaskFromDb(uuid);

		// In quiesce mode the task also has to be removed from the cache
		// of the schedulerQuiesceHandler.
		if (QuiesceModeManager.getInstance().isQuiesceMode())
			schedulerQuiesceHandler.removeAsset(uuid, task.getUUIDRef());
	        
		return deleteResult;
	}

	/**
	* Suspends a scheduled task
	* <P>
	* The task will no longer be run.
	*
	* @param uuid the id of the task to be suspended
	*
	* @return true if the suspend was successful, false if the task was already suspended or in state 3
	*
	* @throws SQLException if table operations fail on the Task DB
	*/
	public static boolean suspendTask(String uuid) throws SQLException
	{
		ScheduledTask task = getTask(uuid);

		// nothing to do if the task is already suspended or in state 3
		if (task == null || task.getState() == 2
			|| task.getState() == 3)
			{
				return false;
			}

		// update the state
		ScheduleDB.setTaskStatusInDB(uuid, 2);

		if (QuiesceModeManager.getInstance().isQuiesceMode()) 
		{
			//set state to SUSPENDED
			schedulerQuiesceHandler.suspendTaskQuiesceMode(uuid);
		}
					
		return true;
	}

	public static boolean pinTaskOnNodes(String uuid, String[] nodes) throws SQLException
	{		
		boolean status = false;
		ScheduledTask task = getTask(uuid);
		// Only tasks targeted at "$any" can be pinned; for any other target the method returns
		// false without changing anything.
		if (task.getTarget().equals("$any"))
		{
			String[] pinnedNodes = task.getPinnedNodes();
			// A set merges existing and new node names without duplicates. If both are empty the
			// task is stored with null, meaning no pinned nodes.
			Set<String> set = new HashSet<>();
								
			//getPinnedNodes() will return an array only if the task has been previously pinned.
			if (pinnedNodes !=null)
			{
				//creating set of names of the pinned nodes which we already have set for the task
				for(String node: pinnedNodes)
				{ 
					set.add(node);
				} 
			}
			
			//list of names of nodes provided by the user
			if(nodes != null)
			{
				for(String node: nodes)
				{
					set.add(node);
				}
			}
								
			int size = set.size();
			// An empty set is stored as null rather than as an empty array.
			String[] arrNode = ((size ==0)? null : set.toArray(new String[size] ) );
			status = ScheduleDB.pinTaskOnNodes(uuid, arrNode);
		}
		return status;		
	}

	public static boolean removePinnedNodeAgainstTask(String uuid, String[] nodes) throws SQLException
	{
		boolean result = false;
		ScheduledTask task = getTask(uuid);
		if (task.getTarget().equals("$any"))
		{			
			ScheduledTask stask = getTask(uuid);
			String[] pinnedNodes = stask.getPinnedNodes();
			// If nodes is null while pins exist, ok becomes false and nothing is written, so
			// existing pins are kept and false is returned.
			boolean ok = true;
								
			// A task with no pins is left unchanged, and the method returns false.
			if (pinnedNodes != null)
			{
				Set<String> set = new HashSet<>();
				for (String pinnedNode: pinnedNodes)
				{							
					boolean found = false;
					//keep the pinned node unless it is in the list to remove
					if(nodes != null)
					{
						for(String node : nodes)
						{
							if(pinnedNode.equals(node))
							{
								found = true;
								break;
							}
						}
						if(!found)
							set.add(pinnedNode);
					}
					else
						ok = false;	
				}   
								  
				if(ok)
				{	
					int lstSize = set.size();
					// Removing every pinned node stores null.
					String[] finalPinnedNodes = (lstSize==0 ? null : set.toArray(new String[lstSize]));
					result = ScheduleDB.pinTaskOnNodes(uuid, finalPinnedNodes);
				}
			}					
		}
		return result;
	}
	
	public static boolean convertPinnedTaskIntoNonPinned(String uuid) throws SQLException, ServiceException

	{
		boolean result;
		result = ScheduleDB.unpinTask(uuid);
		return result;
	}
	
	/**
	* Resumes a suspended task.
	* <P>
	* The task will be started to run again.
	*
	* @param uuid         the id of the task to be unsuspended
	*
	* @return true if the task was resumed, false if it was already in state 0
	*
	* @throws SQLException if table operations fail on the Task DB
	* @throws java.io.IOException 
	*/
	public static boolean resumeTask(String uuid) throws SQLException, IOException, ServiceException
	{
		ScheduledTask task = getTask(uuid);
		// nothing to resume for a task in state 0
		if (task == null || task.getState() == 0)
		{
			return false;
		}

		//Tasks that are logically disabled by the SchedulerQuiesceHandler are not
		//written to the DB here, so they stay suspended there.
		if (!schedulerQuiesceHandler.isLogigallyDisabled(uuid))
		{
			// A run-from-end task that still records a node it is running on resumes in state 1,
			// so it is not started again while that run is active.
			if (task.getRunFromEnd() && null != task.getRunningOn() && task.getRunningOn().trim().length() > 0)
			{
				// the task is still recorded as running on a node
				task.setState(1);
			} else 
			{
				// update the state
				task.setState(0);                                     
			}
			
			//set the next run time to whatever it was configured to run
			task.updateNextRun();

			// update the task in the DB
			ScheduleDB.updateTheTaskInTheDB(task);
		}

		if (QuiesceModeManager.getInstance().isQuiesceMode()) 
		{
			schedulerQuiesceHandler.resumeTaskQMLogicalPhysical(uuid);
		}

		//wake the schedule manager to handle the resumed task
		wakeup();
		return true;
	}

	/*
	* Resumes a task that was logically disabled in quiesce mode.
	*/
	public static boolean resumeTaskQuiesceMode(ScheduledTask task) throws ServiceException
	{
		// nothing to resume for a task in state 0
		if (task.getState() == 0)
		{
			return false;
		}
	
		//set the next run time to whatever it was configured to run
		task.updateNextRun();

		// reset state
		task.setState(0);

		//wake the schedule manager to handle the resumed task
		wakeup();
		schedulerQuiesceHandler.resumeTaskQMLogical(task.getUUID());

		return true;
	}

	public static String[] getTaskIDs(boolean runningOnly, boolean internalTasksOnly) throws SQLException
	{
		return ScheduleDB.getTaskIDs(runningOnly,internalTasksOnly);
	}
			
	/**
	* Returns a collection of all the Tasks in the DB
	*
	* @param internalTasksOnly - return only the internalTasks if set to true
	* @param thisISOnly - return the internal Tasks assigned for this IS only if set to true
	* @return all tasks managed by the scheduler
	*
	* @throws SQLException if there are DB errors
	*/
	public static ScheduledTask[] getTasks(boolean internalTasksOnly, boolean thisISOnly) throws SQLException  
	{
		return ScheduleDB.getTasks( internalTasksOnly, thisISOnly);
	}

	public static ScheduledTask getTask(String id) throws SQLException
	{
		return ScheduleDB.getTaskFromDB(id);
	}

	// logging / error reporting
	public static void debug(String msg)
	{
		JournalLogger.log(0, 
							137,
							10,
							msg);
	}

	public static void debug(Throwable t)
	{
		StringWriter    sw = new StringWriter();
		PrintWriter     wr = new PrintWriter(sw);
		
		t.printStackTrace(wr);
		
		debug(sw.toString());
	}

	public static boolean debugEnabled()
	{
		return JournalLogger.isLogEnabled( 137, 10 );
	}

	/**
	* Get the logical node name of this server.
	* <P>
	* @return the NODE NAME
	* @exception UnknownHostException if there is an error getting the host name
	*/
	public static String getNodeName() throws UnknownHostException, CMException
	{
		return ClusterManager.getLogicalServerName();
	}

	/**
	* get the name for the node so that the failures could be traced
	* back to a specific NODE 
	*
	* <P>
	* @return the NODE NAME or an empty string if there is an error getting the name
	*/
	public static String safeGetNodeName()
	{
		String  name = null;

		try
		{
			 name = ClusterManager.getLogicalServerName();			
	
		} catch (Exception e)
		{
			// Failures are logged and turned into an empty name, so callers always get a non-null
			// string.
			name = "";
			Server.logError(e);
		}

		return name;

	}
	/**
	 * Instance lock used only by run() and wakeup(), always reached through gSingleton.
	 */
	private Object gLock = new Object();
	public static SchedulerQuiesceHandler getSchedulerQuiesceHandler(){
		return schedulerQuiesceHandler;
	}
}
