package com.wm.app.b2b.server.scheduler;

import java.util.HashMap;

/**
 * Holds the SQL statements used by the task scheduler for each supported
 * database type.
 */
public class SQLStatements
{
	/**
	 * Strings that hold SQL statements.
	 */
	private static HashMap<String, String> SQL_STRINGS = new HashMap<String, String>();

	/*
	 * Various server database operations.
	 */
	public static final String SQL_CREATE 							= "create";
	/**
	 * These values are only keys into SQL_STRINGS. Two constants with the same value would
	 * overwrite each other's statement.
	 */
	public static final String SQL_UPDATE	 						= "update";
	public static final String SQL_DELETE 							= "delete";
	public static final String SQL_INSERT 							= "insert";
	public static final String SQL_DELSUB 							= "deletesubtasks";
	public static final String SQL_DUMP	 							= "dump";
	public static final String SQL_TASKIDS 							= "taskids";
	public static final String SQL_SELECT_NOOFCHILDTASKS 			= "selectNoOfChildTasks";
	public static final String SQL_DELETE_TASK						= "deleteTask";
	public static final String SQL_RUNNING_TASKIDS 					= "rntaskids";
	public static final String SQL_ALLTASKS 						= "alltasks";
	public static final String SQL_ALLTASKSTHISIS 					= "alltasksthisis";
	public static final String SQL_SELECTTASK 						= "selecttask";
	public static final String SQL_UPDATESTATUS 					= "updatestatus";
	public static final String SQL_SELECTMINNEXTRUN					=  "selectminnextrun";
	public static final String SQL_SELECTFORUPDATE					=  "selectforupdate";
	public static final String SQL_SELECTFORUPDATE_QUIESCE1			=  "selectforupdatequiesce1";
	public static final String SQL_SELECTFORUPDATE_QUIESCE2			=  "selectforupdatequiesce2";
	public static final String SQL_SELECTUUIDFORUPDATE				=  "selectuuidforupdate";
	public static final String SQL_RUNNINGTASKS_ONSHUTDOWN_FORUPDATE=  "updateRunningTasksOnShutdown";
	public static final String SQL_SELECTMINNEXTRUN_QUIESCE1		= "selectminnextrunquiesce1";
	public static final String SQL_SELECTMINNEXTRUN_QUIESCE2		= "selectminnextrunquiesce2";
	public static final String SQL_UPDATE_PINNABLE_NODES			= "updatePinnableNodes";
	public static final String SQL_UPDATE_NON_PINNABLE				= "updateNonPinnableProperty";//used to set INCLUDECLUSTERNODES to null
	/**
	 * This must stay the same as the ESCAPE '$' written into SQL_SELECTFORUPDATE_COMMON_SUBQUERY.
	 * Changing only one of them makes escaped patterns match wrongly.
	 */
	public static final String LIKE_ESCAPE_CHARACTER				="$";
	public static final String SQL_SELECTCHILDSTATE = "selectchildstate";

	/**
	 * This fragment takes four parameters in this order: the upper-cased target, the END_AT bound,
	 * the RUNNINGON value, and the LIKE pattern for INCLUDECLUSTERNODES. The pattern must escape
	 * its wildcards with '$', the same character as LIKE_ESCAPE_CHARACTER. The escape applies only
	 * to the LIKE, so the literal '$any' in the TARGET test is compared as written.
	 */
	private static String SQL_SELECTFORUPDATE_COMMON_SUBQUERY= " (TARGET='$any'"
		+" OR UPPER(TARGET)=?)"
		+" AND (STATE = 0"
		+"     OR (STATE = 1 AND TASKTYPE <> 0))"
		+"  AND (END_AT IS NULL OR END_AT = 0"
		+" OR END_AT = -1 OR END_AT > ?)"
		+"  AND (RUNFROMEND = 0 OR (RUNFROMEND = 1 AND (RUNNINGON IS NULL OR RUNNINGON = ? )))"
		+"  AND (( INCLUDECLUSTERNODES IS NOT NULL AND INCLUDECLUSTERNODES LIKE ? ESCAPE '$')        OR INCLUDECLUSTERNODES IS NULL) " ;

	/**
	 * This must be declared after SQL_SELECTFORUPDATE_COMMON_SUBQUERY, because static fields are
	 * initialized in text order. Declared first, it would concatenate "null". The subquery appears
	 * twice, so callers bind eight parameters: four for the MIN(RUN_AT) subselect, then the same
	 * four again for the outer filter.
	 */
	private static String SQL_SELECTFORUPDATE_COMMON_QUERY = 	" WHERE RUN_AT=(" +
		"        SELECT MIN(RUN_AT) "+
		"FROM IS_USER_TASKS "+
		"WHERE "+SQL_SELECTFORUPDATE_COMMON_SUBQUERY+" ) AND "+
		SQL_SELECTFORUPDATE_COMMON_SUBQUERY;

