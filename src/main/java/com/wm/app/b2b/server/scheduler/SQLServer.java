package com.wm.app.b2b.server.scheduler;

/**
 * This class contains database specific features
 * for supporting Microsoft SQL Server.
 */
public class SQLServer extends DBCommonType {

    public SQLServer() {
        super("sqlServer");
    }

    /**
     * @see com.wm.app.b2b.server.scheduler.DBType#getUpdateTimes()
     */
    @Override
    public String getUpdateTimes() {
        // UPDLOCK holds an update lock on the matching row while the times are written. The
        // parameter order is the same as in the base statement.
        return "UPDATE IS_USER_TASKS WITH (UPDLOCK) SET STARTTIME=?, ENDTIME=?, NEXTRUN=?, START_AT=?, END_AT=?, RUN_AT=? WHERE UUID=?";
    }
}
