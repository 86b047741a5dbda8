/*
 * Extracts user accounts into component records and deploys them back through the server's access
 * services. Extraction makes sure the user manager is initialized, reading users.cnf offline if
 * needed, and skips four built-in accounts. For each remaining user it zips an IData of username,
 * password, group list and digest flag. The matching ComponentConfig carries group references, the
 * digest flag and, when digest is allowed, a secure property holding the stored digest password.
 * Deployment calls userUpdate with each IData, and when the digest flag property is true it stores
 * the password property under "wm.is.digest." plus the username. Each user's failure is counted
 * and reported in a summary.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class UsersDeployerImpl extends AbstractDeployerImpl{
	private static final String CONFIG_FILE="users.cnf";
	private static final String KEY_USERNAME="username";
	private static final String KEY_PASSWD="password";
	private static final String KEY_GROUP_LIST="groupList";
    private static final String KEY_ALLOW_DIGEST_AUTH="allowDigestAuth";

	public UsersDeployerImpl() {
	}

	/**
	 *
	 * @return Type of asset implemented by implementation class.
	 *
	 */
	@Override
	public String getAssetImplementationType() {
		return "isuser";
	}
	/**
	 * Method returning the config file object
	 */
	@Override
	protected File getConfigFile(FileHandler fileHandler){
		// Resolves users.cnf through the resources' config location; extract uses the same file
		// for offline initialization.
		return fileHandler.getResources().getConfigFile(CONFIG_FILE);
	}


	 /**
     * @param fileHandler FileHandler for managing files.
     * @param messages list to which report messages are added.
     * @return list of component configs corresponding to the extracted assets.
     */
    @Override @SuppressWarnings("unchecked")
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)throws DeployerException {
    	ArrayList<ComponentConfig> userCfgs = new ArrayList<ComponentConfig>();
        Resources res=fileHandler.getResources();
    	//Initialize from config file if UserManager object doesn't initialized
        if (!UserManager.isInit()){
        	try {
                // Initialization runs only when the manager is not yet initialized, so a live
                // server's user data is used as is.
                UserManager.initOffline(res.getConfigFile(CONFIG_FILE));
            } catch (Exception e) {
                // A DeployerException is rethrown unchanged and anything else is wrapped, so
                // extract throws only DeployerException.
                if(e instanceof DeployerException){
                    throw (DeployerException)e;
                }else{
                    throw new DeployerException(e);
                }
            }
        }

        String username=null;
        Enumeration users=UserManager.listUsers(true);
        User user=null;
        IData userdata=null;
        int successCount=0;
        int failCount=0;
        while(users.hasMoreElements()){
        	username=(String)users.nextElement();
        	// A name that yields no User is skipped without being counted as either success or
        	// failure.
        	user=UserManager.getUser(username);
        	//Ignore default users
        	if(user!=null && !isDefaultUser(username)){
        		// A fresh IData per user, because createComponentConfigForUser fills it in place.
        		userdata=IDataFactory.create();
        		// Null until creation succeeds, so a failure while building the config reports a
        		// null config.
        		ComponentConfig config=null;
        		try {
                    //Create componentCfg from the user
                    config= createComponentConfigForUser(user,userdata);
                    //Use fileHandler to zip the idata
                    addDataToZipFile(userdata, config.getName(), fileHandler);
                    //Add user componetcfg to return list
                    userCfgs.add(config);
        			successCount++;
                } catch (Exception ex) {
                    handleErrorOnExtract(messages, ex, config);
                    failCount++;
                }
            }
        }
        handleSummaryOnExtract(messages, successCount, failCount);

        return userCfgs;
    }

   /**
    * Create a component Configuration for specified user.
    * @throws Exception
    */
    private ComponentConfig createComponentConfigForUser(User user, IData userdata) throws Exception{
    	ComponentConfig componentCfg=null;
    	componentCfg=ComponentConfigFactory.createComponentConfig(
    			DeployerUtils.formRuntimeComponentName("User", user.getName()),
    			getAssetImplementationType());
    	componentCfg.setDisplayName(user.getName());
    	// Each group membership becomes a reference through GroupsDeployerImpl.addGroupReference;
    	// the same names go into the zipped group list.
    	Vector<String> groups=user.membershipNames();
    	for(String group:groups){
    		GroupsDeployerImpl.addGroupReference(componentCfg, group);
    	}
        PropertyConfig propConfig = null;
        String[] groupList = null;
        boolean allowDigestAuth = user.isAllowDigestAuth();
        propConfig = new PropertyConfig(KEY_ALLOW_DIGEST_AUTH, String.valueOf(allowDigestAuth), getDisplayName(KEY_ALLOW_DIGEST_AUTH));
        componentCfg.addProperty(propConfig);
        componentCfg.addProperty(propConfig);

    	//Add any other attributes necessary as a property
        if (user.isAllowDigestAuth()) {
            //password Property
            WmSecureString securePasswd = OutboundPasswordManager.retrievePassword("wm.is.digest." + user.getName());
            // Marked secure so the digest password is handled as a protected property rather than
            // a plain value.
            propConfig = new PropertyConfig(KEY_PASSWD, securePasswd.toString(), getDisplayName(KEY_PASSWD));
            propConfig.setSecure(true);
            componentCfg.addProperty(propConfig);
        }

    	//Copy groups Vector into a String array. To use it in File services
        groupList= new String[groups.size()];
    	groups.toArray(groupList);

    	IDataCursor cur=userdata.getCursor();
    	cur.insertAfter(KEY_USERNAME, user.getName());
    	cur.insertAfter(KEY_PASSWD, user.getPassword());
    	cur.insertAfter(KEY_GROUP_LIST, groupList);
        // Stored as a boolean, while the component property holds the same flag as a String.
        cur.insertAfter(KEY_ALLOW_DIGEST_AUTH, allowDigestAuth);
    	cur.destroy();
    	return componentCfg;
    }

    /**
     * Deploys all component in the composite that have the same asset
     * implementation type as the processor.
     * @param composite CompositeConfig containing the components that need to be
     * deployed.
     * @param fileHandler FileHandler through which the components as ACDL can be
     * read.
     */
    @Override
    public void deploy(CompositeConfig composite, FileHandler fileHandler, List<AcdlReportMessage> messages)throws DeployerException {
    	List<ComponentConfig> components=composite.getComponents(getAssetImplementationType());
    	int successCount=0,failCount=0;
    	IData data=null;
        String dirNm=getOutputFolderName();

    	for(ComponentConfig component:components){
    		try {
				// Reads back the IData that extract zipped under this component's name in the
				// "users" folder.
				data=getIDataFromComponent(component, fileHandler, dirNm);
				IDataCursor cur=data.getCursor();
				// The username read here becomes the key suffix for the digest password stored
				// below.
				String name= IDataUtil.getString(cur, "username");
				// The same userUpdate service handles both new and existing users, so no existence
				// check is made first.
				executeService(getServiceInterfaceName(),getAddOrUpdateServiceName(), data, component, messages);
				// Boolean.parseBoolean treats anything other than "true" (in any case) as false,
				// so the password is then not stored.
				boolean allowDigestAuth = Boolean.parseBoolean(component.getProperty(KEY_ALLOW_DIGEST_AUTH).getValue());
				if(allowDigestAuth){
					String passwd = component.getProperty(KEY_PASSWD).getValue();
					// Runs only after userUpdate succeeded; a failure here still counts this user
					// as failed, though the user update has already been applied.
					OutboundPasswordManager.storePassword("wm.is.digest."+name, new WmSecureString(passwd));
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
		return "users";
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.access";
	}

	@Override
	protected String getAddOrUpdateServiceName() {
		return "userUpdate";
	}

	/**
	 * These four built-in account names are never extracted and never referenced.
	 */
	private static boolean isDefaultUser(String user){
		if("Administrator".equals(user) || "Default".equals(user) || "Replicator".equals(user) ||"Developer".equals(user))
			return true;
		return false;
	}

    public static void addUserReference(ComponentConfig componentConfig, String user) {
    	// Null, blank and built-in user names add no reference; any other name gets a "run"
    	// reference to its User component.
    	if(user!=null && user.trim().length()>0 && !isDefaultUser(user))
    		componentConfig.addReference(user, DeployerUtils.formRuntimeComponentName("User", user),user, "run");
    }

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// Deletes by username; the service's "message" output is reported against the asset id.
		IData out=executeService(getServiceInterfaceName(), "userDelete",
				IDataFactory.create(new Object[][] { { KEY_USERNAME, assetName } }));
		addDeleteMessageFromIData(messages, out,"message", assetId);
	}

	@Override
	protected boolean assetExists(String assetName) {
		// Existence depends only on whether the user manager returns a User for this name.
		if(UserManager.getUser(assetName)!=null)
			return true;
		return false;
	}
}
