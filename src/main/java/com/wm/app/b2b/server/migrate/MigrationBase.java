package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;

/**
 * Base of the migrators that migrators.cnf lists. The tool sets the migrator's entry before
 * calling migrate with the answers its client gathered.
 */
public abstract class MigrationBase {

	/** This migrator's entry in migrators.cnf. */
	protected MigrationApp.MigratorBean migratorBean;

	public void setMigratorBean(MigrationApp.MigratorBean migratorBean) {
		this.migratorBean = migratorBean;
	}

	public MigrationApp.MigratorBean getMigratorBean() {
		return migratorBean;
	}

	/**
	 * The name shown for what this migrator migrates.
	 */
	public String getComponentName() {
		// Without a bean (a migrator not made by createMigrator) the class name stands in, as it
		// does in reported events.
		return migratorBean != null ? migratorBean.getDisplayName() : getClass().getName();
	}

	/**
	 * Reports a successful step on item.
	 */
	protected void addMigrationEvent(String item, String message) {
		MigrationApp.addMigrationEvent(new MigrationEvent(migratorBean != null ? migratorBean.getName() : getClass().getName(), item, message));
	}

	/**
	 * Reports a failed step on item.
	 */
	protected void addMigrationEvent(String item, String message, Throwable t) {
		// The localized message of t becomes the event's error text; t may be null, leaving no
		// error text.
		MigrationApp.addMigrationEvent(new MigrationEvent(migratorBean != null ? migratorBean.getName() : getClass().getName(), item, message,
				false, t != null ? t.getLocalizedMessage() : null, t));
	}

	/**
	 * Migrates its part of the installation from the given answers.
	 */
	public abstract void migrate(IData inputData) throws Exception;
}
