package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.FileUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Helpers of the migration tool: messages (from MigrationBundle, written to the console and the
 * migration log), prompts on the console, the all/none/individual choices, file copies with
 * backups, and reading installations (packages, versions, server.cnf).
 */
public class MigrationUtil {

	private static final String BUNDLE_NAME = "com.wm.app.b2b.server.migrate.resources.MigrationBundle";

	public static final String ALL = "All";
	public static final String NONE = "None";
	public static final String INDIVIDUAL = "Individual";

	private static ResourceBundle bundle;
	private static BufferedReader reader;
	private static PrintWriter log;
	/**
	 * Captured at class load: a later System.setOut does not redirect these messages.
	 */
	private static PrintStream out = System.out;

	/**
	 * A missing bundle is not cached, so each call retries; formatMessage then falls back to the
	 * key.
	 */
	private static synchronized ResourceBundle getBundle() {
		if (bundle == null) {
			try {
				bundle = ResourceBundle.getBundle(BUNDLE_NAME);
			} catch (MissingResourceException e) {
				return null;
			}
		}
		return bundle;
	}

	// ------------------------------------------------------------------ messages

	/**
	 * The text of a message key filled with args; a key without text is itself the text (it may
	 * already be a message).
	 */
	public static String formatMessage(String key, Object... args) {
		if (key == null) {
			return null;
		}
		String pattern = null;
		ResourceBundle b = getBundle();
		if (b != null) {
			try {
				pattern = b.getString(key);
			} catch (MissingResourceException e) {
				pattern = null;
			}
		}
		if (pattern == null) {
			if (args == null || args.length == 0) {
				// For example formatMessage("x", "a", 2) with no bundle text gives "x a 2".
				return key;
			}
			StringBuilder sb = new StringBuilder(key);
			for (Object arg : args) {
				sb.append(' ').append(arg);
			}
			return sb.toString();
		}
		// Without args the pattern is returned raw, while MessageFormat treats apostrophes as
		// quotes, so the same text renders differently with and without args.
		if (args == null || args.length == 0) {
			return pattern;
		}
		return MessageFormat.format(pattern, args);
	}

	/**
	 * Lets recordWarning and recordError take one object or an Object[]; an array is spread,
	 * anything else becomes one argument.
	 */
	private static Object[] toArgs(Object args) {
		if (args == null) {
			return new Object[0];
		}
		if (args instanceof Object[]) {
			return (Object[]) args;
		}
		return new Object[] { args };
	}

