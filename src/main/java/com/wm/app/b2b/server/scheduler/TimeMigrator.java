package com.wm.app.b2b.server.scheduler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helper class that updates recurring tasks to use the standard Java epoch time.
 */
public class TimeMigrator {

	/**
	 * Set to "true" after a migration, so later startups skip it unless testing.
	 */
	public static final String DB_TIMES_UPDATED_PROPNAME = "watt.server.scheduler.dbTimesUpdated";
	
	private final DBType db;
	
	public
	TimeMigrator(int type) {
		db = DBFactory.create(type);
	}

	public
	TimeMigrator(DBType db) {
		this.db = db;
	}

	/**
	 * Migrate all tasks to use the standard Java time representation of a Long.
	 * @param  isTesting  Disable the "do this operation only once per db" optimization.
	 */
	public void
	migrateTimes(boolean isTesting) {
		boolean alreadyUpdated = Util.getBooleanProperty(DB_TIMES_UPDATED_PROPNAME, false);
		ScheduleManager.debug("alreadyUpdated: " + alreadyUpdated);
		if (!isTesting  &&  alreadyUpdated) {
			// if these times have already been converted, skip the conversion.
			ScheduleManager.debug("not migrating times");
		} else {
			// only migrate the times if they haven't already been migrated.
			ScheduleManager.debug("db: " + db);
			ScheduleManager.debug("isTesting: " + isTesting);
			
			// Each array holds six values: indices 0-2 are the legacy timestamps as epoch
			// milliseconds (null when the column was null), and 3-5 are the stored long fields.
			Map<String,Long[]> times = getLegacyTimes(db);
	
			// Testing shifts the three legacy times by 111, 222 and 333 ms, so a rerun writes
			// values that differ from those already stored.
			if (isTesting) {
				// Make the times different.
				for (Map.Entry<String,Long[]> entry : times.entrySet()) {
					ScheduleManager.debug("entry: " + entry);
					Long[] values = entry.getValue();
					ScheduleManager.debug("values: " + values);
					values[0] = modifyTime(values, 0, 111);
					values[1] = modifyTime(values, 1, 222);
					values[2] = modifyTime(values, 2, 333);
				}
			}
	
			// In testing, rows that already have long times are overwritten too; otherwise they
			// are left untouched.
			setUpdatedTimes(db, times, isTesting);
			// Set only after every update succeeded; any failure throws first, so the next startup
			// retries.
			Util.updateConfig(DB_TIMES_UPDATED_PROPNAME, "true");
		}
	}
	
	/**
	 * A missing time is represented as -1.
	 */
	protected long
	toTime(Long[] times, int index) {
		// Example: a null end time becomes -1 in the long column, while its timestamp column is
		// written as SQL NULL.
		return (times[index] == null) ? -1 : times[index];
	}
	
	/**
	 * Put different values in this time to test the update.
	 */
	protected Long
	modifyTime(Long[] times, int index, int offset) {
		// Null and -1 are passed through so that missing times stay missing after the test shift.
		return ((times[index] == null)  ||  (times[index] == -1))
			? times[index]
			: Long.valueOf(times[index] + offset);
	}
	
