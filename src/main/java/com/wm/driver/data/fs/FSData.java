package com.wm.driver.data.fs;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.passman.PasswordManager;
import com.wm.util.coder.IDataBinCoder;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * A document (IData) kept in a file, for the stores that live on the server's disk. The store
 * is named by its properties: fsdata.dbName (the directory of the store, default "FSData")
 * under fsdata.dbGroup (default the working directory). The document is read when the store
 * is opened and written back by save and close; a damaged file is kept aside as data.bin.bad
 * and the store starts empty.
 */
public class FSData {

	public static final String KEY_DBNAME = "fsdata.dbName";
	public static final String KEY_DBGROUP = "fsdata.dbGroup";

	static final String DATA_FILE = "data.bin";

	private final File dir;
	private final File file;
	private IData data;
	private PasswordManager passwordManager;
	private boolean closed;

	/** Opens the store the properties name, creating it when it does not exist. */
	public FSData(Properties props) throws FSException {
		this.dir = directory(props);
		this.file = new File(dir, DATA_FILE);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new FSException("Cannot create the data store directory " + dir);
		}
		if (!FSDCheckData.check(file)) {
			File bad = new File(dir, DATA_FILE + ".bad");
			// Only one bad copy is kept; an older one is replaced.
			bad.delete();
			// After the rename the store file is gone, so the store starts empty.
			if (!file.renameTo(bad)) {
				throw new FSException("Damaged data store file " + file);
			}
		}
		if (file.exists() && file.length() > 0) {
			try {
				data = new IDataBinCoder().readFromFile(file);
			} catch (IOException e) {
				throw new FSException("Cannot read the data store " + file + ": " + e.getMessage(), e);
			}
		}
		if (data == null) {
			data = IDataFactory.create();
		}
	}

	private static File directory(Properties props) {
		String name = (props == null) ? null : props.getProperty(KEY_DBNAME);
		String group = (props == null) ? null : props.getProperty(KEY_DBGROUP);
		if (name == null || name.trim().length() == 0) {
			name = "FSData";
		}
		File d = new File(name.trim());
		// An absolute name ignores the group. For example, name "FSData" with group "/var/wm"
		// gives /var/wm/FSData, while name "/data/s1" stays as it is.
		if (!d.isAbsolute() && group != null && group.trim().length() > 0) {
			d = new File(group.trim(), name.trim());
		}
		return d;
	}

	/** The document of the store. */
	public synchronized IData getData() {
		return data;
	}

	/** Sets the password manager that resolves the password handles the stored data holds. */
	public synchronized void setPasswordManager(PasswordManager pm) {
		this.passwordManager = pm;
	}

	public synchronized PasswordManager getPasswordManager() {
		return passwordManager;
	}

	/** Writes the document to the store file. */
	public synchronized void save() throws FSException {
		if (closed) {
			throw new FSException("Data store " + dir + " is closed");
		}
		// Written to a temporary file first, so a failed write leaves the store file as it was.
		File tmp = new File(dir, DATA_FILE + ".tmp");
		try {
			new IDataBinCoder().writeToFile(tmp, data);
		} catch (IOException e) {
			throw new FSException("Cannot write the data store " + file + ": " + e.getMessage(), e);
		}
		// Deleted first because File.renameTo may refuse to replace an existing file. Until the
		// rename, only data.bin.tmp holds the document.
		file.delete();
		if (!tmp.renameTo(file)) {
			throw new FSException("Cannot replace the data store file " + file);
		}
	}

	/** Saves the document and closes the store. */
	public synchronized void close() throws FSException {
		if (!closed) {
			// closed is set only after a successful save, so a failed close can be called again.
			save();
			closed = true;
		}
	}

	/** Removes the files of the store the properties name. */
	public static void delete(Properties props) throws FSException {
		File d = directory(props);
		if (!d.exists()) {
			return;
		}
		File[] files = d.listFiles();
		if (files != null) {
			for (File f : files) {
				// Only plain files are removed, so a subdirectory makes the final directory delete
				// fail.
				if (f.isFile() && !f.delete()) {
					throw new FSException("Cannot delete " + f);
				}
			}
		}
		if (!d.delete()) {
			throw new FSException("Cannot delete " + d);
		}
	}
}
