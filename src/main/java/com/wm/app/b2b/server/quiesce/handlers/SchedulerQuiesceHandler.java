/*
 * Keeps an in-memory quiesce profile of scheduled tasks so the scheduler can report altered states
 * while the server is quiesced, and resumes those tasks afterward. quiesceAssets snapshots every
 * task not in state 3 as a profile that is logically disabled with stored state 2. It builds a
 * parent-to-children map from each task's UUIDRef and sets a static flag. While quiesced, the
 * scheduler calls the suspend, resume, create and remove methods to update profiles, and these
 * cascade down the child lists. getScheduleTaskStatus and getUpdateTaskQueryQuiesceMode read those
 * profiles. resumeAssets resumes qualifying tasks through ScheduleManager, then clears the maps
 * and resets the flag.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.cluster.CMException;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.framework.profile.Asset;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetStatus;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.app.b2b.server.quiesce.framework.profile.ScheduledTaskAsset;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.scheduler.ScheduledTask;
import com.wm.util.JournalLogger;

import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * <code>SchedulerQuiesceHandler</code>this quiesce handler will quiesce and resume the schedule Tasks
 * and list the failed schedule tasks in the report
 * when the Quiesce mode is activated and when it is reset from quiesce mode . 
 * @see QuiesceAssetHandler
 */

public class SchedulerQuiesceHandler implements QuiesceAssetHandler {
	
