package com.wm.app.b2b.server.migrate;

/**
 * The installations of one migration: the source and destination server directories and their
 * versions. An over-install migrates an installation onto itself.
 */
public class InstallationData {

	private String srcDir;
	private String srcVersion;
	private String destDir;
	private String destVersion;
	private boolean overInstall;

	/**
	 * Fields are never changed after construction. For an over-install srcDir and destDir name the
	 * same installation, which is why MigrationUtil.backup(src, dest) skips files that are
	 * canonically the same.
	 */
	public InstallationData(String srcDir, String srcVersion, String destDir, String destVersion, boolean overInstall) {
		this.srcDir = srcDir;
		this.srcVersion = srcVersion;
		this.destDir = destDir;
		this.destVersion = destVersion;
		this.overInstall = overInstall;
	}

	public String getSrcDir() {
		return srcDir;
	}

	public String getSrcVersion() {
		return srcVersion;
	}

	public String getDestDir() {
		return destDir;
	}

	public String getDestVersion() {
		return destVersion;
	}

	public boolean isOverInstall() {
		return overInstall;
	}
}