	/*
	 * Use the database type passed in to initialize the appropriate SQL
	 * statements for all of the supported database types.
	 */
	public static void initializeSQLStrings(int dbType)
	{
		// The map is replaced rather than cleared, so each call starts empty and drops all
		// statements from the previous type. A dbType other than 0 to 4 leaves the map empty, and
		// every getter then returns null. Statements that embed ScheduleManager.safeGetNodeName()
		// keep the node name read at this call, so a new name takes effect only after this method
		// runs again.
		SQL_STRINGS = new HashMap<String, String>();

		// Type 2 locks with table hints: WITH (UPDLOCK) on writes and on the select-for-update
		// reads, and WITH (NOLOCK) on several plain reads. The other branches use a trailing FOR
		// UPDATE instead. Keep the hint and clause styles from mixing across branches.
		if (dbType == 2)
		{
			/*
			 *  Insert a new entry into the database.
			 */
			SQL_STRINGS.put(SQL_INSERT,

					"INSERT INTO IS_USER_TASKS (" + ScheduleDB.enumerateColumns() +
					") VALUES (" + ScheduleDB.enumerateValues() + ")"
			);

			/*
			 *  Update a schedule entry.
			 */
			SQL_STRINGS.put(SQL_UPDATE,

					"UPDATE IS_USER_TASKS WITH (UPDLOCK) SET" +
					"                    DESCRIPTION=? ," +
					"                    SERVICE=? ," +
					"                    TARGET=? ," +
					"                    RUNASUSER=? ," +
					"                    RUNFROMEND=? ," +
					"                    TASKTYPE=? ," +
					"                    STARTTIME=? ," +
					"                    ENDTIME=? ," +
					"                    TIMEINTERVAL=? ," +
					"                    MONTHMASK=? ," +
					"                    DAYOFWEEKMASK=? ," +
					"                    DAYOFMONTHMASK=? ," +
					"                    HOURMASK=? ," +
					"                    MINUTEMASK=? ," +
					"                    STATE=? ," +
					"                    RUNNINGON=? ," +
					"                    UUIDREF=? ," +
					"                    NEXTRUN=? ," +
					"                    LATENESS=? ," +
					"                    LATENESSACTION=? ," +
					"                    INPUTS=? ," +
					"                    INCLUDECLUSTERNODES=? ,"+
					"                    INTERNALTASK=? ,"+
					"                    START_AT=? ,"+
					"                    END_AT=? ,"+
					"                    RUN_AT=?               WHERE UUID=? "
			);

			/*
			 * Delete a task
			 */
			SQL_STRINGS.put(SQL_DELETE_TASK,
					"DELETE FROM IS_USER_TASKS WITH (UPDLOCK) WHERE UUID=?"
            );
			// This counts rows whose UUIDREF points at the given parent UUID. The state is not
			// filtered.
			SQL_STRINGS.put(SQL_SELECT_NOOFCHILDTASKS,
					"SELECT COUNT(*) FROM IS_USER_TASKS WHERE UUIDREF=?"
			);

			/*
			 *  Delete all subtasks for the given UUID.
			 */
			SQL_STRINGS.put(SQL_DELSUB,
					"DELETE FROM IS_USER_TASKS WITH (UPDLOCK) WHERE UUIDREF=?"
			);

			/*
			 *  Update status of the task and its subtasks.
			 */
			SQL_STRINGS.put(SQL_UPDATESTATUS,
					"UPDATE IS_USER_TASKS WITH (UPDLOCK) SET STATE=? WHERE (UUID=? OR UUIDREF=?) AND STATE <> 3"
			);

			/*
			 *  Dump all schedule entries.
			 */
			SQL_STRINGS.put(SQL_DUMP,
					"SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WITH (NOLOCK)"
			);

			/*
			 *  Delete all entries that are marked as deleted.
			 */
			SQL_STRINGS.put(SQL_DELETE,
					"DELETE FROM IS_USER_TASKS WITH (UPDLOCK) WHERE STATE = 3"
			);

			/*
			 * Get the list of task IDs which are internal
			 * or non-internal, depending on the value of the query parameter.
			 * The query parameter is a string ("Y" or "N")
			 */
			SQL_STRINGS.put(SQL_TASKIDS,

					"SELECT UUID FROM IS_USER_TASKS WITH (NOLOCK) WHERE (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y'))" +
					" OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"

			);

			/*
			 * Get the list of running task IDs which are internal
			 * or non-internal, depending on the value of the query parameter.
			 * The query parameter is a string ("Y" or "N")
			 */
			SQL_STRINGS.put(SQL_RUNNING_TASKIDS,
					"SELECT UUID FROM IS_USER_TASKS WITH (NOLOCK) WHERE STATE = 1 AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y'))" +
					" OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"
			);

			/*
			 * Select all tasks with "runState" in IS_USER_TASKS.
			 * All tasks except for the ones that are being deleted!!!
			 */
			SQL_STRINGS.put(SQL_ALLTASKS,
					"SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS" +
					" WHERE STATE <> " + 3 + " AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y'))" +
					" OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"
			);

			/*
			 * Select all tasks with "run state" in IS_USER_TASKS for this
			 * instance of Integration Server ($any tasks added).
			 * All tasks except for the ones that are being deleted!!!
			 */
			SQL_STRINGS.put(SQL_ALLTASKSTHISIS,
					"SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS" +
					" WHERE STATE <> " + 3 + " AND " +
					"(TARGET = '" + "$any" + "' OR TARGET = '" + "$all" + "' OR TARGET = '" + 
					ScheduleManager.safeGetNodeName() + "')" +
					" AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y'))" +
					" OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"

			);

			/*
			 * Get a particular task (by UUID).
			 */
			SQL_STRINGS.put(SQL_SELECTTASK,
					"SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WITH (NOLOCK) WHERE UUID=? AND STATE <> " +
					3
			);

  		    /* First part of the quiesce-mode query that selects the next task
  		     * with an update lock; the quiesce condition is inserted after it.
  		     */
		 	  SQL_STRINGS.put(SQL_SELECTFORUPDATE_QUIESCE1,
				   "SELECT " + ScheduleDB.enumerateColumns() +
				   " FROM IS_USER_TASKS WITH (UPDLOCK)" +
				   "     WHERE RUN_AT=(SELECT MIN(RUN_AT) "+
				   "     FROM IS_USER_TASKS "+ "     WHERE "
  		     );


		     // This branch adds no FOR UPDATE because the UPDLOCK hint sits in the FROM clause of
		     // QUIESCE1. The text starts directly with the common subquery, so the quiesce
		     // condition placed before it must supply its own joining operator.
		     SQL_STRINGS.put(SQL_SELECTFORUPDATE_QUIESCE2,
		    		 SQL_SELECTFORUPDATE_COMMON_SUBQUERY+" ) AND "+
		    		 SQL_SELECTFORUPDATE_COMMON_SUBQUERY
		    		 );

			// Select a particular task with an update lock based on the appropriate
			// criteria.
			SQL_STRINGS.put(SQL_SELECTFORUPDATE,

				"SELECT " + ScheduleDB.enumerateColumns() +
				" FROM IS_USER_TASKS WITH (UPDLOCK) " +
				SQL_SELECTFORUPDATE_COMMON_QUERY);

			// UPDLOCK holds the selected row against other updaters until the transaction ends.
			SQL_STRINGS.put(SQL_SELECTUUIDFORUPDATE,
				"SELECT " + ScheduleDB.enumerateColumns() +
				" FROM IS_USER_TASKS WITH (UPDLOCK) WHERE UUID=?");

			// This reads child rows without a lock hint, unlike the other selects in this branch
			// that take an UPDLOCK.
			SQL_STRINGS.put(SQL_SELECTCHILDSTATE, "SELECT TARGET, STATE, RUN_AT FROM IS_USER_TASKS WHERE UUIDREF=?");
			/*
			 *  Query from to get all the the tasks that are in running state and
			 *  the runningOn is the loadMgrId and change their state to TASK_ENABLED
			 *  since as the server is goingdown these tasks need to be picked up
			 *  when the schedule agent comes back up.
			 */
			SQL_STRINGS.put(SQL_RUNNINGTASKS_ONSHUTDOWN_FORUPDATE,
				" SELECT " + ScheduleDB.enumerateColumns()+ " FROM IS_USER_TASKS WITH (UPDLOCK) " +
				" WHERE STATE = " + 1 +
				" AND UPPER(RUNNINGON) = ? " +
				" AND ((TARGET = '"+ "$any" +"' "+
				"AND RUNFROMEND = 1 ) OR UPPER(TARGET) = ? )"
			);

			// This is the only write in the type 2 branch without an UPDLOCK hint.
			SQL_STRINGS.put(SQL_UPDATE_NON_PINNABLE,
					"  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = NULL WHERE UUID=?");

			/*
			 *  To set pinned server IDs for the refresh cache task.
             */
			 SQL_STRINGS.put(SQL_UPDATE_PINNABLE_NODES,
					  "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = ? WHERE UUID=?");
		}
		else if ((dbType == 1) || (dbType == 3))
		{
			/*
			 *  Insert a new entry into the database.
			 */
			SQL_STRINGS.put(SQL_INSERT,

					"INSERT INTO IS_USER_TASKS (" + ScheduleDB.enumerateColumns() +
					") VALUES (" + ScheduleDB.enumerateValues() + ")"
			);

			/*
			 *  Update a schedule entry.
			 */
			SQL_STRINGS.put(SQL_UPDATE,

					"UPDATE IS_USER_TASKS SET" +
					"                    DESCRIPTION=? ," +
					"                    SERVICE=? ," +
					"                    TARGET=? ," +
					"                    RUNASUSER=? ," +
					"                    RUNFROMEND=? ," +
					"                    TASKTYPE=? ," +
					"                    STARTTIME=? ," +
					"                    ENDTIME=? ," +
					"                    TIMEINTERVAL=? ," +
					"                    MONTHMASK=? ," +
					"                    DAYOFWEEKMASK=? ," +
					"                    DAYOFMONTHMASK=? ," +
					"                    HOURMASK=? ," +
					"                    MINUTEMASK=? ," +
					"                    STATE=? ," +
					"                    RUNNINGON=? ," +
					"                    UUIDREF=? ," +
					"                    NEXTRUN=? ," +
					"                    LATENESS=? ," +
					"                    LATENESSACTION=? ," +
					"                    INPUTS=? ," +
					"                    INCLUDECLUSTERNODES=? ,"+
					"                    INTERNALTASK=? ,"+
					"                    START_AT=? ,"+
					"                    END_AT=? ,"+
					"                    RUN_AT=?               WHERE UUID=? "
			);
			/*
			 * Delete a task
			 */
			SQL_STRINGS.put(SQL_DELETE_TASK,
					"DELETE FROM IS_USER_TASKS WHERE UUID=?"
            );
			// This is the same count as in the other branches, with no lock.
			SQL_STRINGS.put(SQL_SELECT_NOOFCHILDTASKS,
					"SELECT COUNT(*) FROM IS_USER_TASKS WHERE UUIDREF=?"
			);

			/*
			 *  Delete all subtasks for the given UUID.
			 */
			SQL_STRINGS.put(SQL_DELSUB,
					"DELETE FROM IS_USER_TASKS WHERE UUIDREF=?"
			);

			/*
			 *  Update status of the task and its subtasks.
			 */
			SQL_STRINGS.put(SQL_UPDATESTATUS,
					"UPDATE IS_USER_TASKS SET STATE=? WHERE (UUID=? OR UUIDREF=?) AND STATE <> 3"
			);

			/*
			 *  Dump all schedule entries.
			 */
			SQL_STRINGS.put(SQL_DUMP,
					"SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS"
			);

			/*
			 *  Delete all entries that are marked as deleted.
			 */
			SQL_STRINGS.put(SQL_DELETE,
					"DELETE FROM IS_USER_TASKS WHERE STATE = 3"
			);

			/*
			 * Get the list of task IDs which are internal
			 * or non-internal, depending on the value of the query parameter.
			 * The query parameter is a string ("Y" or "N")
			 */
			SQL_STRINGS.put(SQL_TASKIDS,

					"SELECT UUID FROM IS_USER_TASKS WHERE (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y'))" +
					" OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"

			);

			/*
			 * Get the list of running task IDs which are internal
			 * or non-internal, depending on the value of the query parameter.
			 * The query parameter is a string ("Y" or "N")
			 */
			SQL_STRINGS.put(SQL_RUNNING_TASKIDS,
					"SELECT UUID FROM IS_USER_TASKS WHERE STATE = 1 AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y'))" +
					" OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"
			);

			/*
			 * Select all tasks with "runState" in IS_USER_TASKS.
			 * All tasks except for the ones that are being deleted!!!
			 */
			SQL_STRINGS.put(SQL_ALLTASKS,
					"SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS" +
					" WHERE STATE <> " + 3 + " AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y'))" +
					" OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"
			);

			/*
			 * Select all tasks with "run state" in IS_USER_TASKS for this
			 * instance of Integration Server ($any tasks added).
			 * All tasks except for the ones that are being deleted!!!
			 */
			SQL_STRINGS.put(SQL_ALLTASKSTHISIS,
					"SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS" +
					" WHERE STATE <> " + 3 + " AND " +
					"(TARGET = '" + "$any" + "' OR TARGET = '" + "$all" + "' OR TARGET = '" + 
					ScheduleManager.safeGetNodeName() + "')" +
					" AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y'))" +
					" OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"

			);

			/*
			 * Get a particular task (by UUID).
			 */
			SQL_STRINGS.put(SQL_SELECTTASK,
					"SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WHERE UUID=? AND STATE <> " +
					3
			);

			// The FOR UPDATE clause for types 1 and 3 is not here. It goes at the end of QUIESCE2,
			// because the quiesce condition and the rest of the query are appended after this
			// text.
			SQL_STRINGS.put(SQL_SELECTFORUPDATE_QUIESCE1,
					"SELECT " + ScheduleDB.enumerateColumns() +
					" FROM IS_USER_TASKS "+
					 " WHERE RUN_AT=("+
		  		     "    SELECT MIN(RUN_AT) "+
		  		     "     FROM IS_USER_TASKS "+
		  		     "     WHERE "
			);

			// Select a particular task with an update lock based on the appropriate
			// criteria.
			SQL_STRINGS.put(SQL_SELECTFORUPDATE_QUIESCE2,
					SQL_SELECTFORUPDATE_COMMON_SUBQUERY+" ) AND "
					+ SQL_SELECTFORUPDATE_COMMON_SUBQUERY+ " FOR UPDATE"
			);

			// FOR UPDATE follows the whole query, so it locks the rows picked by the outer filter,
			// not the MIN(RUN_AT) subselect. The parameter order is the same as
			// SQL_SELECTFORUPDATE_COMMON_QUERY, eight in all.
			SQL_STRINGS.put(SQL_SELECTFORUPDATE,

					"SELECT " + ScheduleDB.enumerateColumns() +
					" FROM IS_USER_TASKS "
					+ SQL_SELECTFORUPDATE_COMMON_QUERY+ " FOR UPDATE");

			// FOR UPDATE holds the row until the caller's transaction ends.
			SQL_STRINGS.put(SQL_SELECTUUIDFORUPDATE,
					"SELECT " + ScheduleDB.enumerateColumns() +
					" FROM IS_USER_TASKS WHERE UUID=? FOR UPDATE");

			// This gives the child rows' target, state and RUN_AT for one parent UUID, in no
			// particular order.
			SQL_STRINGS.put(SQL_SELECTCHILDSTATE, "SELECT TARGET, STATE, RUN_AT FROM IS_USER_TASKS WHERE UUIDREF=?");
			/*
			 *  Query from to get all the the tasks that are in running state and
			 *  the runningOn is the loadMgrId and change their state to TASK_ENABLED
			 *  since as the server is goingdown these tasks need to be picked up
			 *  when the schedule agent comes back up.
			 */
			SQL_STRINGS.put(SQL_RUNNINGTASKS_ONSHUTDOWN_FORUPDATE,
				" SELECT " + ScheduleDB.enumerateColumns()+ " FROM IS_USER_TASKS " +
				" WHERE STATE = " + 1 +
				" AND UPPER(RUNNINGON) = ? " +
				" AND ((TARGET = '"+ "$any" +"' "+
				"AND RUNFROMEND = 1 ) OR UPPER(TARGET) = ? )"+
				" FOR UPDATE"
			);

			// This sets INCLUDECLUSTERNODES to null, which the common subquery treats as eligible
			// on every node.
			SQL_STRINGS.put(SQL_UPDATE_NON_PINNABLE,
					"  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = NULL WHERE UUID=?");

			/*
			 *  To set pinned server IDs for the refresh cache task.
             */
			 SQL_STRINGS.put(SQL_UPDATE_PINNABLE_NODES,
					  "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = ? WHERE UUID=?");
		}
		else if (dbType == 0)
		{
			/*
			 *  Insert a new entry into the database.
			 */
			SQL_STRINGS.put(SQL_INSERT,

					"INSERT INTO IS_USER_TASKS (" + ScheduleDB.enumerateColumns() +
					") VALUES (" + ScheduleDB.enumerateValues() + ")"
			);

			/*
			 *  Update a schedule entry.
			 */
			SQL_STRINGS.put(SQL_UPDATE,

					"UPDATE IS_USER_TASKS SET" +
					"                    DESCRIPTION=? ," +
					"                    SERVICE=? ," +
					"                    TARGET=? ," +
					"                    RUNASUSER=? ," +
					"                    RUNFROMEND=? ," +
					"                    TASKTYPE=? ," +
					"                    STARTTIME=? ," +
					"                    ENDTIME=? ," +
					"                    TIMEINTERVAL=? ," +
					"                    MONTHMASK=? ," +
					"                    DAYOFWEEKMASK=? ," +
					"                    DAYOFMONTHMASK=? ," +
					"                    HOURMASK=? ," +
					"                    MINUTEMASK=? ," +
					"                    STATE=? ," +
					"                    RUNNINGON=? ," +
					"                    UUIDREF=? ," +
					"                    NEXTRUN=? ," +
					"                    LATENESS=? ," +
					"                    LATENESSACTION=? ," +
					"                    INPUTS=? ," +
					"                    INCLUDECLUSTERNODES=? ,"+
					"                    INTERNALTASK=? ,"+
					"                    START_AT=? ,"+
					"                    END_AT=? ,"+
					"                    RUN_AT=?               WHERE UUID=? "
			);

			/*
			 * Delete a task
			 */
			SQL_STRINGS.put(SQL_DELETE_TASK,
					"DELETE FROM IS_USER_TASKS WHERE UUID=?"
            );
			// This is the same count as in the other branches, with no lock.
			SQL_STRINGS.put(SQL_SELECT_NOOFCHILDTASKS,
					"SELECT COUNT(*) FROM IS_USER_TASKS WHERE UUIDREF=?"
			);

			/*
			 *  Delete all subtasks for the given UUID.
			 */
			SQL_STRINGS.put(SQL_DELSUB,
					"DELETE FROM IS_USER_TASKS WHERE UUIDREF=?"
			);

			/*
			 *  Update status of the task and its subtasks.
			 */
			SQL_STRINGS.put(SQL_UPDATESTATUS,
					"UPDATE IS_USER_TASKS SET STATE=? WHERE (UUID=? OR UUIDREF=?) AND STATE <> 3"
			);

			/*
			 *  Dump all schedule entries.
			 */
			SQL_STRINGS.put(SQL_DUMP,
					"SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS"
			);

			/*
			 *  Delete all entries that are marked as deleted.
			 */
			SQL_STRINGS.put(SQL_DELETE,
					"DELETE FROM IS_USER_TASKS WHERE STATE = 3"
			);

			/*
			 * Get the list of task IDs which are internal
			 * or non-internal, depending on the value of the query parameter.
			 * The query parameter is a string ("Y" or "N")
			 */
			SQL_STRINGS.put(SQL_TASKIDS,

					"SELECT UUID FROM IS_USER_TASKS WHERE (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y'))" +
					" OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"

			);

			/*
			 * Get the list of running task IDs which are internal
			 * or non-internal, depending on the value of the query parameter.
			 * The query parameter is a string ("Y" or "N")
			 */
			SQL_STRINGS.put(SQL_RUNNING_TASKIDS,
					"SELECT UUID FROM IS_USER_TASKS WHERE STATE = 1 AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y'))" +
					" OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"
			);

			/*
			 * Select all tasks with "runState" in IS_USER_TASKS.
			 * All tasks except for the ones that are being deleted!!!
			 */
			SQL_STRINGS.put(SQL_ALLTASKS,
					"SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS" +
					" WHERE STATE <> " + 3 + " AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y'))" +
					" OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"
			);

			/*
			 * Select all tasks with "run state" in IS_USER_TASKS for this
			 * instance of Integration Server ($any tasks added).
			 * All tasks except for the ones that are being deleted!!!
			 */
			SQL_STRINGS.put(SQL_ALLTASKSTHISIS,
					"SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS" +
					" WHERE STATE <> " + 3 + " AND " +
					"(TARGET = '" + "$any" + "' OR TARGET = '" + "$all" + "' OR TARGET = '" + 
					ScheduleManager.safeGetNodeName() + "')" +
					" AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y'))" +
					" OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"

			);

			/*
			 * Get a particular task (by UUID).
			 */
			SQL_STRINGS.put(SQL_SELECTTASK,
					"SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WHERE UUID=? AND STATE <> " +
					3
			);



  		    /* Select the minimum of  the RUN_TIME from IS_USER_TASKS. This value is used to determine
  		     * how long the each scheduled task thread should stay in waiting.  Only tasks that should be executed on this
  		     * server or tasks associated with the $any tag are searched.  Disabled tasks are not searched
  		     * and neither are the tasks that have run_flag set to on and running_on has a loadmgr id set.
  		     */
		 	  SQL_STRINGS.put(SQL_SELECTMINNEXTRUN,
				   "SELECT MIN(RUN_AT) "+
		  		     " FROM IS_USER_TASKS "+
		  		     " WHERE "+SQL_SELECTFORUPDATE_COMMON_SUBQUERY );



		     // Only the dbType 0 branch stores the two quiesce minimum-run fragments and
		     // SQL_SELECTMINNEXTRUN. Their getters depend on that type being initialized.
		     SQL_STRINGS.put(SQL_SELECTMINNEXTRUN_QUIESCE1,
				   "SELECT MIN(RUN_AT) "+
		  		     "    FROM IS_USER_TASKS "+
		  		     " WHERE ");

		     // This is the whole common subquery with nothing around it, so its four parameters
		     // come after any parameters the inserted quiesce condition needs.
		     SQL_STRINGS.put(SQL_SELECTMINNEXTRUN_QUIESCE2,
		    		 SQL_SELECTFORUPDATE_COMMON_SUBQUERY
		    		 );

			/*
			 * Select the eligible tasks whose RUN_AT equals the given value.
			 */
			SQL_STRINGS.put(SQL_SELECTFORUPDATE,

			"SELECT "+ ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS "
				+ " WHERE RUN_AT= ?"
				+ " AND " + SQL_SELECTFORUPDATE_COMMON_SUBQUERY
				);

			// For dbType 0 the lock is FOR UPDATE on a single UUID. SQL_SELECTFORUPDATE in this
			// branch takes RUN_AT first, then the four subquery parameters, five in all.
			SQL_STRINGS.put(SQL_SELECTUUIDFORUPDATE,
					"SELECT " + ScheduleDB.enumerateColumns() +
					" FROM IS_USER_TASKS WHERE UUID=? FOR UPDATE");

			// This is the same child-state query as in the other branches.
			SQL_STRINGS.put(SQL_SELECTCHILDSTATE, "SELECT TARGET, STATE, RUN_AT FROM IS_USER_TASKS WHERE UUIDREF=?");
			/*
			 *  Query  to get all the the tasks that are in running state and
			 *  the runningOn is the loadMgrId and change their state to TASK_ENABLED
			 *  since as the server is goingdown these tasks need to be picked up
			 *  when the schedule agent comes back up.
			 */
			SQL_STRINGS.put(SQL_RUNNINGTASKS_ONSHUTDOWN_FORUPDATE,
					" SELECT " + ScheduleDB.enumerateColumns()+ " FROM IS_USER_TASKS " +
					" WHERE STATE = " + 1 +
					" AND UPPER(RUNNINGON) = ? " +
					" AND ((TARGET = '"+ "$any" +"' "+
					"AND RUNFROMEND = 1 ) OR UPPER(TARGET) = ? )"+
					" FOR UPDATE"
				);

				// This clears pinning for a single task row identified by UUID.
				SQL_STRINGS.put(SQL_UPDATE_NON_PINNABLE,
						"  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = NULL WHERE UUID=?");

				/*
				 *  To set pinned server IDs for the refresh cache task.
	             */
				 SQL_STRINGS.put(SQL_UPDATE_PINNABLE_NODES,
						  "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = ? WHERE UUID=?");
		  }
    else if(dbType == 4)
    {
      /*
       * Insert a new entry into the database.
       */
      SQL_STRINGS.put(SQL_INSERT,

          "INSERT INTO IS_USER_TASKS (" + ScheduleDB.enumerateColumns() +
          ") VALUES (" + ScheduleDB.enumerateValues() + ")"
      );

      /*
       * Update a schedule entry.
       */
      SQL_STRINGS.put(SQL_UPDATE,

        "UPDATE IS_USER_TASKS SET" +
        "                    DESCRIPTION=? ," + 
        "                    SERVICE=? ," +
        "                    TARGET=? ," +
        "                    RUNASUSER=? ," +
        "                    RUNFROMEND=? ," +
        "                    TASKTYPE=? ," +
        "                    STARTTIME=? ," +
        "                    ENDTIME=? ," +
        "                    TIMEINTERVAL=? ," +
        "                    MONTHMASK=? ," +
        "                    DAYOFWEEKMASK=? ," +
        "                    DAYOFMONTHMASK=? ," +
        "                    HOURMASK=? ," +
        "                    MINUTEMASK=? ," +
        "                    STATE=? ," +
        "                    RUNNINGON=? ," +
        "                    UUIDREF=? ," +
        "                    NEXTRUN=? ," +
        "                    LATENESS=? ," +
        "                    LATENESSACTION=? ," +
        "                    INPUTS=? ," +
        "                    INCLUDECLUSTERNODES=? ," +
        "                    INTERNALTASK=? ," +
        "                    START_AT=? ," +
        "                    END_AT=? ," +
        "                    RUN_AT=? ," +
        "                    LASTERROR=?               WHERE UUID=? "
          );

      /*
       * Delete a task
       */
      SQL_STRINGS.put(SQL_DELETE_TASK,"DELETE FROM IS_USER_TASKS WHERE UUID=?");


      // The count includes child rows in every state, including those marked deleted (STATE 3).
      SQL_STRINGS.put(SQL_SELECT_NOOFCHILDTASKS,
          "SELECT COUNT(*) FROM IS_USER_TASKS WHERE UUIDREF=?");

      /*
       *  Delete all subtasks for the given UUID.
       */
      SQL_STRINGS.put(SQL_DELSUB,"DELETE FROM IS_USER_TASKS WHERE UUIDREF=?");

      /*
       *  Update status of the task and its subtasks.
       */
      SQL_STRINGS.put(SQL_UPDATESTATUS,
          "UPDATE IS_USER_TASKS SET STATE=? WHERE (UUID=? OR UUIDREF=?) AND STATE <> 3"
      );

      /*
       *  Dump all schedule entries.
       */
      SQL_STRINGS.put(SQL_DUMP,
          "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS"
      );

      /*
       *  Delete all entries that are marked as deleted.
       */
      SQL_STRINGS.put(SQL_DELETE,"DELETE FROM IS_USER_TASKS WHERE STATE = 3"
      );

      /*
       * Get the list of task IDs which are internal
       * or non-internal, depending on the value of the query parameter.
       * The query parameter is a string ("Y" or "N")
       */
      SQL_STRINGS.put(SQL_TASKIDS,

          "SELECT UUID FROM IS_USER_TASKS WHERE (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y'))" +
          " OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"
      );

      /*
       * Get the list of running task IDs which are internal
       * or non-internal, depending on the value of the query parameter.
       * The query parameter is a string ("Y" or "N")
       */
      SQL_STRINGS.put(SQL_RUNNING_TASKIDS,
          "SELECT UUID FROM IS_USER_TASKS WHERE STATE = 1 AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y'))" +
          " OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"
      );

      /*
       * Select all tasks with "runState" in IS_USER_TASKS.
       * All tasks except for the ones that are being deleted!!!
       */
      SQL_STRINGS.put(SQL_ALLTASKS,
          "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS" +
          " WHERE STATE <> " + 3 + " AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y'))" +
          " OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"
      );

      /*
       * Select all tasks with "run state" in IS_USER_TASKS for this
       * instance of Integration Server ($any tasks added).
       * All tasks except for the ones that are being deleted!!!
       */
      SQL_STRINGS.put(SQL_ALLTASKSTHISIS,
          "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS" +
          " WHERE STATE <> " + 3 + " AND " +
          "(TARGET = '" + "$any" + "' OR TARGET = '" + "$all" + "' OR TARGET = '" + 
          ScheduleManager.safeGetNodeName() + "')" +
          " AND (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y'))" +
          " OR ('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))"
      );

      /*
       * Get a particular task (by UUID).
       */
      SQL_STRINGS.put(SQL_SELECTTASK,
          "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS"
          + " WHERE UUID=? AND STATE <> " + 3
      );



      /* First part of the quiesce-mode query that selects the next task;
       * the quiesce condition is inserted after it.
       */
      SQL_STRINGS.put(SQL_SELECTFORUPDATE_QUIESCE1,
          "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS" +
          " WHERE RUN_AT=(" + "        SELECT MIN(RUN_AT) " +
          "     FROM IS_USER_TASKS " + "     WHERE ");

      // For dbType 4, QUIESCE1 and QUIESCE2 are joined with the quiesce condition between them, in
      // the same way as the other types.
      SQL_STRINGS.put(SQL_SELECTFORUPDATE_QUIESCE2,
          SQL_SELECTFORUPDATE_COMMON_SUBQUERY + " ) AND " + SQL_SELECTFORUPDATE_COMMON_SUBQUERY
      );

      // For dbType 4 this takes the same eight parameters as SQL_SELECTFORUPDATE_COMMON_QUERY,
      // with no lock clause of its own.
      SQL_STRINGS.put(SQL_SELECTFORUPDATE,

          "SELECT "+ ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS "
          + SQL_SELECTFORUPDATE_COMMON_QUERY
      );

      // This selects one row by UUID and appends no FOR UPDATE.
      SQL_STRINGS.put(SQL_SELECTUUIDFORUPDATE,
          "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WHERE UUID=?");

      // This is the same child-state query as in the other branches.
      SQL_STRINGS.put(SQL_SELECTCHILDSTATE, "SELECT TARGET, STATE, RUN_AT FROM IS_USER_TASKS WHERE UUIDREF=?");

      /*
       *  Query to get all the the tasks that are in running state and
       *  the runningOn is the loadMgrId and change their state to TASK_ENABLED
       *  since as the server is goingdown these tasks need to be picked up
       *  when the schedule agent comes back up.
       */
      SQL_STRINGS.put(SQL_RUNNINGTASKS_ONSHUTDOWN_FORUPDATE,
          " SELECT " + ScheduleDB.enumerateColumns()+ " FROM IS_USER_TASKS " +
          " WHERE STATE = " + 1 +
          " AND UPPER(RUNNINGON) = ? " +
          " AND ((TARGET = '"+ "$any" +"' "+
          "AND RUNFROMEND = 1 ) OR UPPER(TARGET) = ? )"+
          " FOR UPDATE"
          );
      
      // This is the same as the other branches. A null INCLUDECLUSTERNODES passes the cluster-node
      // filter in the common subquery.
      SQL_STRINGS.put(SQL_UPDATE_NON_PINNABLE,
          "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = NULL WHERE UUID=?");

      /*
       *  To set pinned server IDs for the refresh cache task.
       */
      SQL_STRINGS.put(SQL_UPDATE_PINNABLE_NODES,
          "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = ? WHERE UUID=?");
    }

	}