	/**
	 * Keyed by task UUID. Filled by quiesceAssets and createAssetQuiesceMode, and emptied by
	 * clearResources at the start of quiesce and the end of resume.
	 */
	private Map<String,ScheduledTaskAsset> schedulerAssets = new ConcurrentHashMap<String,ScheduledTaskAsset>();
	/**
	 * Keyed by a parent task UUID taken from a child's UUIDRef, and used to cascade status changes
	 * and to compute "$all" group states. The child lists inside are plain ArrayLists.
	 */
	private Map<String,ArrayList<String>> parentChildScheduledTaskMap= new ConcurrentHashMap<String,ArrayList<String>>();
	/**
	 * Static, so it is shared by every instance. getScheduleTaskStatus checks it together with
	 * QuiesceModeManager.
	 */
	private static boolean isSchedulerQuiesceMode= false;
	public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS serverStatus) {
		
		// Starting from empty maps means a repeated quiesce takes a fresh snapshot instead of
		// merging with old profiles.
		clearResources();
		ResourceBundle resourceBundle = ResourceBundle
				.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");

		QuiesceAssetHandlerReport schedulerReport = new QuiesceAssetHandlerReport(
				interestedAssetType(), resourceBundle
						.getString("145.703"));

		ScheduledTask[] allTask = null;
		ScheduledTask task = null;
		
		try {
			try {
				// On SQLException the method returns before any profile is recorded or the flag is
				// set.
				allTask = ScheduleManager.getTasks(false,false);
			} catch (SQLException sqle) {
				schedulerReport.setStatusFailure(sqle.getMessage());
				Server.logError(sqle);
				JournalLogger.logError(702, 145, sqle);
				return schedulerReport;
			}

			for (int i = 0; i < allTask.length; i++) {
				
				task = allTask[i];
				//Won't consider exhausted task
				if(task.getState()!= 3)
				{
					// The parent link is added whatever the parent's own state, so a child can be
					// listed under a parent that has no profile.
					addAssetQuiesceProfile(task);
					if(task.getUUIDRef() != null)
					{
						//Storing target group uuid and member uuid in different map. 
						addParentChildScheduledTask(task.getUUID(),task.getUUIDRef());
					}
				}
			}
			//Notify task getState() :getter that server is in quiesce mode
			isSchedulerQuiesceMode=true;
			JournalLogger.logInfo(703, 145);
			
		} catch (Exception e) {
			// If the exception comes before the flag assignment, isSchedulerQuiesceMode keeps its
			// previous value.
			schedulerReport.setStatusFailure(e.getMessage());
			Server.logError(e);
			JournalLogger.logError(700, 145, e);
		}
		return schedulerReport;
	}

	public QuiesceAssetHandlerReport resumeAssets() {
		ResourceBundle resourceBundle = ResourceBundle
				.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");

		QuiesceAssetHandlerReport schedulerReport = new QuiesceAssetHandlerReport(
				interestedAssetType(), resourceBundle
						.getString("145.704"));
		Asset passetProfile=null;
		String taskID=null;
		ScheduledTask task = null;
		// This is the live key view, so profiles changed by scheduler calls during the loop can be
		// seen by it.
		Set<String> scheduledTaskKey = schedulerAssets.keySet();
		try {

			if((scheduledTaskKey != null)){
				Iterator<String> tskKeyItr = scheduledTaskKey.iterator();
			
				while(tskKeyItr.hasNext()){
					taskID = tskKeyItr.next();
					passetProfile=schedulerAssets.get(taskID);
					task=null;
					
					// Example: a task in state 1 at quiesce is profiled as logically disabled and
					// physically enabled, so it is resumed. A task in state 2 is physically
					// disabled and skipped. So is a task already logically re-enabled by
					// resumeTaskQMLogical.
					if (!passetProfile.isLogicallyEnabled()
							&& passetProfile.isPhysicallyEnabled()) {
	
						try {
							// A lookup failure fails the report status but skips only this task.
							task = ScheduleManager.getTask(taskID);
						} catch (SQLException sqle) {
							schedulerReport.setStatusFailure(sqle.getMessage());
							Server.logError(sqle);
							JournalLogger.logError(701, 145,
									taskID, sqle);
							continue;
						}
						if(task!=null)
						{
							// The task is reread from the store, so one that reached state 3
							// during quiesce is not resumed.
							if(task.getState()!= 3)
							{
								try {
		
									// Invoke the schedule manager to resume the task
									ScheduleManager.resumeTaskQuiesceMode(task);
		
								} catch (ServiceException e) {
	
									// A resume failure both lists the task as failed and fails the
									// report status, and then the loop goes on.
									schedulerReport.addFailedAsset(new Asset(task
											.getUUID(),
											AssetType.SCHEDULED_TASK));
									schedulerReport.setStatusFailure(e.getMessage());
									Server.logError(e);
									JournalLogger.logError(
											705,
											145,
											taskID,e);
								}
							}
						}
					}
				}
			}
			else
			{
				JournalLogger.logDebugPlus(706, 145);
			}
			
			// Cleanup comes after the loop. If an unexpected exception escapes the loop, the catch
			// below skips it, and the profiles and flag stay set.
			clearResources();
			//Notify task getState() :getter that server is exiting out quiesce mode
			isSchedulerQuiesceMode=false;
			JournalLogger.logInfo(704, 145);
			
		} catch (Exception e) {
			schedulerReport.setStatusFailure(e.getMessage());
			Server.logError(e);
			JournalLogger.logError(700, 145, e);
		}
		return schedulerReport;
	}
	
	private void clearResources()
	{
		schedulerAssets.clear();
		parentChildScheduledTaskMap.clear();
		
	}
	
	/**
	 * Acts only in quiesce mode and only on a tracked task. It marks the task logically and
	 * physically disabled with stored state 2, then recurses into its children. Untracked tasks
	 * and their subtrees are left alone, and exceptions are logged rather than thrown.
	 */
	public void suspendTaskQuiesceMode(String taskUUID)
	{
		if(QuiesceModeManager.getInstance().isQuiesceMode())
		{
			try {
					ScheduledTaskAsset schedulerTaskAsset=schedulerAssets.get(taskUUID);
					if(schedulerTaskAsset!=null)
					{
						schedulerTaskAsset.setLogicalStatus(AssetStatus.LOGICALLY_DISABLED);
						schedulerTaskAsset.setPhysicalStatus(AssetStatus.PHYSICALLY_DISABLED);
						schedulerTaskAsset.setScheduledTaskState(2);
						ArrayList<String> childTaskList = parentChildScheduledTaskMap.get(taskUUID);
						if(childTaskList != null)
						{									
							Iterator<String> childTaskItr = childTaskList.iterator();
							while(childTaskItr.hasNext())
							{																
								String childTaskID = childTaskItr.next();
								suspendTaskQuiesceMode(childTaskID);
							}
						}
						
					}
					
					
				} catch (Exception e) {
					Server.logError(e);
					JournalLogger.logError(700, 145);
					
				}
		}
	}
	/**
	 * Sets both statuses to enabled and the stored state to 0 for the task and, recursively, its
	 * children. Unlike the suspend path, it does not check quiesce mode first.
	 */
	public void resumeTaskQMLogicalPhysical(String taskUUID) {
		ScheduledTaskAsset schedulerTaskAsset = schedulerAssets
				.get(taskUUID);
		try {
			if (schedulerTaskAsset != null) {
				schedulerTaskAsset.setLogicalStatus(AssetStatus.LOGICALLY_ENABLED);
				schedulerTaskAsset.setPhysicalStatus(AssetStatus.PHYSICALLY_ENABLED);
				schedulerTaskAsset.setScheduledTaskState(0);
				
				ArrayList<String> childTaskList = parentChildScheduledTaskMap
						.get(taskUUID);
				if (childTaskList != null) {
					Iterator<String> childTaskItr = childTaskList.iterator();
					while (childTaskItr.hasNext()) {
						String childTaskID = childTaskItr.next();
						this.resumeTaskQMLogicalPhysical(childTaskID);
					}
				}
				
			}
		} catch (Exception e) {
			Server.logError(e);
			JournalLogger.logError(700, 145);

		}

	}
	/**
	 * Changes only the logical status and the stored state, leaving the physical status as it is.
	 * A task enabled here no longer passes the resumeAssets filter.
	 */
	public void resumeTaskQMLogical(String taskUUID)
	{
		ScheduledTaskAsset schedulerTaskAsset=schedulerAssets.get(taskUUID);
		
		if(schedulerTaskAsset!=null)
		{
			schedulerTaskAsset.setScheduledTaskState(0);
			schedulerTaskAsset.setLogicalStatus(AssetStatus.LOGICALLY_ENABLED);
			ArrayList<String> childTaskList = parentChildScheduledTaskMap.get(taskUUID);
			if(childTaskList != null)
			{									
				Iterator<String> childTaskItr = childTaskList.iterator();
				while(childTaskItr.hasNext())
				{																
					String childTaskID = childTaskItr.next();
					resumeTaskQMLogical(childTaskID);
				}
			}
			
		}
	}
	
	/**
	 * Does nothing outside quiesce mode. Children are removed first, recursively, while this
	 * task's child list is still in the map to be read. Its own list is dropped next, and last it
	 * is unlinked from its parent's list.
	 */
	public void removeAsset(String taskUUID,String parentTaskUUID)
	{
		if(QuiesceModeManager.getInstance().isQuiesceMode())
		{
			schedulerAssets.remove(taskUUID);
			JournalLogger.logDebugPlus(709, 145,taskUUID);
			
			removeAllChildTask(taskUUID);
			
			// Removing all Map entry related to TaskId
			if(parentChildScheduledTaskMap.containsKey(taskUUID))
			{
				parentChildScheduledTaskMap.remove(taskUUID);
			}
			if(parentTaskUUID != null && parentTaskUUID.trim().length() > 0)
			{
				removeChildScheduledTask(taskUUID,parentTaskUUID);
			}
			
							
			
		}
		
		
	}
	/**
	 * Reads the task from the store only to learn its parent UUID. On SQLException it logs and
	 * removes nothing.
	 */
	public void removeAsset(String taskUUID)
	{
		if(QuiesceModeManager.getInstance().isQuiesceMode())
		{
			
			ScheduledTask task = null;
			
			try {
				
				// Getting scheduleTask 
				task = ScheduleManager.getTask(taskUUID);
				
				
			} catch (SQLException sqle) {
				JournalLogger.logError(701, 145, taskUUID, sqle);
				return;
			}
			
			String uuidRef = task.getUUIDRef();
			//removing asset using parentTaskUUID(value)
			removeAsset(taskUUID,uuidRef);
		}
	}
	
	public void removeAllChildTask(String taskUUID)
	{
		// Iterating the live list would throw ConcurrentModificationException once the recursive
		// removeAsset changes it.
		ArrayList<String> childTaskList = parentChildScheduledTaskMap.get(taskUUID);
		if(childTaskList != null)
		{
			// iterate over a copy, removeAsset removes the child from this list
			Iterator<String> childTaskItr = new ArrayList<String>(childTaskList).iterator();
			while(childTaskItr.hasNext())
			{				
				String childTaskID = childTaskItr.next();
				//removing asset using child taskUUID(value)
				removeAsset(childTaskID,taskUUID);
			}
		}

	}
	
	/**
	 * Stores a profile that is logically disabled with stored state 2, and physically enabled only
	 * for real state 0 or 1. Example: a task in state 4 gets a physically disabled profile. The
	 * second profile, which keeps the real state, is not put into the map.
	 */
	private void addAssetQuiesceProfile(ScheduledTask task)
	{
		ScheduledTaskAsset initialStatusProfile = null;
		ScheduledTaskAsset newAssetProfile = null;
		 //Initial state of Asset
		newAssetProfile = new ScheduledTaskAsset(task.getUUID(),AssetType.SCHEDULED_TASK);
		initialStatusProfile = new ScheduledTaskAsset(task.getUUID(),AssetType.SCHEDULED_TASK);
	
		newAssetProfile.setLogicalStatus(AssetStatus.LOGICALLY_DISABLED);
		if(task.getState()== 1	|| 0 == task.getState())
		{
			newAssetProfile.setPhysicalStatus(AssetStatus.PHYSICALLY_ENABLED);
			initialStatusProfile.setPhysicalStatus(AssetStatus.PHYSICALLY_ENABLED);
		}
		else
		{
			newAssetProfile.setPhysicalStatus(AssetStatus.PHYSICALLY_DISABLED);
			initialStatusProfile.setPhysicalStatus(AssetStatus.PHYSICALLY_DISABLED);
		}
		newAssetProfile.setScheduledTaskState(2);
		initialStatusProfile.setScheduledTaskState(task.getState());
		schedulerAssets.put(task.getUUID(), newAssetProfile);
		
	}
	
	/**
	 * Returns null when the task is not tracked or the server is not in quiesce mode, so the
	 * caller falls back to the real state. Targets "$any" or this node get the stored quiesce
	 * state. A "$all" group gets 0 if any child is in state 0 or 1, and 2 otherwise. Any other
	 * target keeps its real state.
	 */
	public Integer getScheduleTaskStatus(ScheduledTask task)
	{
		int status  = -1;
		
			//if server is in Quiesce mode and task is present in current task list.
			if(null != schedulerAssets.get(task.getUUID())){
				//If task getState() is called in Quiesce mode
				if(isSchedulerQuiesceMode || QuiesceModeManager.getInstance().isQuiesceMode())
				{
					String logicalHostName = null;
					try {
						// If the node name cannot be read, the real state is returned rather than
						// null, so the caller still gets a value.
						logicalHostName=ScheduleManager.getNodeName();
					} catch (CMException e) {
						JournalLogger.logError(711, 145,e);
						//Trouble getting cluster information. Send original Status back
						status=task.getState();
						return status;
					} catch (UnknownHostException e) {
						JournalLogger.logError(711, 145,e);
						//Trouble getting cluster information. Send original Status back
						status=task.getState();
						return status;
					}
					
					// Example: for a task targeted at this node, the result is 2 right after
					// quiesceAssets, or 0 once a resume method has run on it.
					if(task.getTarget().equals("$any") || task.getTarget().equals(logicalHostName))//Logical task state
					{
						return schedulerAssets.get(task.getUUID()).getScheduledTaskState();
					}
					else if(task.getTarget().equals("$all") )//Group Task State
					{
						// Example: children with stored states 2 and 1 give 0, while a group with
						// no child list gives 2.
						status=2;
						//iterate all child task 
						ArrayList<String> childTaskCol = parentChildScheduledTaskMap.get(task.getUUID());
						if(childTaskCol != null)
						{
							
							 Iterator<String> iterateChildTask = childTaskCol
									.iterator();
							while (iterateChildTask.hasNext()) {
								String childTaskId = iterateChildTask.next();
								ScheduledTaskAsset scheduledTaskAsset = schedulerAssets
										.get(childTaskId);
								if (scheduledTaskAsset.getScheduledTaskState() == 0
										|| scheduledTaskAsset
												.getScheduledTaskState() == 1) {
									status = 0;
									return status;
								}
							}
						}
						return status;
					}
					else
					{
						status = task.getState();
					}
				}
				else//If task getState() by admin while exiting Quiesce mode
				{
					return null;
				}
			}
			else//Task is not present in current task list(during resume task)
			{
				return null;
			}
		return status;

	}
	/**
	 * Overwrites any profile already kept for the UUID. Example: state 1 gives a profile enabled
	 * both ways with stored state 1, and state 2 gives one disabled both ways.
	 */
	public void createAssetQuiesceMode(String scheduleTaskUUID,int state)
	{
		AssetStatus logicalStatus = null;
		AssetStatus physicalStatus = null ;
		if(state == 0 || 1 == state)
		{
			logicalStatus = AssetStatus.LOGICALLY_ENABLED;
			physicalStatus = AssetStatus.PHYSICALLY_ENABLED;
		}
		else
		{
			logicalStatus = AssetStatus.LOGICALLY_DISABLED;
			physicalStatus = AssetStatus.PHYSICALLY_DISABLED;
		}
			
		ScheduledTaskAsset  assetProfile = new ScheduledTaskAsset(scheduleTaskUUID,AssetType.SCHEDULED_TASK);
		assetProfile.setLogicalStatus(logicalStatus);
		assetProfile.setPhysicalStatus(physicalStatus);
		assetProfile.setScheduledTaskState(state);
		schedulerAssets.put(scheduleTaskUUID, assetProfile);
	}

	/**
	 * Collects UUIDs whose profile is both logically and physically enabled. The result is a new
	 * HashSet, so later profile changes do not alter it.
	 */
	public Set<String> getAllEnabledTask()
	{

		Set<String> keyList = schedulerAssets.keySet();
		Set<String> output = new HashSet<String>();
		Iterator<String> itr=null;
		
		if(keyList != null)
		{
			itr=keyList.iterator();
			while(itr.hasNext())
			{
				String key = itr.next();
				ScheduledTaskAsset sca=schedulerAssets.get(key);
				if(sca.isLogicallyEnabled() && (sca.isPhysicallyEnabled()))
				{
					output.add(key);
				}
			}
		}
		return output;
		
	}

	/**
	 * Example: enabled tasks a and b give " UUID in ('a','b') and ", in HashSet order. The
	 * trailing " and " lets the caller append its own condition, and an empty string means there
	 * is nothing to restrict.
	 */
	public String getUpdateTaskQueryQuiesceMode()
	{

		Set<String> output = getAllEnabledTask();
		if(output.isEmpty())
		{
			JournalLogger.logDebugPlus(710, 145);
			return "";
		}
		StringBuffer query = new StringBuffer(" UUID in (");

		Iterator<String> itr = output.iterator();
		while (itr.hasNext()) {
			String string = itr.next();
			query.append("'").append(string).append("'");
			if (itr.hasNext()) {
				query.append(",");
			}
		}

		query.append(") and ");
		return query.toString();
	}

	public AssetType interestedAssetType() {
		return AssetType.SCHEDULED_TASK;
	}
	/**
	 * The first parameter is the child and the second the parent. The list is created on the
	 * parent's first child, and repeated calls add the same UUID again.
	 */
	public void addParentChildScheduledTask(String taskUUID,String parentTaskUUID)
	{
		ArrayList<String> childTaskList = parentChildScheduledTaskMap.get(parentTaskUUID);
		if(childTaskList == null)
		{
			childTaskList = new ArrayList<String>();
		}
		childTaskList.add(taskUUID);
		parentChildScheduledTaskMap.put(parentTaskUUID, childTaskList);
	}
	/**
	 * Removes only the first matching entry, and does nothing when the parent has no list.
	 */
	private void removeChildScheduledTask(String taskUUID,String parentTaskUUID)
	{
		ArrayList<String> childTaskList = parentChildScheduledTaskMap.get(parentTaskUUID);
		if(childTaskList != null)
		{
			childTaskList.remove(taskUUID);
		}
		
		
	}
	/**
	 * True only in quiesce mode, for a tracked task whose profile is logically enabled but
	 * physically disabled. Example: a task in state 2 at quiesce on which resumeTaskQMLogical then
	 * ran.
	 */
	public boolean isLogigallyDisabled(String taskUUID)
	{
		ScheduledTaskAsset scheduledTaskAsset = schedulerAssets
				.get(taskUUID);
		if(scheduledTaskAsset!= null && QuiesceModeManager.getInstance().isQuiesceMode())
		{
			
			if(scheduledTaskAsset.isLogicallyEnabled() && !scheduledTaskAsset.isPhysicallyEnabled())
			{
				return true;
			}
		}
		return false;
	}
}
