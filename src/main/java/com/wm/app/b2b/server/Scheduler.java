package com.wm.app.b2b.server;

import com.wm.util.Cron;
import com.wm.util.CronJob;
import com.wm.util.CronJobExt;
import com.wm.util.template.Reporter;

/**
 * Container for the Cron job manager and its targets
 */
public final class Scheduler {

	static Cron cron;

	/**
	 * Start up the scheduler
	 * 
	 */
	public static void init() {
		try {
			// Thread limits and threshold come from system properties, defaulting to 2, 5 and 25.
			String cronMin = System.getProperty("watt.server.cronMinThreads", "2");
			String cronMax = System.getProperty("watt.server.cronMaxThreads", "5");
			String cronThreshold = System.getProperty("watt.server.cronThreshold", "25");
			cron = new Cron(Integer.parseInt(cronMin), Integer.parseInt(cronMax), Integer.parseInt(cronThreshold),
					"Cron Daemon");
		} catch (Exception e) {
			// if unable to start cron with configured parms, try with built-in defaults
			cron = new Cron(2, 5, 25, "Cron Daemon");
		}

		// start the TemplateFactory cache cleaner
		Reporter.setupTemplateCache(cron, 113, 3000);
	}

	/**
	 * Shut down the scheduler
	 */
	public static void shutdown() {
		// init must have run first; otherwise cron is null and this and every other method here
		// throws NullPointerException.
		cron.interrupt();
	}

	/**
	 * Return the Cron object
	 */
	public static Cron getCron() {
		return cron;
	}

	/**
	 * Schedule a Cron Job.
	 * 
	 * @param job the job to be scheduled.
	 */
	public static void scheduleTask(CronJob job) {
		cron.scheduleTask(job);
	}

	/**
	 * Schedule a Runnable to be run once at some absolute time.
	 */
	public static CronJob scheduleTask(String name, Runnable target, long when) {
		// Interval 0 means the task runs once.
		return scheduleTask(name, target, when, 0);
	}

	/**
	 * Schedule a Runnable to be run once at some absolute time with a given priority.
	 * @param name the name of the task
	 * @param target the Runnable to run
	 * @param when the time to run the task (absolute, not relative)
	 * @param priority the priority for this cron job
	 */
	public static CronJob scheduleTask(String name, Runnable target, long when, int priority) {
		// A one-shot task is a repeating task with interval 0L.
		return scheduleTask(name, target, when, 0L, priority);
	}

	/**
	 * Schedule a Runnable to be run at some interval, starting at some
	 * absolute time.
	 */
	public static CronJob scheduleTask(String name, Runnable target, long when, long interval) {
		// Repeating tasks without an explicit priority get priority 5, while one-shot tasks get 0.
		return scheduleTask(name, target, when, interval, 5);
	}

	/**
	 * Schedule a Runnable to be run at some interval, starting at some
	 * absolute time, at the given priority.
	 * @param name the name of the task
	 * @param target the Runnable to run
	 * @param when the time to run the task (absolute, not relative)
	 * @param interval the interval at which to run the runnable
	 * @param priority the priority for this cron job
	 */
	public static CronJob scheduleTask(String name, Runnable target, long when, long interval, int priority) {
		// The job is returned so the caller can later pass it to cancelTask.
		CronJob job = new CronJob(name, target, when, interval, priority);
		scheduleTask(job);
		return job;
	}

	/**
	 * Cancel a task that has already been scheduled.
	 */
	public static void cancelTask(CronJob job) {
		cron.cancelTask(job);
	}

	/**
	 * Retrieve a list of CronJobs that have already been scheduled.
	 */
	public static CronJob[] getTaskList() {
		return cron.getTaskList();
	}

	/**
	 * Retrieve an extended list of CronJobs that have already been scheduled.
	 */
	public static CronJobExt[] getExtTaskList() {
		return cron.getExtTaskList();
	}
}