	/**
	 * Writes the migration log to the given file from now on (appending).
	 */
	public static synchronized void openLog(File logFile) throws IOException {
		// Closed first so reopening does not leave the previous writer open; appending keeps
		// earlier runs in the same file.
		closeLog();
		File parent = logFile.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		log = new PrintWriter(new java.io.OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8"), true);
	}

	public static synchronized void closeLog() {
		if (log != null) {
			log.close();
			log = null;
		}
	}

	private static synchronized void writeLog(String level, String text, Throwable t) {
		// With no log open, messages reach only the console.
		if (log != null) {
			log.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [" + level + "] " + text);
			if (t != null) {
				t.printStackTrace(log);
			}
			log.flush();
		}
	}

	/**
	 * Shows a message on the console and writes it to the log.
	 */
	public static void recordMessage(String key, Object... args) {
		String text = formatMessage(key, args);
		out.println(text);
		writeLog("INFO", text, null);
	}

	public static void recordWarning(String key, Object args) {
		String text = formatMessage(key, toArgs(args));
		out.println(text);
		writeLog("WARN", text, null);
	}

	public static void recordError(String key, Object args, Throwable t) {
		String text = formatMessage(key, toArgs(args));
		// Errors go to System.err, so they still show when standard output is redirected.
		System.err.println(text);
		writeLog("ERROR", text, t);
	}

	public static void recordError(String key, Object... args) {
		// The cast passes the array as one argument, which toArgs spreads back out.
		recordError(key, (Object) args, null);
	}

	/**
	 * Writes a message to the log only, and to the console too when debugging is on
	 * (-debug, or the watt.migrate.debug system property).
	 */
	public static void recordDebugMessage(String key, Object... args) {
		String text = formatMessage(key, args);
		if (MigrationApp.isDebug()) {
			out.println(text);
		}
		writeLog("DEBUG", text, null);
	}

	// ------------------------------------------------------------------ prompts

	public static synchronized BufferedReader getBufferedReader() {
		// One shared reader: a fresh BufferedReader per prompt would read ahead and swallow lines
		// typed for later prompts.
		if (reader == null) {
			reader = new BufferedReader(new InputStreamReader(System.in));
		}
		return reader;
	}

	/**
	 * Shows a message without waiting for an answer.
	 */
	public static void promptMessage(String message) {
		out.println(message);
	}

	/**
	 * Shows a question and returns the trimmed answer ("" at end of input).
	 */
	public static String promptForMessage(String message) throws IOException {
		out.print(message + " ");
		out.flush();
		String line = getBufferedReader().readLine();
		// Closed input ends the wait with an IOException, so the re-asking loops cannot spin
		// forever on it.
		if (line == null) {
			throw new IOException("End of input while waiting for an answer to: " + message);
		}
		return line.trim();
	}

	public static String promptForMandatoryMessage(String message) throws IOException {
		while (true) {
			String answer = promptForMessage(message);
			if (answer.length() > 0) {
				return answer;
			}
		}
	}

	/**
	 * Asks for a password without echoing it where a console allows; never empty.
	 */
	public static char[] promptForMandatoryPasswordMessage(String message) throws IOException {
		Console console = System.console();
		while (true) {
			char[] answer;
			// Without a console (for example piped input) the password is read through the shared
			// reader and echoed.
			if (console != null) {
				answer = console.readPassword("%s ", message);
				if (answer == null) {
					throw new IOException("End of input while waiting for an answer to: " + message);
				}
			} else {
				answer = promptForMessage(message).toCharArray();
			}
			if (answer.length > 0) {
				return answer;
			}
		}
	}

	/**
	 * Asks until the answer is yes or no (y/n, in any case).
	 */
	public static boolean promptForYesOrNo(String message) throws IOException {
		while (true) {
			// Only y, yes, n and no, in any case, are taken; anything else, including an empty
			// answer, asks again.
			String answer = promptForMessage(message + " (Y/N)");
			if (answer.equalsIgnoreCase("y") || answer.equalsIgnoreCase("yes")) {
				return true;
			}
			if (answer.equalsIgnoreCase("n") || answer.equalsIgnoreCase("no")) {
				return false;
			}
		}
	}

	/**
	 * Asks until the answer is yes or no; an empty answer gives defaultAnswer.
	 */
	public static boolean promptForYesOrNo(String message, boolean defaultAnswer) throws IOException {
		while (true) {
			String answer = promptForMessage(message + (defaultAnswer ? " (Y/n)" : " (y/N)"));
			if (answer.length() == 0) {
				return defaultAnswer;
			}
			if (answer.equalsIgnoreCase("y") || answer.equalsIgnoreCase("yes")) {
				return true;
			}
			if (answer.equalsIgnoreCase("n") || answer.equalsIgnoreCase("no")) {
				return false;
			}
		}
	}

	private static String promptForChoice(String message, String... choices) throws IOException {
		StringBuilder options = new StringBuilder(" (");
		for (int i = 0; i < choices.length; i++) {
			if (i > 0) {
				options.append('/');
			}
			options.append(choices[i]);
		}
		options.append(')');
		while (true) {
			String answer = promptForMessage(message + options);
			for (String choice : choices) {
				// The whole name or its first letter, in any case: "i" or "individual" both give
				// "Individual". Choices sharing a first letter would give the letter to the
				// earlier one.
				if (choice.equalsIgnoreCase(answer) || (answer.length() == 1 && choice.substring(0, 1).equalsIgnoreCase(answer))) {
					return choice;
				}
			}
		}
	}

	/**
	 * Asks for All, None or Individual (or their first letter).
	 */
	public static String promptForAllOrNoneOrIndividual(String message) throws IOException {
		return promptForChoice(message, ALL, NONE, INDIVIDUAL);
	}

	/**
	 * Asks for New, Existing or Choose (or their first letter).
	 */
	public static String promptForNewOrExistingOrChoose(String message) throws IOException {
		return promptForChoice(message, "New", "Existing", "Choose");
	}

	/**
	 * Asks for the value of a server property among its allowed values, showing the defaults of
	 * existing and new installations; an empty answer takes the default for new installations
	 * (newProp) or existing ones.
	 */
	public static String promptForPropertySetting(String name, boolean newProp, String[] values, String oldDefault,
			String newDefault) throws IOException {
		String message = formatMessage("cmdCfgMigrationPromptPropValue",
				new Object[] { name, Arrays.toString(values), oldDefault, newDefault });
		while (true) {
			String answer = promptForMessage(message);
			if (answer.length() == 0) {
				return newProp ? newDefault : oldDefault;
			}
			// With no allowed values any non-empty answer is taken as typed; otherwise the value's
			// own spelling is returned.
			if (values == null) {
				return answer;
			}
			for (String value : values) {
				if (value.equalsIgnoreCase(answer)) {
					return value;
				}
			}
		}
	}

	/**
	 * A null choice is none of the three.
	 */
	public static boolean isAll(String choice) {
		return ALL.equalsIgnoreCase(choice);
	}

	public static boolean isNone(String choice) {
		return NONE.equalsIgnoreCase(choice);
	}

	public static boolean isIndividual(String choice) {
		return INDIVIDUAL.equalsIgnoreCase(choice);
	}

	/**
	 * After an error: whether migration goes on. Asked on the console; in silent mode the
	 * -continueOnError setting decides.
	 */
	public static boolean continueOnError(String errorMessage) {
		// Silent runs never prompt.
		if (MigrationApp.isSilent()) {
			return MigrationApp.isContinueOnError();
		}
		try {
			return promptForYesOrNo(formatMessage("migrationContinueOnError", errorMessage));
		} catch (IOException e) {
			// An unreadable console stops the migration.
			return false;
		}
	}

	// ------------------------------------------------------------------ files

	/**
	 * Backs up a file or directory as a copy named NAME.bak (NAME.bakN when taken): within the
	 * destination's product directory, at the same path under its bin/migrate/backup, since the
	 * server reads every file of some folders (config/jdbc reads each name holding ".xml");
	 * beside the file when it lies outside the destination.
	 */
	public static File backup(File file) throws IOException {
		if (file == null || !file.exists()) {
			return null;
		}
		// Normalized so ".." segments cannot defeat the test that the file lies under the
		// destination.
		File dir = file.getAbsoluteFile().toPath().normalize().toFile().getParentFile();
		InstallationData data = MigrationApp.getUserFeedbackProvider() != null
				? MigrationApp.getUserFeedbackProvider().getInstallationData() : null;
		if (data != null && data.getDestDir() != null) {
			File root = DirectoryProvider.getISRootDir(new File(data.getDestDir()).getAbsoluteFile().toPath().normalize().toFile());
			// Path.startsWith compares whole name elements, so /opt/IS2 is not taken as lying
			// under /opt/IS.
			if (dir.toPath().startsWith(root.toPath())) {
				// For example root/config/jdbc/pool.xml is backed up as pool.xml.bak in
				// getMigrateDir(root)/backup/config/jdbc.
				dir = new File(new File(DirectoryProvider.getMigrateDir(root), "backup"), getRelativeFileName(root, dir));
			}
		}
		File bak = new File(dir, file.getName() + ".bak");
		// Earlier backups are never overwritten: .bak, then .bak1, .bak2 and so on.
		for (int i = 1; bak.exists(); i++) {
			bak = new File(dir, file.getName() + ".bak" + i);
		}
		FileUtil.copyPreservingTimestamp(file, bak);
		recordDebugMessage("migrationBackupCreated", file.getAbsolutePath(), bak.getAbsolutePath());
		return bak;
	}

	/**
	 * Migrates a file or directory: backs up the destination, when it exists, then copies the
	 * source over it. A missing source copies nothing.
	 */
	public static void backup(File srcFile, File destFile) throws IOException {
		if (srcFile == null || !srcFile.exists()) {
			return;
		}
		// An over-install would otherwise back up and copy a file onto itself.
		if (srcFile.getCanonicalFile().equals(destFile.getCanonicalFile())) {
			return;
		}
		// The backup comes first; if it fails the destination is left untouched.
		backup(destFile);
		FileUtil.copyPreservingTimestamp(srcFile, destFile);
	}

	/**
	 * Every file under dir, at any depth.
	 */
	public static List<File> getFiles(File dir) {
		List<File> files = new ArrayList<File>();
		// listFiles gives null for a non-directory or an I/O error, which yields an empty list;
		// sorting keeps the order stable between runs.
		File[] entries = dir.listFiles();
		if (entries != null) {
			Arrays.sort(entries);
			for (File f : entries) {
				if (f.isDirectory()) {
					files.addAll(getFiles(f));
				} else {
					files.add(f);
				}
			}
		}
		return files;
	}

	/**
	 * The entries of dir (not its subdirectories) that the filter accepts.
	 */
	public static List<File> getFiles(File dir, FilenameFilter filter) {
		List<File> files = new ArrayList<File>();
		File[] entries = dir.listFiles(filter);
		if (entries != null) {
			Arrays.sort(entries);
			files.addAll(Arrays.asList(entries));
		}
		return files;
	}

	/**
	 * The path of file relative to parentDir, with '/' separators.
	 */
	public static String getRelativeFileName(File parentDir, File file) {
		String parent = parentDir.getAbsolutePath();
		String path = file.getAbsolutePath();
		// A plain string prefix test; a file outside parentDir keeps its full absolute path, only
		// with '/' separators.
		if (path.startsWith(parent)) {
			path = path.substring(parent.length());
			// Strips leading separators, so /opt/IS and /opt/IS/config/a.cnf give "config/a.cnf".
			while (path.startsWith(File.separator)) {
				path = path.substring(1);
			}
		}
		return path.replace(File.separatorChar, '/');
	}

	public static String getRelativeFileName(String parentDir, File file) {
		return getRelativeFileName(new File(parentDir), file);
	}

	/**
	 * The package directories of an installation, without the packages that the migration
	 * listing packagesExceptions.cnf (in the tool's directory) excludes.
	 */
	public static List<File> getListOfPackages(File isDir) {
		List<String> exceptions = new ArrayList<String>();
		InstallationData data = MigrationApp.getUserFeedbackProvider() != null
				? MigrationApp.getUserFeedbackProvider().getInstallationData() : null;
		// When installation data is known the destination's listing is used even for the source's
		// packages.
		File exceptionsFile = new File(DirectoryProvider.getMigrateDir(
				data != null && data.getDestDir() != null ? new File(data.getDestDir()) : isDir), "packagesExceptions.cnf");
		if (exceptionsFile.exists()) {
			try {
				exceptions = getExceptionPackages(exceptionsFile);
			} catch (IOException e) {
				// An unreadable listing is logged and every package is then returned.
				recordError("pkgMigrationErrReadingExceptions", new Object[] { exceptionsFile.getAbsolutePath(), e.getLocalizedMessage() }, e);
			}
		}
		List<File> packages = new ArrayList<File>();
		File[] dirs = DirectoryProvider.getPackageDir(isDir).listFiles();
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File dir : dirs) {
				// Plain files in the packages directory are skipped; names are compared
				// case-sensitively.
				if (dir.isDirectory() && !exceptions.contains(dir.getName())) {
					packages.add(dir);
				}
			}
		}
		return packages;
	}

	public static List<File> getListOfPackages(String isDir) {
		return getListOfPackages(new File(isDir));
	}

	/**
	 * The package names that a listing (IData XML) names: its keys, and the names of a
	 * "packages" list when it has one.
	 */
	public static List<String> getExceptionPackages(File packagesFile) throws IOException {
		List<String> names = new ArrayList<String>();
		IData data = new IDataXMLCoder().readFromFile(packagesFile);
		IDataCursor cur = data.getCursor();
		while (cur.next()) {
			Object value = cur.getValue();
			// A "packages" key holding anything but a String[] counts as a package name itself.
			if ("packages".equals(cur.getKey()) && value instanceof String[]) {
				names.addAll(Arrays.asList((String[]) value));
			} else {
				names.add(cur.getKey());
			}
		}
		cur.destroy();
		return names;
	}

	/**
	 * The product version of an installation: the Implementation-Version of the server jar
	 * (lib/wm-isserver.jar) or, failing that, the watt.server.version of its server.cnf.
	 */
	public static String getVersion(String dir) throws IOException {
		File isDir = new File(dir);
		// The jar is looked for under getISRootDir(isDir), while server.cnf is read from
		// getConfigDir(isDir).
		File jar = new File(new File(DirectoryProvider.getISRootDir(isDir), "lib"), "wm-isserver.jar");
		if (jar.isFile()) {
			JarFile jf = new JarFile(jar);
			try {
				Manifest mf = jf.getManifest();
				String version = mf == null ? null : mf.getMainAttributes().getValue("Implementation-Version");
				if (version != null && version.length() > 0) {
					return version;
				}
			} finally {
				jf.close();
			}
		}
		File serverCnf = new File(DirectoryProvider.getConfigDir(isDir), "server.cnf");
		if (serverCnf.isFile()) {
			String version = loadWattProperties(serverCnf).getProperty("watt.server.version");
			if (version != null && version.length() > 0) {
				return version;
			}
		}
		// Neither source giving a version is an error here;
		// DefaultMigratorAppDataProvider.getVersion turns it into null.
		throw new IOException(formatMessage("migrationNoVersionFound", dir));
	}

	/**
	 * Reads a server.cnf style properties file; a file that does not exist, or cannot be read
	 * (which is logged), gives no properties.
	 */
	public static Properties loadWattProperties(File file) {
		Properties props = new Properties();
		// Callers cannot tell a missing file from an empty one.
		if (file == null || !file.isFile()) {
			return props;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			recordError("migrationErrReadingFile", new Object[] { file.getAbsolutePath(), e.getLocalizedMessage() }, e);
		}
		return props;
	}

	public static void saveWattProperties(File file, Properties props) throws IOException {
		// Overwrites the file; Properties.store writes a date comment and loses the original
		// comments and key order.
		OutputStream os = new FileOutputStream(file);
		try {
			props.store(os, null);
		} finally {
			os.close();
		}
	}
}