	/**
	 * Return the String for an insert schedule entry command.
	 */
	public static final String insertString()
	{
		// Every getter returns null until initializeSQLStrings has run with a supported type.
		return SQL_STRINGS.get(SQL_INSERT);
	}

	/**
	 * Return the String for an update schedule entry command.
	 */
	public static final String updateString()
	{
		// The dbType 4 statement sets one more column, LASTERROR, before the WHERE clause. There
		// UUID is the 28th parameter; in the other types it is the 27th.
		return SQL_STRINGS.get(SQL_UPDATE);
	}

	/**
	 * Return the String for an delete task command.
	 */
	public static final String deleteTaskString()
	{
		return SQL_STRINGS.get(SQL_DELETE_TASK);
	}

	/**
	 * Return the String for a count child tasks command.
	 */
	public static final String CountNoOfChildTasksString()
	{
		// This takes one parameter, the parent UUID matched against UUIDREF.
		return SQL_STRINGS.get(SQL_SELECT_NOOFCHILDTASKS);
	}

	/**
	 * Return the String for an delete subtasks command.
	 */
	public static final String deletesubtasksString()
	{
		return SQL_STRINGS.get(SQL_DELSUB);
	}

	/**
	 * Return the String for an update status entry command.
	 */
	public static final String updatestatusString()
	{
		// This takes three parameters: the new state, then the same UUID twice, for the task
		// itself and its children. Rows already in STATE 3 keep that state.
		return SQL_STRINGS.get(SQL_UPDATESTATUS);
	}

