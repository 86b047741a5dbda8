package com.wm.app.b2b.server.scheduler;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.util.Config;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Util contains database utility methods.
 */
public class Util {

	/**
	 * Get a Calendar set to UTC time.
	 */
	public static Calendar
	getUTCCalendar() {
		// A new instance on every call, because Calendar is mutable and not thread-safe.
		Calendar cal = Calendar.getInstance();
		TimeZone tz = TimeZone.getTimeZone("UTC");
		cal.setTimeZone(tz);
		return cal;
	}
	
	/**
	 * Get the specified timestamp field from the result set
	 * expressed in Coordinated Universal Time (UTC).
	 */
	public static Timestamp
	getUTCTimestamp(final ResultSet rs, final int column)
		throws SQLException {
		Calendar utcCal = getUTCCalendar();
		// The calendar makes the driver read the stored value as UTC instead of the JVM's default
		// zone.
		return rs.getTimestamp(column, utcCal);
	}
	
	/**
	 * Get the specified timestamp field from the result set
	 * expressed in Coordinated Universal Time (UTC).
	 */
	public static Timestamp
	getUTCTimestamp(final ResultSet rs, final String columnName)
		throws SQLException {
		Calendar utcCal = getUTCCalendar();
		return rs.getTimestamp(columnName, utcCal);
	}
	
	/**
	 * Set the specified timestamp field to the specified value
	 * expressed in Coordinated Universal Time (UTC).
	 */
	public static void
	setUTCTimestamp(final PreparedStatement ps, final int column, final Timestamp ts)
		throws SQLException {
		Calendar utcCal = getUTCCalendar();
		// The value is written as UTC, matching what getUTCTimestamp reads back.
		ps.setTimestamp(column, ts, utcCal);
	}
	
	/**
	 * Set the specified timestamp field to the time value
	 * expressed in Coordinated Universal Time (UTC).
	 */
	public static void
	setUTCTimestamp(final PreparedStatement ps, final int column, final long time)
		throws SQLException {
		Timestamp ts = new Timestamp(time);
		Calendar utcCal = getUTCCalendar();
		ps.setTimestamp(column, ts, utcCal);
	}
	
	/**
	 * Fetch all data from the database.
	 */
	public static IDataMap
	fetchDatabase() {
		IDataMap data = new IDataMap();
		QueryTransaction t = null;
		try {
    		t = new QueryTransaction(ScheduleDB.dumpString());
    		ResultSet rs = t.execute();
			// Rows are keyed "0", "1", ... in result-set order.
			int rowNum = 0;
			while (rs.next()) {
				IDataMap rowData = fetchRow(rs);
				data.put(String.valueOf(rowNum), rowData);
				rowNum++;
			}
			t.close();
		} catch (Exception e) {
			Util.handleException(e);
			Transaction.remove(t);
			// Returns null instead of throwing; the error is only logged.
			return null;
		}
		return data;
	}
	
	/**
	 * Fetch a row from the database.
	 */
	public static IDataMap
	fetchRow(ResultSet rs)
		throws SQLException {
		IDataMap rowData = new IDataMap();
		// Assumes the dump query selects the columns in exactly DBType.COLUMNS order, using
		// 1-based JDBC indexes.
		for (int columnIndex = 1; columnIndex <= DBType.COLUMNS.length; columnIndex++) {
			String columnName = DBType.COLUMNS[columnIndex - 1];
			Object value = fetchValue(rs, columnIndex);
			rowData.put(columnName, value);
		}
		return rowData;
	}
	
	public static Object
	fetchValue(ResultSet rs, int columnIndex)
		throws SQLException {
		Object o = rs.getObject(columnIndex);
		if (o == null) {
			return null;
		}
		IDataMap dm = new IDataMap();
		dm.put("o.string", o.toString());
		dm.put("o.class", o.getClass().toString());
		// For timestamps, the default-zone read and the UTC read are stored side by side so their
		// offset can be compared.
		if (o instanceof Timestamp) {
			Timestamp ts = (Timestamp) o;
			dm.put("ts.time", ts.getTime());
			dm.put("ts.gmt", ts.toGMTString());
			Timestamp tx = getUTCTimestamp(rs, columnIndex);
			dm.put("tx.time", tx.getTime());
			dm.put("tx.gmt", tx.toGMTString());
		}
		return dm.getIData();
	}
	
	public static void
	handleException(Exception ex) {
		ScheduleManager.debug("Util.fetchDatabase: exception: " + ex.getMessage());
		Server.logError(ex);
	}
	
	/**
	 * Get the stack trace from a Throwable.
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}
	
	/**
	 * Shortcut to get a boolean property.
	 * 
	 * @return the property value from Config
	 */
	public static Boolean
	getBooleanProperty(String propertyName, boolean defaultValue) {
		// Note the argument order: the default value comes first in Config.getBooleanProperty.
		return Config.getBooleanProperty(defaultValue, propertyName);
	}

	/**
	 * Shortcut to update a configuration property in the server.
	 */
	public static void
	updateConfig(String propertyName, Object value) {
		// The property is set in memory even if saving fails; an IOException is only logged, so
		// the flag may not persist across restarts.
		Config.setProperty(propertyName, value);
		try {
			Server.saveConfiguration();
		} catch (IOException ioe) {
			Server.logError(ioe);
		}
	}
}
