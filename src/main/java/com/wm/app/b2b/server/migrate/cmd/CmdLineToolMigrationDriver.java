package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.migrate.DefaultMigratorAppDataProvider;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationBase;
import com.wm.app.b2b.server.migrate.MigrationEvent;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Command-line migration driver. It finds the source and destination installations (from the
 * command line, the watt.migrate.* system properties or by asking), lets the client of each
 * migrator of migrators.cnf gather the user's choices, confirms them, then runs the selected
 * migrators in order and reports the outcome.
 * <P>
 * Options: -srcDir DIR, -srcVersion V, -destDir DIR, -instanceName NAME, -importFile FILE (a
 * silent migration with the answers of FILE), -exportFile FILE (save the answers given),
 * -continueOnError, -debug, -help. The watt.migrate.appDataProvider system property names the
 * product's DefaultMigratorAppDataProvider.
 */
public class CmdLineToolMigrationDriver implements MigrationApp.UserFeedbackProvider {

	private static final String DEFAULT_DATA_PROVIDER = "com.wm.app.b2b.server.migrate.MigratorAppDataProviderImpl";

	/**
	 * The command line as option to value; an option without a value maps to "true".
	 */
	public static class CmdLineProcessor {
		/**
		 * Keeps the options in command-line order. A repeated option keeps the value given last.
		 */
		private final Map<String, String> argsKeyValue = new LinkedHashMap<String, String>();