	/**
	 * Return the String for an dump all entries command.
	 */
	public static final String dumpString()
	{
		return SQL_STRINGS.get(SQL_DUMP);
	}

	/**
	 * Return the String for an delete deleted entries command.
	 */
	public static final String deleteDeletedString()
	{
		return SQL_STRINGS.get(SQL_DELETE);
	}

	/**
	 * Return the String for entry Ids command.
	 * If running==true, return the list of
	 * currently running tasks.
	 */
	public static final String taskidsString(boolean running)
	{
		// The running variant also requires STATE = 1. Both variants take the same "Y" or "N"
		// value bound twice, once for each branch of the OR. Any other value matches no rows.
		String taskSqlType = running ? SQL_RUNNING_TASKIDS : SQL_TASKIDS;
		return SQL_STRINGS.get(taskSqlType);
	}

	/**
	 * Return the String for entries command. Note:
	 * the schedule entries in the resulting list will
	 * NOT be sorted in any order.
	 */
	public static final String alltasksString()
	{
		// This takes "Y" or "N" bound twice, like taskidsString. Rows in STATE 3 are excluded.
		return SQL_STRINGS.get(SQL_ALLTASKS);
	}

	/**
	 * Return the String for entries command for this Integration Server.
	 * Note: the schedule entries in the resulting list will NOT be
	 * sorted in any order.
	 */
	public static final String alltasksThisISString()
	{
		// The node name is written into the SQL as a literal when initializeSQLStrings runs. Only
		// the two "Y"/"N" placeholders are bound at execution.
		return SQL_STRINGS.get(SQL_ALLTASKSTHISIS);
	}

