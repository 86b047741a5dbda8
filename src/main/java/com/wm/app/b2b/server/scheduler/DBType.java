/*
 * Holds the column list and SQL text for the IS_USER_TASKS table that the database-specific
 * subclasses share. Callers build column and placeholder lists from COLUMNS and take the update
 * and select statements from an instance. A subclass may override a statement, as SQLServer does
 * to add an UPDLOCK hint.
 */
package com.wm.app.b2b.server.scheduler;

import com.zallador.lang.ArrayExt;
import com.zallador.util.CollectionExt;

import java.util.Collections;
import java.util.List;

/**
 * This class is the parent class for most database types,
 * it implements most of the methods used by the scheduler.
 */
public class DBType {

    /**
     * Column order here fixes the order of values bound to the placeholders from enumerateValues,
     * so adding, removing or moving a name shifts every later parameter index.
     */
    public static final String[] COLUMNS = new String[] {"UUID",
                                                         "DESCRIPTION",
                                                         "SERVICE",
                                                         "TARGET",
                                                         "RUNASUSER",
                                                         "RUNFROMEND",
                                                         "TASKTYPE",
                                                         "STARTTIME",
                                                         "ENDTIME",
                                                         "TIMEINTERVAL",
                                                         "MONTHMASK",
                                                         "DAYOFWEEKMASK",
                                                         "DAYOFMONTHMASK",
                                                         "HOURMASK",
                                                         "MINUTEMASK",
                                                         "STATE",
                                                         "RUNNINGON",
                                                         "UUIDREF",
                                                         "NEXTRUN",
                                                         "LATENESS",
                                                         "LATENESSACTION",
                                                         "LASTERROR",
                                                         "LASTSTACKTRACE",
                                                         "INPUTS",
                                                         "INCLUDECLUSTERNODES",
                                                         "INTERNALTASK",
                                                         "START_AT",
                                                         "END_AT",
                                                         "RUN_AT"};

    public static final String enumerateColumns() {
        // Produces the names in array order separated by comma and space, for example "UUID,
        // DESCRIPTION, SERVICE, ...".
        return ArrayExt.join(", ", COLUMNS);
    }

    public static final String enumerateValues() {
        // One "?" per column, so the list always has as many placeholders as COLUMNS has entries,
        // 29 here: "?, ?, ..., ?".
        List<String> qmarks = Collections.nCopies(COLUMNS.length, "?");
        return CollectionExt.join(", ", qmarks);
    }
    private final String name;

    public DBType(String name) {
        this.name = name;
    }

    /**
     * Binds seven parameters: the six time values in the order listed, then the task UUID as the
     * seventh, which selects the row to update.
     */
    public String getUpdateTimes() {
        return "UPDATE IS_USER_TASKS SET STARTTIME=?, ENDTIME=?, NEXTRUN=?, START_AT=?, END_AT=?, RUN_AT=? WHERE UUID=?";
    }

    /**
     * Reads the identifier and six time columns of every task row, since there is no WHERE clause.
     */
    public String getLegacyTimes() {
        return "SELECT UUID, STARTTIME, ENDTIME, NEXTRUN, START_AT, END_AT, RUN_AT FROM IS_USER_TASKS";
    }
}