		public CmdLineProcessor(String[] args) throws MigrationException {
			if (args == null) {
				return;
			}
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
				// Every token that is not taken as an option's value must start with "-". A stray
				// value, such as one at the very start, fails the whole command line.
				if (!arg.startsWith("-")) {
					throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverInvalidArgument", arg));
				}
				// The next token is a value only if it does not start with "-". So ["-srcDir",
				// "/opt/IS", "-debug"] gives {-srcDir=/opt/IS, -debug=true}, and a value that
				// itself begins with "-" cannot be given.
				if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
					argsKeyValue.put(arg, args[++i]);
				} else {
					argsKeyValue.put(arg, "true");
				}
			}
		}

		public Map<String, String> getArgsKeyValue() {
			return argsKeyValue;
		}
	}

	private CmdLineProcessor cmdLineProcessor;
	protected boolean isSilentMigrate;
	protected DefaultMigratorAppDataProvider productDataProvider;
	private InstallationData installationData;
	private List<MigrationApp.MigratorBean> migrators = new ArrayList<MigrationApp.MigratorBean>();
	private final Map<String, CmdAbstractMigratorClient> clients = new LinkedHashMap<String, CmdAbstractMigratorClient>();
	private IData importedAnswers;

	public CmdLineToolMigrationDriver(String[] args) throws MigrationException {
		this.cmdLineProcessor = new CmdLineProcessor(args);
		Map<String, String> opts = cmdLineProcessor.getArgsKeyValue();
		if (opts.containsKey("-help")) {
			MigrationUtil.promptMessage(MigrationUtil.formatMessage("cmdMigrationDriverUsage"));
			// Ends the JVM before any other option is applied, so -help ignores everything else on
			// the line.
			System.exit(0);
		}
		// The presence of -importFile alone makes the migration silent. Its file is read later, in
		// init().
		this.isSilentMigrate = opts.containsKey("-importFile");
		MigrationApp.setSilent(isSilentMigrate);
		// parseBoolean(null) is false, so a missing option means stop on error. A bare
		// -continueOnError maps to "true".
		MigrationApp.setContinueOnError(Boolean.parseBoolean(opts.get("-continueOnError")));
		if (opts.containsKey("-debug")) {
			MigrationApp.setDebug(true);
		}
	}

	protected CmdLineToolMigrationDriver(String srcDir, String srcVersion, String destDir, String destVersion,
			boolean overInstall) throws MigrationException {
		// There are no command-line options here, so the silent, continue and debug flags are left
		// as they are, and option() falls back to system properties only.
		this.cmdLineProcessor = new CmdLineProcessor(new String[0]);
		this.installationData = new InstallationData(srcDir, srcVersion, destDir, destVersion, overInstall);
	}

	public CmdLineProcessor getCmdLineProcessor() {
		return cmdLineProcessor;
	}

	public InstallationData getInstallationData() {
		return installationData;
	}

	/**
	 * Loads the product's data provider, its migrators and, for a silent migration, the answers
	 * of the import file.
	 */
	public void init() throws MigrationException {
		String providerClass = System.getProperty("watt.migrate.appDataProvider", DEFAULT_DATA_PROVIDER);
		try {
			// The class needs a no-argument constructor reachable from here. Any failure,
			// including a class that is not a DefaultMigratorAppDataProvider, becomes a
			// MigrationException.
			productDataProvider = (DefaultMigratorAppDataProvider) Class.forName(providerClass).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverNoDataProvider", providerClass), e);
		}
		MigrationApp.setUserFeedbackProvider(this);
		migrators = MigrationApp.loadMigrators(productDataProvider.getMigratorsConfig());
		String importFile = cmdLineProcessor.getArgsKeyValue().get("-importFile");
		if (importFile != null) {
			try {
				// The import file is read before any prompt or log, so an unreadable file fails
				// before any work starts.
				importedAnswers = new IDataXMLCoder().readFromFile(new File(importFile));
			} catch (IOException e) {
				throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverCannotReadImportFile", importFile), e);
			}
		}
	}

	/**
	 * The command line wins over the system property. An empty value at either place counts as
	 * absent, and the result is null when neither gives a value.
	 */
	private String option(String name, String property) {
		String value = cmdLineProcessor.getArgsKeyValue().get(name);
		if (value == null || value.length() == 0) {
			value = System.getProperty(property);
		}
		return value == null || value.length() == 0 ? null : value;
	}

	/**
	 * The source server directory: given, or asked until it is an installation of the product
	 * (with a source version given, any server directory: one with config and packages).
	 */
	public String gatherSrcDir() throws MigrationException, IOException {
		String srcDir = option("-srcDir", "watt.migrate.srcDir");
		if (srcDir != null) {
			// A given directory is made absolute and must be valid. It is never replaced by a
			// prompt.
			srcDir = getProductSrcDir(new File(srcDir));
			if (!isProductSrcDir(srcDir)) {
				throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverInvalidSrcDir", srcDir));
			}
			return srcDir;
		}
		// A silent migration cannot prompt, so a missing source directory is an error.
		if (isSilentMigrate) {
			throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverNoSrcDir"));
		}
		// Asks again until the directory is valid. The loop ends only by return or by an exception
		// from the prompt.
		while (true) {
			String dir = getProductSrcDir(new File(promptForSrcDir()));
			if (isProductSrcDir(dir)) {
				return dir;
			}
			MigrationUtil.promptMessage(MigrationUtil.formatMessage("cmdMigrationDriverInvalidSrcDir", dir));
		}
	}

	/** An installation of the product, one with instances, or (with a source version given) a server directory. */
	private boolean isProductSrcDir(String dir) {
		// An "instances" subdirectory marks a multi-instance installation, which is accepted as it
		// is.
		if (productDataProvider.isValidProductSrcDir(dir) || new File(dir, "instances").isDirectory()) {
			return true;
		}
		// The bare config/packages test is allowed only when a source version is given, because
		// then the version need not be read from the installation.
		return option("-srcVersion", "watt.migrate.srcVersion") != null && DirectoryProvider.getConfigDir(new File(dir)).isDirectory()
				&& DirectoryProvider.getPackageDir(new File(dir)).isDirectory();
	}

	/**
	 * The product directory within a given installation directory; the directory itself here.
	 */
	protected String getProductSrcDir(File installDir) {
		// Subclasses may override this to map an installation directory to its product directory.
		return installDir.getAbsolutePath();
	}

	protected String promptForSrcDir() throws IOException {
		return MigrationUtil.promptForMandatoryMessage(MigrationUtil.formatMessage("cmdMigrationDriverPromptSrcDir",
				productDataProvider.getAppName()));
	}

	/**
	 * The source version: given, read from the installation, or asked.
	 */
	public String gatherSrcVersion(String srcDir) throws MigrationException, IOException {
		String version = option("-srcVersion", "watt.migrate.srcVersion");
		if (version == null) {
			// The version is read from the installation only when neither the option nor the
			// property gives one.
			version = productDataProvider.getVersion(srcDir);
		}
		if (version == null) {
			if (isSilentMigrate) {
				throw new MigrationException(MigrationUtil.formatMessage("migrationNoVersionFound", srcDir));
			}
			version = MigrationUtil.promptForMandatoryMessage(MigrationUtil.formatMessage("cmdMigrationDriverPromptSrcVersion"));
		}
		return version;
	}

	/**
	 * The destination server directory: given, or the installation this tool runs in (its
	 * bin/migrate directory lies two levels below the product directory).
	 */
	public String gatherDestDir() throws IOException {
		String destDir = option("-destDir", "watt.migrate.destDir");
		if (destDir != null) {
			return new File(destDir).getAbsolutePath();
		}
		// Canonical, so "." and links resolve to real names before the migrate/bin test. Running
		// in /opt/IS/bin/migrate gives /opt/IS.
		File cwd = new File(System.getProperty("user.dir")).getCanonicalFile();
		if ("migrate".equals(cwd.getName()) && cwd.getParentFile() != null && "bin".equals(cwd.getParentFile().getName())) {
			return cwd.getParentFile().getParentFile().getAbsolutePath();
		}
		return cwd.getAbsolutePath();
	}

	/**
	 * The product directory of the destination server directory.
	 */
	public String gatherDestDir(String destDir) {
		// Maps an instance directory IntegrationServer/instances/NAME to IntegrationServer. Any
		// other directory comes back unchanged.
		return DirectoryProvider.getISRootDir(new File(destDir)).getAbsolutePath();
	}

	/**
	 * The destination version: the version of this tool's server.
	 */
	public String gatherDestVersion() {
		return Build.getVersion();
	}

	/**
	 * Runs the migration from srcDir to destDir.
	 */
	public void processMigration(String srcDir, String destDir, String srcVersion, String destVersion, boolean overInstall)
			throws MigrationException, IOException {
		installationData = new InstallationData(srcDir, srcVersion, destDir, destVersion, overInstall);
		MigrationApp.setUserFeedbackProvider(this);
		// The log goes to the destination product's bin/migrate/logs directory. It is named by the
		// local time to the second.
		File logFile = new File(DirectoryProvider.getMigrateDir(new File(destDir)), "logs" + File.separator + "migrationLog_"
				+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt");
		try {
			MigrationUtil.openLog(logFile);
		} catch (IOException e) {
			// A log that cannot be opened is reported, and the migration goes on.
			MigrationUtil.promptMessage(MigrationUtil.formatMessage("cmdMigrationDriverCannotOpenLog", logFile.getAbsolutePath()));
		}
		MigrationUtil.recordMessage("cmdMigrationDriverStart", srcDir, srcVersion, destDir, destVersion);

		// gather the answers of every client
		for (MigrationApp.MigratorBean bean : migrators) {
			CmdAbstractMigratorClient client = createClient(bean);
			if (client == null) {
				continue;
			}
			clients.put(bean.getName(), client);
			if (importedAnswers != null) {
				// Answers are looked up by migrator name. A missing entry leaves the client with
				// whatever it holds before setIData.
				IData answers = IDataUtil.getIData(importedAnswers.getCursor(), bean.getName());
				if (answers != null) {
					client.setIData(answers);
				}
			} else {
				// Prints a blank line, then the migrator's display name as a header for its
				// questions.
				MigrationUtil.promptMessage("");
				MigrationUtil.promptMessage(bean.getDisplayName());
				client.gatherData();
			}
		}

		// confirm them
		MigrationUtil.promptMessage("");
		MigrationUtil.promptMessage(MigrationUtil.formatMessage("cmdMigrationDriverConfirm"));
		for (Map.Entry<String, CmdAbstractMigratorClient> e : clients.entrySet()) {
			// This runs in silent mode too, so the imported answers are shown before the run.
			e.getValue().confirmData();
		}
		if (!isSilentMigrate && !MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdMigrationDriverPromptProceed"))) {
			MigrationUtil.recordMessage("cmdMigrationDriverCancelled");
			return;
		}
		// Export happens only after confirmation, so a cancelled run saves nothing. It comes
		// before the run, so the answers are saved even if migrators fail.
		exportAnswers();

		// run the migrators in order
		for (MigrationApp.MigratorBean bean : migrators) {
			CmdAbstractMigratorClient client = clients.get(bean.getName());
			// A migrator without a client always runs, with empty input.
			if (client != null && !client.isSelected()) {
				MigrationUtil.recordMessage("cmdMigrationDriverMigratorNotSelected", bean.getDisplayName());
				continue;
			}
			IData input = client != null ? client.getIData() : IDataFactory.create();
			MigrationUtil.recordMessage("cmdMigrationDriverMigratorStart", bean.getDisplayName());
			try {
				MigrationBase migrator = bean.createMigrator();
				migrator.migrate(input);
			} catch (Throwable t) {
				MigrationApp.addMigrationEvent(new MigrationEvent(bean.getName(), bean.getDisplayName(),
						MigrationUtil.formatMessage("cmdMigrationDriverMigratorFailed", bean.getDisplayName(), t.getLocalizedMessage()),
						false, t.getLocalizedMessage(), t));
				MigrationUtil.recordError("cmdMigrationDriverMigratorFailed", new Object[] { bean.getDisplayName(), t.getLocalizedMessage() }, t);
				if (!MigrationUtil.continueOnError(t.getLocalizedMessage())) {
					break;
				}
			}
		}

		// report
		List<MigrationEvent> events = MigrationApp.getMigrationEvents();
		// The events are MigrationApp's list, including any recorded before this run. Successes
		// are the total minus failures, e.g. 7 events with 2 failures report 5 and 2.
		MigrationUtil.recordMessage("cmdMigrationDriverSummary", events.size() - getUnsuccessfulEventCount(), getUnsuccessfulEventCount());
		for (MigrationEvent event : events) {
			if (!event.isSuccessful()) {
				MigrationUtil.recordMessage(event.toString());
			}
		}
	}

	private CmdAbstractMigratorClient createClient(MigrationApp.MigratorBean bean) throws MigrationException {
		// A null or empty client class means no client. It is not an error.
		if (bean.getCmdClientClass() == null || bean.getCmdClientClass().length() == 0) {
			return null;
		}
		try {
			return (CmdAbstractMigratorClient) Class.forName(bean.getCmdClientClass()).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new MigrationException(MigrationUtil.formatMessage("migrationCannotCreateMigrator", bean.getCmdClientClass()), e);
		}
	}

	/**
	 * Saves the answers to the -exportFile, for later silent migrations.
	 */
	private void exportAnswers() throws IOException {
		String exportFile = cmdLineProcessor.getArgsKeyValue().get("-exportFile");
		if (exportFile == null) {
			return;
		}
		IData answers = IDataFactory.create();
		IDataCursor cur = answers.getCursor();
		for (Map.Entry<String, CmdAbstractMigratorClient> e : clients.entrySet()) {
			// Keys are migrator names, the same keys processMigration reads from an import file,
			// so an exported file can be fed back with -importFile.
			cur.insertAfter(e.getKey(), e.getValue().getIData());
		}
		cur.destroy();
		IDataXMLCoder coder = new IDataXMLCoder();
		coder.setUseOIDs(false);
		coder.writeToFile(new File(exportFile), answers);
		MigrationUtil.recordMessage("cmdMigrationDriverAnswersSaved", exportFile);
	}

	/**
	 * The number of failures reported so far.
	 */
	public int getUnsuccessfulEventCount() {
		int count = 0;
		for (MigrationEvent event : MigrationApp.getMigrationEvents()) {
			if (!event.isSuccessful()) {
				count++;
			}
		}
		return count;
	}

	public void cleanup() {
		MigrationUtil.closeLog();
	}
}