	/**
	 * Get all times in the old, three timestamp representation.
	 * @return  A map of task IDs to arrays of time values.
	 */
	protected Map<String,Long[]>
	getLegacyTimes(DBType db) {
		Map<String,Long[]> legacyTimes = new TreeMap<String,Long[]>();
		QueryTransaction t = null;
		try {
			String sql = db.getLegacyTimes();
			t = new QueryTransaction(sql);
			ResultSet results = t.execute();
			while (results.next()) {
				// Column order must match the SELECT returned by db.getLegacyTimes(): uuid, three
				// timestamps, three longs.
				int index = 1;
				String uuid = results.getString(index++);
				ScheduleManager.debug("uuid: " + uuid);
				// The timestamps are read with a UTC calendar so that epoch values do not depend
				// on the server's time zone.
				Timestamp startTime = Util.getUTCTimestamp(results, index++);
				ScheduleManager.debug("startTime: " + startTime);
				Timestamp endTime = Util.getUTCTimestamp(results, index++);
				ScheduleManager.debug("endTime: " + endTime);
				Timestamp nextRun = Util.getUTCTimestamp(results, index++);
				ScheduleManager.debug("nextRun: " + nextRun);
				// getLong returns 0 for SQL NULL, so a null long column arrives as 0, which
				// timeExists treats as absent.
				Long startAt = results.getLong(index++);
				ScheduleManager.debug("startAt: " + startAt);
				Long endAt = results.getLong(index++);
				ScheduleManager.debug("endAt: " + endAt);
				Long runAt = results.getLong(index++);
				ScheduleManager.debug("runAt: " + runAt);
				// TreeMap keeps the tasks in uuid order; a repeated uuid keeps only the last row.
				legacyTimes.put(
					uuid,
					new Long[] {
						(startTime == null) ? null : startTime.getTime(),
						(endTime == null) ? null : endTime.getTime(),
						(nextRun == null) ? null : nextRun.getTime(),
						startAt,
						endAt,
						runAt});
				ScheduleManager.debug("legacyTimes: " + legacyTimes);
			}
			t.close();
		} catch (Exception ex) {
			ScheduleManager.debug(ex);
			// Releases the connection after a failure; the exception is rethrown unchecked, which
			// aborts the whole migration.
			Transaction.remove(t);
			throw new RuntimeException(ex);
		}
		return legacyTimes;
	}
	
	/**
	 * If the value is 0, it never existed.
	 */
	protected boolean
	timeExists(Long time) {
		// Zero stands for a missing value because getLong maps SQL NULL to 0.
		return (time != null)  &&  (time != 0l);
	}
	
	protected boolean
	hasExisting(Long[] times) {
		// A task counts as migrated if any of its three long fields is already set.
		return timeExists(times[3]) || timeExists(times[4]) || timeExists(times[5]);
	}
	
	/**
	 * Set a null or non-null timestamp in a prepared statement.
	 */
	protected void
	setTimestampField(PreparedStatement statement, int column, Long time)
		throws SQLException {
		if (time == null) {
			// The increment of the local column has no effect outside this method.
			statement.setNull(column++, Types.TIMESTAMP);
		} else {
			Timestamp ts = new Timestamp(time);
			Util.setUTCTimestamp(statement, column, ts);
		}
	}

	/**
	 * Update the three separate fields and the new single field.
	 */
	protected void
	updateTimes(DBType db, String uuid, Long[] times) {
		String sql = db.getUpdateTimes();
		UpdateTransaction t = null;
		try {
			t = new UpdateTransaction(sql);
			ScheduleManager.debug("t: " + t);
			PreparedStatement statement = t.getStatement();
			int index = 1;
			// Parameters 1-3 take the timestamps from times[0..2]; index - 1 maps each parameter
			// to its array slot.
			setTimestampField(statement, index, times[index - 1]);
			index++;
			setTimestampField(statement, index, times[index - 1]);
			index++;
			setTimestampField(statement, index, times[index - 1]);
			index++;
			long startAt = toTime(times, 0);
			ScheduleManager.debug("startAt: " + startAt);
			long endAt = toTime(times, 1);
			ScheduleManager.debug("endAt: " + endAt);
			long runAt = toTime(times, 2);
			ScheduleManager.debug("runAt: " + runAt);
			// Parameters 4-6 copy the same three times as epoch longs, and parameter 7 is the
			// uuid, following the order of db.getUpdateTimes().
			statement.setLong(index++, startAt);
			statement.setLong(index++, endAt);
			statement.setLong(index++, runAt);
			statement.setString(index++, uuid);
			t.execute();
			t.close();
		} catch (Exception ex) {
			ScheduleManager.debug(ex);
			Transaction.remove(t);
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Update all times to have the updated value.
	 * @param overwriteExisting  If true, then overwrite all existing values.
	 */
	protected void
	setUpdatedTimes(DBType db, Map<String,Long[]> newTimes, boolean overwriteExisting) {
		for (Map.Entry<String,Long[]> entry: newTimes.entrySet()) {
			String uuid = entry.getKey();
			Long[] times = entry.getValue();
			boolean existing = hasExisting(times);
			if (existing  &&  ! overwriteExisting) {
				ScheduleManager.debug("not updating existing times in the database");
				continue;
			}
			updateTimes(db, uuid, times);
		}
	}
	

}