	/**
	 * Return the String for select a particular task command.
	 */
	public static final String selecttaskString()
	{
		// This returns nothing for a UUID whose row is in STATE 3, even though the row still
		// exists.
		return SQL_STRINGS.get(SQL_SELECTTASK);
	}
	/**
	 * Only the dbType 0 branch stores this statement. For other types this returns null.
	 */
	public static final String selectminnextrunString()
	{
		return SQL_STRINGS.get(SQL_SELECTMINNEXTRUN);
	}

	/**
	 * The parameter count depends on the type. dbType 0 takes RUN_AT followed by four parameters;
	 * the other types take eight.
	 */
	public static final String selectforupdateString()
	{
		return SQL_STRINGS.get(SQL_SELECTFORUPDATE);
	}

	/**
	 * The locking form depends on the type: UPDLOCK for 2, FOR UPDATE for 0, 1 and 3, and no lock
	 * clause for 4.
	 */
	public static final String selectuuidforupdateString()
	{
		return SQL_STRINGS.get(SQL_SELECTUUIDFORUPDATE);
	}

 	/**
 	 * This takes two parameters, the RUNNINGON value and the target. Both are compared against
 	 * UPPER(...), so they must be passed in upper case to match.
 	 */
 	public static final String updateRunningTasksOnShutdownString()
 	{
 		return SQL_STRINGS.get(SQL_RUNNINGTASKS_ONSHUTDOWN_FORUPDATE);
 	}


