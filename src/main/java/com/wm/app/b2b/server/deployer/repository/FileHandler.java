package com.wm.app.b2b.server.deployer.repository;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.FileUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.io.Streams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Files of one deployer operation. The root directory is where assets are read from (the source
 * server's home on extract, the unpacked archive on deploy); the work directory collects the
 * data files that make up the archive. Data files hold IData in XML form.
 */
public class FileHandler {

	private static final String DATA_FILE_EXTENSION = ".xml";

	private final File rootDir;
	private final File workDir;
	private final Resources resources;

	public FileHandler(String rootDir, String workDir) {
		this.rootDir = new File(rootDir);
		this.workDir = new File(workDir);
		// Resources rooted at rootDir make config and package paths resolve inside the source home
		// or the unpacked archive.
		this.resources = new Resources(this.rootDir, false);
	}

	/**
	 * The server resources (config files, package directories) under the root directory.
	 */
	public Resources getResources() {
		return resources;
	}

	public File getRootDir() {
		return rootDir;
	}

	public File getWorkDir() {
		return workDir;
	}

	/**
	 * The name of the data file that holds the asset (or asset type) of the given name.
	 */
	public String getDataFileName(String name) {
		return name + DATA_FILE_EXTENSION;
	}

	private File getWorkFile(String folder, String fileName) throws DeployerException {
		// A null folder means the work directory itself.
		File dir = folder == null ? workDir : new File(workDir, folder);
		File file = new File(dir, fileName);
		// Names that resolve outside the work directory, such as "../x", are rejected before any
		// read or write.
		checkInside(workDir, file);
		return file;
	}

	/**
	 * Writes data as a data file in folder of the work directory (the work directory itself for
	 * a null folder).
	 */
	public void addFile(String folder, String fileName, IData data) throws DeployerException {
		File file = getWorkFile(folder, fileName);
		// Missing folders are created, so callers need not prepare them.
		file.getParentFile().mkdirs();
		IDataXMLCoder coder = new IDataXMLCoder();
		coder.setUseOIDs(false);
		try {
			coder.writeToFile(file, data);
		} catch (IOException e) {
			throw new DeployerException(e);
		}
	}

	/**
	 * Writes properties as a data file, one string entry per property.
	 */
	public void addFile(String folder, String fileName, Properties properties) throws DeployerException {
		IData data = IDataFactory.create();
		IDataCursor cur = data.getCursor();
		for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			// Each property becomes one string entry, in propertyNames order, which Properties
			// does not sort.
			cur.insertAfter(key, properties.getProperty(key));
		}
		cur.destroy();
		addFile(folder, fileName, data);
	}

	/**
	 * Copies a file as it is into folder of the work directory under fileName.
	 */
	public void addFile(String folder, String fileName, File source) throws DeployerException {
		File file = getWorkFile(folder, fileName);
		try {
			// Only the destination is checked against the work directory. The source may lie
			// anywhere.
			FileUtil.copyTo(source, file);
		} catch (IOException e) {
			throw new DeployerException(e);
		}
	}

	/**
	 * Reads a data file of the work directory.
	 */
	public IData getFileAsIData(String folder, String fileName) throws DeployerException, IOException {
		File file = getWorkFile(folder, fileName);
		if (!file.exists()) {
			// A null folder shows in the message, for example "File not found: null/a.xml".
			throw new DeployerException("File not found: " + folder + "/" + fileName);
		}
		return getFileAsIData(file);
	}

	/**
	 * Reads a file in IData XML form, such as a server configuration file.
	 */
	public IData getFileAsIData(File file) throws DeployerException {
		IDataXMLCoder coder = new IDataXMLCoder();
		try {
			return coder.readFromFile(file);
		} catch (IOException e) {
			throw new DeployerException(e);
		}
	}

	/**
	 * Reads a file in IData XML form as Values.
	 */
	public Values getFileAsValues(File file) throws DeployerException {
		return Values.use(getFileAsIData(file));
	}

	/**
	 * Opens a file of folder of the work directory.
	 */
	public InputStream getFileAsStream(String folder, String fileName) throws DeployerException, IOException {
		// The caller closes the stream. A missing file throws FileNotFoundException here, not
		// DeployerException.
		return new BufferedInputStream(new FileInputStream(getWorkFile(folder, fileName)));
	}

	/**
	 * Copies the files of a folder, and with recursive its subfolders too, into the target.
	 * A source folder that does not exist copies nothing.
	 */
	public void copyFolder(File src, File target, boolean recursive) throws DeployerException {
		if (!src.isDirectory()) {
			return;
		}
		target.mkdirs();
		File[] files = src.listFiles();
		// listFiles gives null on an I/O error, and then nothing is copied and nothing is
		// reported.
		if (files == null) {
			return;
		}
		try {
			for (File f : files) {
				if (f.isDirectory()) {
					if (recursive) {
						copyFolder(f, new File(target, f.getName()), true);
					}
				} else {
					FileUtil.copyPreservingTimestamp(f, new File(target, f.getName()));
				}
			}
		} catch (IOException e) {
			throw new DeployerException(e);
		}
	}

	/**
	 * Reads a file as base64 text. A relative name is taken from the root directory. A missing
	 * file gives null, or an exception when mustExist is set.
	 */
	public String readBinaryFileAsBase64Content(String fileName, boolean mustExist) throws DeployerException {
		// A null or empty name returns null even when mustExist is set.
		if (fileName == null || fileName.length() == 0) {
			return null;
		}
		File file = new File(fileName);
		if (!file.isAbsolute()) {
			// Relative names resolve against the root directory, the source of the read.
			file = new File(rootDir, fileName);
		}
		if (!file.isFile()) {
			if (mustExist) {
				throw new DeployerException("File not found: " + fileName);
			}
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				// The whole file is held in memory before encoding.
				return Base64.getEncoder().encodeToString(in.readAllBytes());
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DeployerException(e);
		}
	}

	/**
	 * Writes base64 text as a binary file of this server. A relative name is taken from the
	 * server's home directory. An existing file is replaced only with overwrite.
	 */
	public void writeBase64ContentToBinaryFile(String fileName, String base64Content, boolean overwrite) throws DeployerException {
		if (base64Content == null) {
			return;
		}
		File file = new File(fileName);
		if (!file.isAbsolute()) {
			// Relative names resolve against the running server's home, not rootDir, because the
			// file is written on this server.
			file = new File(Server.getHomeDir(), fileName);
		}
		// An existing file without overwrite is kept silently, not reported as an error.
		if (file.exists() && !overwrite) {
			return;
		}
		// The absolute form always has a parent to create, even for a name without a directory.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(Base64.getDecoder().decode(base64Content));
			} finally {
				out.close();
			}
		} catch (IOException | IllegalArgumentException e) {
			// Malformed base64 throws IllegalArgumentException, which is reported as
			// DeployerException.
			throw new DeployerException(e);
		}
	}

	/**
	 * Unpacks an archive into the root directory.
	 */
	public void unzip(InputStream zipStream) throws DeployerException {
		// The root is created first, so an empty archive still leaves it and checkInside has a
		// directory to resolve against.
		rootDir.mkdirs();
		try {
			ZipInputStream zin = new ZipInputStream(zipStream);
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File file = new File(rootDir, entry.getName());
				// An entry such as "../x" fails the whole unzip. Entries already written stay on
				// disk.
				checkInside(rootDir, file);
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						Streams.pipe(zin, out, 8192, -1, false);
					} finally {
						// The output file is closed even when copying fails.
						out.close();
					}
				}
				zin.closeEntry();
			}
		} catch (IOException e) {
			throw new DeployerException(e);
		}
	}

	/**
	 * Packs the work directory into a zip file.
	 */
	public void createZip(File zipFile) throws DeployerException {
		try {
			OutputStream out = new FileOutputStream(zipFile);
			try {
				writeZip(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new DeployerException(e);
		}
	}

	/**
	 * Packs the work directory into a temporary stream.
	 */
	public FileUtil.TemporaryOutputStream getZipStream() throws DeployerException {
		try {
			// The stream is closed before it is returned, so the complete zip is in it for the
			// caller.
			FileUtil.TemporaryOutputStream out = FileUtil.TemporaryOutputStream.create(null);
			writeZip(out);
			out.close();
			return out;
		} catch (IOException e) {
			throw new DeployerException(e);
		}
	}

	private void writeZip(OutputStream out) throws IOException {
		ZipOutputStream zout = new ZipOutputStream(out);
		// A missing work directory still gives a valid, empty zip.
		if (workDir.isDirectory()) {
			addToZip(zout, workDir, "");
		}
		// finish, not close, so the caller's stream stays open for the caller to close.
		zout.finish();
	}

	private void addToZip(ZipOutputStream zout, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = prefix + f.getName();
			if (f.isDirectory()) {
				// Directory entries end in "/" so empty folders survive. Names are relative to the
				// work directory, such as "tasks/a.xml".
				zout.putNextEntry(new ZipEntry(name + "/"));
				zout.closeEntry();
				addToZip(zout, f, name + "/");
			} else {
				zout.putNextEntry(new ZipEntry(name));
				InputStream in = new FileInputStream(f);
				try {
					Streams.pipe(in, zout, 8192, -1, false);
				} finally {
					in.close();
				}
				zout.closeEntry();
			}
		}
	}

	/**
	 * Removes the work directory.
	 */
	public void clean() {
		clean(false);
	}

	/**
	 * Removes the work directory and, with includeRoot, the root directory too (the unpacked
	 * input of a partial contribution).
	 */
	public void clean(boolean includeRoot) {
		try {
			FileUtil.rmDir(workDir);
			// The root is removed only when it is a separate directory, since rmDir already took
			// the work directory.
			if (includeRoot && !rootDir.equals(workDir)) {
				FileUtil.rmDir(rootDir);
			}
		} catch (java.io.IOException e) {
			// cleanup failures are ignored
		}
	}

	private static void checkInside(File dir, File file) throws DeployerException {
		try {
			String base = dir.getCanonicalPath();
			// The trailing separator keeps a sibling such as "/tmp/work2" from passing as inside
			// "/tmp/work".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(base)) {
				throw new DeployerException("Invalid file name: " + file.getName());
			}
		} catch (IOException e) {
			throw new DeployerException(e);
		}
	}
}
