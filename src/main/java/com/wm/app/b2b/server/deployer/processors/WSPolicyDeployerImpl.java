/*
 * Moves web-service policy files between a server's policy directory and a deployment archive.
 * extract scans the source policy directory for ".policy" files and reads each file's policy ID
 * with a StAX parser. It then builds a component config named after the file and copies the file
 * into the archive. deploy reads each component's file back from the archive's "wspolicies" folder
 * and writes it into the runtime policy directory. Both loops count successes and failures per
 * file, report each failure and finish with one summary message, so one bad file does not stop the
 * rest.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class WSPolicyDeployerImpl extends AbstractDeployerImpl {
	
	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		ArrayList<ComponentConfig> wsPolicyCfgs = new ArrayList<ComponentConfig>();
		int successCount = 0;
		int failCount = 0;
		// Declared outside the loop, so when a file fails, handleErrorOnExtract receives the
		// config built for the last file that succeeded, or null if none has yet.
		ComponentConfig componentCfg = null;
		// listFiles returns null if the directory is missing or unreadable, which is treated as
		// no files.
		File[] polciyFiles = getPolicyFiles(fileHandler);
		if (polciyFiles == null) {
			polciyFiles = new File[0];
		}
		for(int i = 0; i < polciyFiles.length; i++) {
			try {
				componentCfg = addWSPolicyComponentConfig(polciyFiles[i], fileHandler);
				wsPolicyCfgs.add(componentCfg);
				successCount++;
			} catch (Exception e) {
				handleErrorOnExtract(messages, e, componentCfg);
				failCount++;
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return wsPolicyCfgs;
	}
	
	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getWssPoliciesDir();
	}

	/**
	 * The filter matches the suffix case-sensitively, so "a.policy" is kept and "a.POLICY" is
	 * skipped; the result is null when listFiles cannot read the directory.
	 */
	private File[] getPolicyFiles(FileHandler fileHandler) {
		File policyDir = getConfigFile(fileHandler);
		return policyDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.endsWith(".policy")) {
					return true;
				}

				return false;
			}
		});
	}
	
	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		// Only components of type "iswspolicy" are deployed by this processor.
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		int successCount = 0;
		int failCount = 0;
		File dstDir = Server.getResources().getWssPoliciesDir();
		for (ComponentConfig component : components) {
			try {
				// In simulate mode nothing is written, but each component still counts as a
				// success in the summary.
				if (!isSimulate) {
					// the file name is the component name without its prefix
					String nameWithPrefx = component.getName();
					// The substring starts after the first dot, so a name such as "X.a.policy"
					// gives "a.policy"; with no dot, indexOf returns -1 and the whole name is
					// used.
					String outFileName = nameWithPrefx.substring(nameWithPrefx.indexOf('.') + 1);
					File outFile = new File(dstDir, outFileName);
					// Rejects names such as "../x" whose canonical path leaves the policy
					// directory, before any directory is created or any byte is written.
					if (!isInsideDir(dstDir, outFile)) {
						throw new IOException("Invalid policy file name: " + outFileName);
					}
					// Creates the policy directory on first deploy; the boolean result is ignored,
					// and a real failure shows up when the output stream is opened.
					dstDir.mkdirs();
					InputStream ins = getFileFromComponent(component, fileHandler, "wspolicies");
					OutputStream out = new FileOutputStream(outFile);
					Streams.pipe(ins, out, 8192, -1, false);
					ins.close();
					out.close();
				}
				successCount++;
			} catch (Exception ex) {
				handleErrorOnDeploy(messages, ex, component);
				failCount++;
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}
	
	@Override
	protected String getOutputFolderName() {
		return "wspolicies";
	}
	
	/**
	 * The ID is read first, so a parse error throws before any component is created or archive
	 * entry written. The component name is derived from the file name, which lets deploy recover
	 * that file name.
	 */
	private ComponentConfig addWSPolicyComponentConfig(File policyFile, FileHandler fileHandler) throws Exception {
		String policyID = getPolicyID(policyFile);
		ComponentConfig componentCfg = createComponentConfigForWSPolicy(policyID, policyFile.getName());
		addDataToZipFile(policyFile, componentCfg.getName(), fileHandler);
		return componentCfg;
	}
	
	@Override
	public String getAssetImplementationType() {
		return "iswspolicy";
	}
	
	/**
	 * Finds the first start element named Policy in the 2004/09 WS-Policy namespace and reads its
	 * Name attribute and its wsu Id attribute. Each value falls back on the other when it is null
	 * or blank. Returns null if no such element exists or both attributes are missing.
	 */
	public String getPolicyID(File policyFile) throws Exception {
		InputStream in = null;
		String name = null;
		String id = null;
		try {
			in = new FileInputStream(policyFile);
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// External entities are disabled, so the parser does not resolve entity references to
			// content outside the policy file.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

			XMLStreamReader reader = factory.createXMLStreamReader(in);
			while (reader.hasNext()) {
				int eventType = reader.next();
				// Event type 1 is XMLStreamConstants.START_ELEMENT; both the local name and the
				// namespace must match.
				if ((eventType == 1) && ("Policy".equals(reader.getLocalName()))
						&& ("http://schemas.xmlsoap.org/ws/2004/09/policy".equals(reader.getNamespaceURI()))) {

					name = reader.getAttributeValue(null, "Name");
					id = reader
							.getAttributeValue("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id");

					// For example, Name="p1" with no Id yields "p1", and Id="x" with a blank Name
					// yields "x".
					if ((name == null) || ("".equals(name.trim()))) {
						name = id;
					}
					if ((id == null) || ("".equals(id.trim()))) {
						id = name;
					}
					// Only the first matching Policy element is used.
					break;
				}
			}
			reader.close();
		} catch (XMLStreamException e) {
			// The stream error is rewrapped carrying only its message; extract's per-file catch
			// reports it and moves on.
			throw new Exception(new StringBuilder().append("Error reading the policy file: ").append(e.getMessage())
					.toString());
		} finally {
			if (in != null) {
				try {
					// A failure to close is ignored, so it cannot replace the returned ID or the
					// parse error.
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return id;
	}

	private ComponentConfig createComponentConfigForWSPolicy(String policyId, String policyFileName) {
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
				DeployerUtils.formRuntimeComponentName("WSPolicy", policyFileName), getAssetImplementationType());
		// The display name is the policy ID and is null when getPolicyID found none.
		componentCfg.setDisplayName(policyId);
		return componentCfg;
	}
	
	/**
	 * Compares canonical paths, with a separator appended to the base so that "/a/pol2/x" does not
	 * pass as inside "/a/pol". The directory itself never passes, and any IOException counts as
	 * outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	protected boolean assetExists(String assetName) {
		File policyDir = Server.getResources().getWssPoliciesDir();
		File policyFile = new File(policyDir, assetName);
		return isInsideDir(policyDir, policyFile) && policyFile.exists();
	}
	
	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages)
			throws DeployerException {
		File policyDir = Server.getResources().getWssPoliciesDir();
		File policyFile = new File(policyDir, assetName);
		// A name outside the directory is treated like a missing file and only produces a warning;
		// the outcome of delete selects the success or failure message.
		if (isInsideDir(policyDir, policyFile) && policyFile.exists()) {
			if (policyFile.delete()) {
				addDeleteMessage(messages, DeployerUtils.formatMessage("deleteAsset",
						new Object[] { assetId }), assetId);
			} else {
				addDeleteMessage(messages, DeployerUtils.formatMessage("unableToDeleteAsset",
						new Object[] { assetId }), assetId);
			}
		} else {
			addWarningMessage(
					messages,
					DeployerUtils.formatMessage("assetDoesNotExist",
							new Object[] { assetId }), assetId, getAssetImplementationType());
		}
	}
	
}
