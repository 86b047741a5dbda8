package com.zallador.wsstack.deployer.impl.policy;

import com.zallador.wsstack.commons.config.DeployerConfigurationContext;
import com.zallador.wsstack.deployer.api.policy.PolicyMessage;
import com.zallador.wsstack.deployer.api.policy.WSSPolicyRepoListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;

/**
 * Stand-in for the web-service stack's policy repository: the WS-Policy files (*.policy,
 * *.xml) of the policies directory of the server's Axis2 repository, read with Neethi and
 * keyed by policy id (wsu:Id, else Name). A daemon thread looks at the directory every few
 * seconds (system property com.zallador.wsstack.policy.scanSeconds, default 5) and tells
 * the listeners of added, updated, deleted and discarded (unreadable, id-less or
 * duplicate-id) policy files.
 */
public class PolicyRepository {

	/** A policy file as last read. */
	private static final class Entry {
		final long lastModified;
		final long length;
		final String policyId;
		final Policy policy;

		Entry(long lastModified, long length, String policyId, Policy policy) {
			this.lastModified = lastModified;
			this.length = length;
			this.policyId = policyId;
			this.policy = policy;
		}
	}

	private final File directory;
	private final Map<File, Entry> files = new HashMap<File, Entry>();
	private final List<WSSPolicyRepoListener> listeners = new CopyOnWriteArrayList<WSSPolicyRepoListener>();
	private Thread watcher;

	PolicyRepository(File directory) {
		this.directory = directory;
		scan(false);
	}

	static File policiesDirectory() {
		URL repository = DeployerConfigurationContext.getConfigurationContext().getAxisConfiguration().getRepository();
		File repo;
		try {
			repo = repository == null ? new File(".") : new File(repository.toURI());
		} catch (Exception e) {
			repo = new File(repository.getPath());
		}
		return new File(repo, "policies");
	}

	public File getDirectory() {
		return directory;
	}

	/** Adds a listener and starts watching the directory, if not yet watching. */
	public synchronized void addRepositoryListener(WSSPolicyRepoListener listener) {
		listeners.add(listener);
		if (watcher == null) {
			final long interval = Long.getLong("com.zallador.wsstack.policy.scanSeconds", 5L) * 1000L;
			watcher = new Thread("WS policy repository watcher") {
				public void run() {
					while (!isInterrupted()) {
						try {
							Thread.sleep(interval);
						} catch (InterruptedException e) {
							return;
						}
						scan(true);
					}
				}
			};
			watcher.setDaemon(true);
			watcher.start();
		}
	}

	/** The policy with the given id, or null. */
	public synchronized Policy getPolicy(String policyId) {
		for (Entry e : files.values()) {
			if (e.policy != null && policyId.equals(e.policyId)) {
				return e.policy;
			}
		}
		return null;
	}

	public synchronized Collection<String> getPolicyIds() {
		Set<String> ids = new HashSet<String>();
		for (Entry e : files.values()) {
			if (e.policy != null) {
				ids.add(e.policyId);
			}
		}
		return ids;
	}

	private static String idOf(Policy p) {
		return p.getId() != null ? p.getId() : p.getName();
	}

	private boolean idTakenByOther(String id, File file) {
		for (Map.Entry<File, Entry> e : files.entrySet()) {
			if (!e.getKey().equals(file) && e.getValue().policy != null && id.equals(e.getValue().policyId)) {
				return true;
			}
		}
		return false;
	}

	/** Reads the directory; tells the listeners of the changes if notify is set. */
	synchronized void scan(boolean notify) {
		File[] list = directory.listFiles();
		Set<File> present = new HashSet<File>();
		if (list != null) {
			for (File f : list) {
				String n = f.getName().toLowerCase();
				if (!f.isFile() || !(n.endsWith(".policy") || n.endsWith(".xml"))) {
					continue;
				}
				present.add(f);
				Entry old = files.get(f);
				if (old != null && old.lastModified == f.lastModified() && old.length == f.length()) {
					continue;
				}
				List<PolicyMessage> messages = new ArrayList<PolicyMessage>();
				Policy policy = null;
				String id = null;
				try (InputStream in = new FileInputStream(f)) {
					policy = PolicyEngine.getPolicy(in);
					id = idOf(policy);
					if (id == null || id.trim().length() == 0) {
						messages.add(new PolicyMessage("the policy has no wsu:Id or Name", null));
						policy = null;
					} else if (idTakenByOther(id, f)) {
						messages.add(new PolicyMessage("another policy file has the id " + id, null));
						policy = null;
					}
				} catch (Exception e) {
					messages.add(new PolicyMessage("cannot read the policy: " + e.getMessage(), e));
					policy = null;
				}
				files.put(f, new Entry(f.lastModified(), f.length(), id, policy));
				if (!notify) {
					continue;
				}
				for (WSSPolicyRepoListener l : listeners) {
					if (policy == null) {
						l.handlePolicyFileDiscarded(id, f, null, messages);
					} else if (old == null || old.policy == null) {
						l.handlePolicyAdded(id, f, policy, messages);
					} else {
						l.handlePolicyFileUpdated(old.policyId, id, policy, f, messages);
					}
				}
			}
		}
		for (File f : new ArrayList<File>(files.keySet())) {
			if (!present.contains(f)) {
				Entry old = files.remove(f);
				if (notify && old.policy != null) {
					for (WSSPolicyRepoListener l : listeners) {
						l.handlePolicyFileDeleted(old.policyId, f, old.policy, Collections.<PolicyMessage>emptyList());
					}
				}
			}
		}
	}
}
