package com.zallador.deployer.common.persistence.impl;

import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.zallador.deployer.common.persistence.DeliveredArtifact;
import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.deployer.common.persistence.PersistenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the deployer's file persistence manager. Delivered artifacts are kept as
 * delivered/&lt;deploymentId&gt;/&lt;n&gt;/acdl and binary; checkpointed ones as
 * checkpoint/&lt;checkpointId&gt;/&lt;n&gt;/content with their id, type and missing flag in
 * artifact.properties. Persisting reads the given streams to the end and closes them;
 * retrieved artifacts carry streams opened on the files, for the caller to close.
 */
public class FilePersistenceManager implements PersistenceManager {

	private final File root;

	public FilePersistenceManager(String path) throws PersistenceException {
		root = new File(path);
		if (!root.isDirectory() && !root.mkdirs()) {
			throw new PersistenceException("cannot create persistence directory " + root);
		}
	}

	private File dir(String kind, String id) throws PersistenceException {
		if (id == null || id.length() == 0 || id.indexOf('/') >= 0 || id.indexOf('\\') >= 0 || id.startsWith(".")) {
			throw new PersistenceException("bad " + kind + " id: " + id);
		}
		return new File(new File(root, kind), id);
	}

	private static void copy(InputStream in, File to) throws IOException {
		try (InputStream i = in; OutputStream out = new FileOutputStream(to)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = i.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		}
	}

	private static void delete(File f) throws IOException {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		if (f.exists()) {
			Files.delete(f.toPath());
		}
	}

	private static File[] entries(File dir) {
		File[] entries = dir.listFiles();
		if (entries == null) {
			return new File[0];
		}
		java.util.Arrays.sort(entries, (a, b) -> Integer.compare(index(a), index(b)));
		return entries;
	}

	private static int index(File f) {
		try {
			return Integer.parseInt(f.getName());
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	public synchronized void persistDeliveredArtifacts(String deploymentId, List<DeliveredArtifact> artifacts)
			throws PersistenceException {
		File dir = dir("delivered", deploymentId);
		try {
			delete(dir);
			int i = 0;
			for (DeliveredArtifact a : artifacts) {
				File d = new File(dir, String.valueOf(i++));
				if (!d.mkdirs()) {
					throw new IOException("cannot create " + d);
				}
				if (a.getAcdl() != null) {
					copy(a.getAcdl(), new File(d, "acdl"));
				}
				if (a.getBinary() != null) {
					copy(a.getBinary(), new File(d, "binary"));
				}
			}
		} catch (IOException e) {
			throw new PersistenceException("cannot persist the artifacts of deployment " + deploymentId, e);
		}
	}

	public synchronized List<DeliveredArtifact> retrieveDeliveredArtifacts(String deploymentId)
			throws PersistenceException {
		List<DeliveredArtifact> list = new ArrayList<DeliveredArtifact>();
		try {
			for (File d : entries(dir("delivered", deploymentId))) {
				File acdl = new File(d, "acdl");
				File binary = new File(d, "binary");
				list.add(new DeliveredArtifact(acdl.isFile() ? new FileInputStream(acdl) : null,
						binary.isFile() ? new FileInputStream(binary) : null, d));
			}
		} catch (IOException e) {
			throw new PersistenceException("cannot read the artifacts of deployment " + deploymentId, e);
		}
		return list;
	}

	public synchronized void deleteDeliveredArtifacts(String deploymentId) throws PersistenceException {
		try {
			delete(dir("delivered", deploymentId));
		} catch (IOException e) {
			throw new PersistenceException("cannot delete the artifacts of deployment " + deploymentId, e);
		}
	}

	public synchronized void persistCheckpointedArtifacts(String checkpointId, List<CheckpointedArtifact> artifacts)
			throws PersistenceException {
		File dir = dir("checkpoint", checkpointId);
		try {
			delete(dir);
			int i = 0;
			for (CheckpointedArtifact a : artifacts) {
				File d = new File(dir, String.valueOf(i++));
				if (!d.mkdirs()) {
					throw new IOException("cannot create " + d);
				}
				Properties p = new Properties();
				if (a.getId() != null) {
					p.setProperty("id", a.getId());
				}
				if (a.getArtifactType() != null) {
					p.setProperty("artifactType", a.getArtifactType());
				}
				p.setProperty("isMissingArtifact", String.valueOf(a.isMissingArtifact()));
				try (OutputStream out = new FileOutputStream(new File(d, "artifact.properties"))) {
					p.store(out, null);
				}
				if (a.getContent() != null) {
					copy(a.getContent(), new File(d, "content"));
				}
			}
		} catch (IOException e) {
			throw new PersistenceException("cannot persist checkpoint " + checkpointId, e);
		}
	}

	public synchronized List<CheckpointedArtifact> retrieveCheckpointedArtifacts(String checkpointId)
			throws PersistenceException {
		List<CheckpointedArtifact> list = new ArrayList<CheckpointedArtifact>();
		try {
			for (File d : entries(dir("checkpoint", checkpointId))) {
				Properties p = new Properties();
				try (InputStream in = new FileInputStream(new File(d, "artifact.properties"))) {
					p.load(in);
				}
				File content = new File(d, "content");
				list.add(new CheckpointedArtifact(p.getProperty("id"), p.getProperty("artifactType"),
						Boolean.parseBoolean(p.getProperty("isMissingArtifact")),
						content.isFile() ? new FileInputStream(content) : null, content));
			}
		} catch (IOException e) {
			throw new PersistenceException("cannot read checkpoint " + checkpointId, e);
		}
		return list;
	}

	public synchronized void deleteCheckpointedArtifacts(String checkpointId) throws PersistenceException {
		try {
			delete(dir("checkpoint", checkpointId));
		} catch (IOException e) {
			throw new PersistenceException("cannot delete checkpoint " + checkpointId, e);
		}
	}
}
