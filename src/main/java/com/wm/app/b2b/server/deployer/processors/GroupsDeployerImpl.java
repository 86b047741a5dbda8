/*
 * Moves user groups between a server and a deployment archive. extract initializes UserManager
 * offline from users.cnf when it is not yet initialized, then walks the group names and skips the
 * built-in groups. For each remaining group it builds a component with a reference to each member
 * user, plus an IData of groupname and userList stored under the component's name. Deletion calls
 * groupDelete on wm.server.access, groupUpdate is given as the add-or-update service, and
 * addGroupReference lets other assets reference a non-default group.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class GroupsDeployerImpl extends AbstractDeployerImpl {

	private static final String CONFIG_FILE = "users.cnf";

	public GroupsDeployerImpl() {
		super();
	}

	@Override
	public String getAssetImplementationType() {
		return "isgroup";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile(CONFIG_FILE);
	}

	@Override
	public List<ComponentConfig> extract(final FileHandler fileHandler, List<AcdlReportMessage> messages)  throws DeployerException {
		ArrayList<ComponentConfig> groupCfgs = new ArrayList<ComponentConfig>();
		Resources res = fileHandler.getResources();
		
        if (!UserManager.isInit()) {
        	try {
				// An initialization failure aborts the whole extract; a DeployerException is
				// rethrown as is, and any other exception is wrapped in one.
				UserManager.initOffline(res.getConfigFile(CONFIG_FILE));
			} catch (Exception e) {
				
				if(e instanceof DeployerException){
					throw (DeployerException) e;
				}
				else{
					throw new DeployerException(e);
				}
			}
        }
        
        String groupname = null;
        Enumeration groups = UserManager.listGroups(true);
    	Group group = null;
    	IData groupdata = null;
    	
        int successCount = 0;
        int failCount = 0;
        
        while(groups.hasMoreElements()) {
            groupname = (String)groups.nextElement();
            group = UserManager.getGroup(groupname);
            
            // A name whose group cannot be looked up is skipped without being counted as a success
            // or a failure.
            if(group != null) {
            	if(isDefaultGroup(groupname)){
            		continue;
            	}
            	
                // A fresh IData for each group keeps one group's fields from carrying into the
                // next.
                groupdata = IDataFactory.create();
                ComponentConfig config = null;
                try{
	                config = createComponentConfigForGroup(group, groupdata);
	                // The group's data is stored under the component's name, and the component is
	                // listed only if that storing succeeds.
	                addDataToZipFile(groupdata, config.getName(), fileHandler);
	                groupCfgs.add(config);
	                
	                successCount++;
                }catch(Exception ex){
    				handleErrorOnExtract(messages, ex, config);
    				
    				failCount++;
    			}
            }
        }
        handleSummaryOnExtract(messages, successCount, failCount);
		return groupCfgs;
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		IData out = executeService(getServiceInterfaceName(), "groupDelete",
				IDataFactory.create(new Object[][] { { "groupname", assetName } }));
		addDeleteMessageFromIData(messages, out, "message", assetId);
	}

	private ComponentConfig createComponentConfigForGroup(Group group, IData groupdata) throws DeployerException{
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName(
				"Group", group.getName()), getAssetImplementationType());
		componentCfg.setDisplayName(group.getName());

		Vector<String> users = group.membershipNames();
		
        for (String user : users) {
			// Always add a dependency
			UsersDeployerImpl.addUserReference(componentCfg, user);
        }
        
        // The array has one slot per member and keeps the membership order; for example, three
        // members give a three-element userList.
        String[] userList = new String[users.size()];
        users.toArray(userList);
        
        IDataCursor cur = groupdata.getCursor();
        // On a fresh cursor, insertAfter places groupname first and then userList after it.
        cur.insertAfter("groupname", group.getName());
        cur.insertAfter("userList", userList);
        cur.destroy();
        return componentCfg;
		
	}


	@Override
	protected String getOutputFolderName() {
		return "groups";
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.access";
	}

	@Override
	protected String getAddOrUpdateServiceName() {
		return "groupUpdate";
	}
	
	/** 
	 * Checks whether a group is a default group shipped with Integration Server
	 * @return true - if its a default group
	 */
    private static boolean isDefaultGroup(String group){
		// Exact, case-sensitive matches only, so "everybody" is not treated as a default group.
		if("Everybody".equals(group) || "Administrators".equals(group)
				|| "Anonymous".equals(group) || "Developers".equals(group)||
				"Replicators".equals(group)){
			return true;
		}
		return false;
	}
    
    public static void addGroupReference(ComponentConfig componentConfig, String group){
    	// A null, empty or blank name, or a default group, adds no reference; any other name adds
    	// a reference to the Group runtime component of that name.
    	if(group != null && group.trim().length() > 0){
    		//do not add default group reference
    		if(isDefaultGroup(group)){
    			return;
    		}
    		
    		componentConfig.addReference(group, DeployerUtils.formRuntimeComponentName(
				"Group", group), group, "run");
    	}    	
    }
    
	@Override
	protected boolean assetExists(String assetName) {
		// Checks the live UserManager for a group with this name.
		if( UserManager.getGroup(assetName) != null){
			return true;
		}
		return false;
	}

}
