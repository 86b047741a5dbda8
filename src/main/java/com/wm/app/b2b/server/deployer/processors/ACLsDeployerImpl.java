/*
 * Deployer for Integration Server ACLs with implementation type "isacl". extract loads users and
 * ACLs offline from the config files when their managers are not already running, skips the six
 * built-in ACLs and, for each other ACL, builds a ComponentConfig plus an IData holding its name,
 * allow list and deny list, which it writes through addDataToZipFile. Deploy and undeploy call
 * services of the wm.server.access interface: aclUpdate to add or update and aclDelete to remove.
 * Static helpers let other deployers reference an ACL, and getAssetReferences finds the package
 * that uses one.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class ACLsDeployerImpl extends AbstractDeployerImpl {

	private static final String CONFIG_FILE = "acls.cnf";
	private static final String USER_FILE = "users.cnf";
	
	public String getAssetImplementationType(){
		return "isacl";
	}
	
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile(CONFIG_FILE);
	}
	
	//extract
	
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		ArrayList<ComponentConfig> aclCfgs = new ArrayList<ComponentConfig>();
		
		Resources res = fileHandler.getResources();
		
		try {
			// Users are loaded before ACLs because createComponentConfigForACL later resolves
			// local groups through UserManager.
			if (!UserManager.isInit())
				UserManager.initOffline(res.getConfigFile(USER_FILE));
	
			if (!ACLManager.isRunning())
				ACLManager.initOffline(res.getConfigFile(CONFIG_FILE));
		} catch(Exception e) {
			// A DeployerException is rethrown unchanged, while other exceptions are wrapped so
			// callers see a single type.
			if(e instanceof DeployerException) {
				throw (DeployerException) e;
			}
			throw new DeployerException(e);
		}
		
		int successCount = 0;
		int failCount = 0;
		String aclname = null;
		Enumeration acls = ACLManager.groupKeys();
		IData acldata = null;

		while (acls.hasMoreElements()) {
			aclname = (String) acls.nextElement();
			ACLGroup acl = ACLManager.getGroup(aclname);
			// If there are eight group keys and six are the built-in ACLs, only the other two are
			// processed, which gives successCount 2 when both succeed.
			if (acl != null && (!isDefaultAcl(aclname))) {
				acldata = IDataFactory.create();
				ComponentConfig config = null;
				
				try{
					config = createComponentConfigForACL(acl,acldata);
					
					addDataToZipFile(acldata, config.getName(), fileHandler);
					aclCfgs.add(config);
					successCount++;
					
				} catch(Exception ex) {
					// config is still null here when createComponentConfigForACL itself threw; the
					// ACL counts as failed and the loop continues.
					handleErrorOnExtract(messages, ex, config);
					failCount++;
				}
			}
		}
		
		handleSummaryOnExtract(messages, successCount, failCount);
		
		return aclCfgs;
	}
	
	private ComponentConfig createComponentConfigForACL(ACLGroup acl, IData acldata) throws DeployerException {
		
		// The component name is formed from "Acl" and the ACL name, the same form addAclReference
		// uses, so references match extracted components.
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("Acl", acl.getName()), getAssetImplementationType());
	
		//set name
		componentCfg.setDisplayName(acl.getName());
	
		Vector<String> allow = new Vector<String>();
		Vector<String> deny = new Vector<String>();
	
		Enumeration groups = acl.getAllowList();
		while (groups.hasMoreElements()) {
			String name = (String) groups.nextElement();
	
			// Groups not starting with "local" are stored in cleaned form; local ones are resolved
			// through UserManager, and only those found add a group reference and appear in the
			// list.
			if (!name.startsWith("local")) {
				allow.add(ACLGroup.cleanGroupName(name));
			} else {
				Group grp = UserManager.getGroup(name);
				if (grp != null) {
					GroupsDeployerImpl.addGroupReference(componentCfg, grp.getName());
					allow.add(grp.getName());
				}
			}
		}
		groups = acl.getDenyList();
		while (groups.hasMoreElements()) {
			String name = (String) groups.nextElement();
	
			if (!name.startsWith("local")) {
				deny.add(ACLGroup.cleanGroupName(name));
			} else {
				Group grp = UserManager.getGroup(name);
				if (grp != null) {
					GroupsDeployerImpl.addGroupReference(componentCfg, grp.getName());
					deny.add(grp.getName());
				}
			}
		}
	
		String[] allowList = new String[allow.size()];
		allow.toArray(allowList);
		String[] denyList = new String[deny.size()];
		deny.toArray(denyList);
	
		// These three keys make up the data that extract writes for this ACL.
		IDataCursor cur = acldata.getCursor();
		cur.insertAfter("aclname", acl.getName());
		cur.insertAfter("allowList", allowList);
		cur.insertAfter("denyList", denyList);
		cur.destroy();
		return componentCfg;
	}
	
	//deploy
	
	protected String getOutputFolderName(){
		return "acls";
	}
	
	protected String getServiceInterfaceName(){
		return "wm.server.access";
	}
	
	protected String getAddOrUpdateServiceName(){
		return "aclUpdate";
	}
	
	//undeploy 
	
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// The ACL is deleted by name through the aclDelete service, and the "message" value of its
		// output is reported against the asset id.
		IData out = executeService(getServiceInterfaceName(), "aclDelete", IDataFactory.create(new Object[][] { { "aclname", assetName } }));
		addDeleteMessageFromIData(messages, out, "message", assetId);
	}
	
	/**
	 * True only when ACLManager currently holds a group with this name.
	 */
	protected boolean assetExists(String assetName) {
		if (ACLManager.getGroup(assetName)!=null)
			return true;
		else return false;
	}
	
	//"Administrators", "Anonymous", "Replicators", "Developers", "Default", "Internal"
	private static boolean isDefaultAcl(String acl) {
		if ("Administrators".equals(acl) || 
			"Anonymous".equals(acl) || 
			"Replicators".equals(acl) || 
			"Developers".equals(acl) ||
			"Default".equals(acl) ||
			"Internal".equals(acl)) {
			
			return true;
		} else return false;
	}
	
	/**
	 * Add ACL as a reference of the given package
	 * @param acl
	 */
	public static void addAclReference(ComponentConfig componentConfig, String acl) {		
		// Null, blank and built-in ACL names add no reference.
		if (acl != null && acl.trim().length()>0 
			&& !isDefaultAcl(acl)) {
			String name = DeployerUtils.formRuntimeComponentName("Acl", acl);
			componentConfig.addReference(name, name, name, "run");
		}
	}

	public List<IData> getAssetReferences(IData[] assets, List<AcdlReportMessage> messages) throws DeployerException{
		ArrayList<IData> references = new ArrayList<IData>();
		for(IData asset : assets) {
			String type = IDataUtil.getString(asset.getCursor(), "type");
			// Items of other types are skipped, and each matching ACL yields at most one
			// reference: the package that ACLManager reports as using it, given type ispackage and
			// the original asset id.
			if(this.getAssetImplementationType().equals(type)) {
				String id = IDataUtil.getString(asset.getCursor(), "id");
				String assetName = this.getNameFromAssetId(id);
				String pkg = ACLManager.getAclInUsePackage(assetName);
				if(pkg != null) {
					IData data = DeployerUtils.createGetReferencesIData(
							DeployerUtils.formComponentName(
									DeployerUtils.formRuntimeComponentName(
											"ISPackage", pkg)), 
											pkg, "ispackage", pkg, "ispackage", id);
					references.add(data);
				}
			}
		}
		return references;
	}
}
