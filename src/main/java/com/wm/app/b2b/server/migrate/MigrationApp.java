package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * State of a running migration: where the installations are (through the user feedback
 * provider, the driver that asked for them), the migrators that migrators.cnf lists and the
 * events they report.
 */
public class MigrationApp {

	/**
	 * Gives the installations of the migration.
	 */
	public interface UserFeedbackProvider {
		InstallationData getInstallationData();
	}

	/**
	 * One migrator of migrators.cnf: its name, display name, migrator class and, optionally, the
	 * command-line client class that gathers its answers.
	 */
	public static class MigratorBean {
		private final String name;
		private final String displayName;
		private final String migratorClass;
		private final String cmdClientClass;

		public MigratorBean(String name, String displayName, String migratorClass, String cmdClientClass) {
			this.name = name;
			// A missing displayName falls back to name, so getDisplayName never returns null for a
			// named migrator.
			this.displayName = displayName != null ? displayName : name;
			this.migratorClass = migratorClass;
			this.cmdClientClass = cmdClientClass;
		}

		public String getName() {
			return name;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getMigratorClass() {
			return migratorClass;
		}

		public String getCmdClientClass() {
			return cmdClientClass;
		}

		public MigrationBase createMigrator() throws MigrationException {
			try {
				// The class needs an accessible no-argument constructor. Any failure, including a
				// class that is not a MigrationBase, surfaces as one MigrationException naming the
				// class.
				MigrationBase migrator = (MigrationBase) Class.forName(migratorClass).getDeclaredConstructor().newInstance();
				// Set before returning so the migrator reports events under its migrators.cnf
				// name.
				migrator.setMigratorBean(this);
				return migrator;
			} catch (Exception e) {
				throw new MigrationException(MigrationUtil.formatMessage("migrationCannotCreateMigrator", migratorClass), e);
			}
		}
	}

	private static UserFeedbackProvider userFeedbackProvider;
	/**
	 * Migrators may report from several threads; adds go through the list's own lock.
	 */
	private static final List<MigrationEvent> events = Collections.synchronizedList(new ArrayList<MigrationEvent>());
	private static boolean silent;
	private static boolean continueOnError;
	/**
	 * Starts from the watt.migrate.debug system property; setDebug overrides it afterwards.
	 */
	private static boolean debug = Boolean.getBoolean("watt.migrate.debug");

	public static UserFeedbackProvider getUserFeedbackProvider() {
		return userFeedbackProvider;
	}

	public static void setUserFeedbackProvider(UserFeedbackProvider provider) {
		userFeedbackProvider = provider;
	}

	public static void addMigrationEvent(MigrationEvent event) {
		events.add(event);
	}

	public static List<MigrationEvent> getMigrationEvents() {
		// Copied under the list's lock so no add can interleave; callers get a snapshot they can
		// iterate without locking.
		synchronized (events) {
			return new ArrayList<MigrationEvent>(events);
		}
	}

	public static boolean isSilent() {
		return silent;
	}

	public static void setSilent(boolean isSilent) {
		silent = isSilent;
	}

	public static boolean isContinueOnError() {
		return continueOnError;
	}

	public static void setContinueOnError(boolean value) {
		continueOnError = value;
	}

	public static boolean isDebug() {
		return debug;
	}

	public static void setDebug(boolean value) {
		debug = value;
	}

	/**
	 * The migrators that migrators.cnf lists, in order: its "migrators" list of records with
	 * name, displayName, migratorClass and cmdClientClass.
	 */
	public static List<MigratorBean> loadMigrators(InputStream config) throws MigrationException {
		if (config == null) {
			throw new MigrationException(MigrationUtil.formatMessage("migrationNoMigratorsConfig"));
		}
		IData data;
		try {
			IDataXMLCoder coder = new IDataXMLCoder();
			// This method closes config whether decoding succeeds or fails, so callers must not
			// reuse the stream.
			coder.setUseOIDs(false);
			data = coder.decode(config);
		} catch (IOException e) {
			throw new MigrationException(e);
		} finally {
			try {
				config.close();
			} catch (IOException e) {
				// nothing more to read
			}
		}
		List<MigratorBean> beans = new ArrayList<MigratorBean>();
		IDataCursor cur = data.getCursor();
		// No "migrators" key gives an empty list, not an error.
		IData[] list = IDataUtil.getIDataArray(cur, "migrators");
		cur.destroy();
		if (list != null) {
			for (IData item : list) {
				IDataCursor c = item.getCursor();
				String name = IDataUtil.getString(c, "name");
				String displayName = IDataUtil.getString(c, "displayName");
				String migratorClass = IDataUtil.getString(c, "migratorClass");
				String clientClass = IDataUtil.getString(c, "cmdClientClass");
				c.destroy();
				// Entries lacking name or migratorClass are dropped without notice; cmdClientClass
				// and displayName may be null.
				if (name != null && migratorClass != null) {
					beans.add(new MigratorBean(name, displayName, migratorClass, clientClass));
				}
			}
		}
		return beans;
	}
}