 	/**
 	 * Return the String for selecting the target, state and run time of the child tasks.
 	 */
 	public static final String selectChildState()
 	{
 		return SQL_STRINGS.get(SQL_SELECTCHILDSTATE);
 	}

 	/**
 	 * Return the String that resets INCLUDECLUSTERNODES of a task to null.
 	 */
 	public static final String unPinString(){
 		// This takes one parameter, the task UUID.
 		return SQL_STRINGS.get(SQL_UPDATE_NON_PINNABLE);
 	}

 	/**
 	 * Retrieve the pinnable query, a variant of non-pinnable query.
 	 */
 	public static final String updatePinnableNodesString(){
 		// This takes the INCLUDECLUSTERNODES value first, then the UUID.
 		return SQL_STRINGS.get(SQL_UPDATE_PINNABLE_NODES);
 	}

 	/**
	 * Return the String for select minimum task command.
	 */
	public static final String selectminnextrunQuiesceString()
	{
		// The query is rebuilt on every call, so the handler's current quiesce condition is read
		// each time. The fragments exist only for dbType 0. The condition is placed right after
		// "WHERE " and directly before the common subquery, so it must end with its own joining
		// operator.
		StringBuffer query = new StringBuffer(SQL_STRINGS.get(SQL_SELECTMINNEXTRUN_QUIESCE1));
		query.append(ScheduleManager.getSchedulerQuiesceHandler().getUpdateTaskQueryQuiesceMode());
		query.append(SQL_STRINGS.get(SQL_SELECTMINNEXTRUN_QUIESCE2));
		return query.toString();
	}
 	/**
	 * Return the String for selecting the next task for update in quiesce mode.
	 */
	public static final String selectforupdateQuiesceString()
	{
		// The quiesce condition filters only the MIN(RUN_AT) subselect. The outer filter after ")
		// AND" is the common subquery alone. Parameters for the condition, if it has any, come
		// before the eight common ones.
		StringBuffer query = new StringBuffer(SQL_STRINGS.get(SQL_SELECTFORUPDATE_QUIESCE1));
		// The condition text is inserted as returned, with no separator added on either side.
		query.append(ScheduleManager.getSchedulerQuiesceHandler().getUpdateTaskQueryQuiesceMode());
		query.append(SQL_STRINGS.get(SQL_SELECTFORUPDATE_QUIESCE2));
		return query.toString();
	}

}
