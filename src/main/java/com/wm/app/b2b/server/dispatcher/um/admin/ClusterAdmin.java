package com.wm.app.b2b.server.dispatcher.um.admin;

import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.nAdminAPI.nBaseAdminException;
import com.pcbsys.nirvana.nAdminAPI.nClusterMemberConfiguration;
import com.pcbsys.nirvana.nAdminAPI.nClusterNode;
import com.pcbsys.nirvana.nAdminAPI.nRealmACLEntry;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;

/**
 * A helper class which will create a cluster
 *
 */
public class ClusterAdmin
{
    private String _clusterName;
    private String[] _realmList;
    private nRealmNode realmNodes[];
    private String realmString;
    
    /**
     * constructor
     * 
     * @param clusterName name of cluster; a default name is used if null
     * @param realmList urls of the member realms, at least two
     */
    public ClusterAdmin(String clusterName, String[] realmList) throws Exception
    {
    	// A null cluster name falls back to the default.
    	if (clusterName == null) clusterName = "ISUMCluster";
    	if (realmList == null)
    		throw new Exception("missing required parameter: realm list");
    	// Fewer than two realms is rejected here, before any connection is opened.
    	if (realmList.length < 2)
    		throw new Exception("realm list must contain at least two URLs");
    	
		_clusterName = clusterName;
		_realmList = realmList;
		init();
    }
    
    /**
     * Connect to all member realms
     * 
     */
    private void init()throws Exception
    {
        //try to connect to all realm, break if we are unable to connect to any one of them
        realmNodes = new nRealmNode[_realmList.length];
        int i = 0;
        try
        {
            // Connects in list order; the first realm that cannot be reached ends the loop and its
            // exception goes to the caller.
            for (; i < _realmList.length; i++)
                realmNodes[i] = new nRealmNode(new nSessionAttributes(_realmList[i]));
            
            realmString = _realmList[0];
            for (int i1 = 1; i1 < _realmList.length; i1++)
            {
            	realmString += "," + _realmList[i1];
            }
        }
        catch (Exception e)
        {
            throw e;
        }
    }
    
    /**
     * Close the connections to all realms
     */
    public void shutdown()
    {
        //close all connection
        if (realmNodes != null)
            for (int i = 0; i < realmNodes.length; i++)
                realmNodes[i].close();
    }
    

    
    public void createCluster()throws Exception
    {
        // The cluster must exist before the permissions are changed on the first realm.
        create();
        setFullPermissionsOnRealm();
    }
    
    /**
     * Create the Cluster
     */
    private void   create() throws Exception
    {
        nClusterMemberConfiguration[] config = new nClusterMemberConfiguration[realmNodes.length];
        try
        {
            for (int i = 0; i < realmNodes.length; i++)
                config[i] = new nClusterMemberConfiguration(realmNodes[i], true);
         
        nClusterNode.create(_clusterName, config);
        }
        catch (Exception e)
        {
            throw e;
        }
    }
    
    /**
     * Set Full Permissions for Everyone on the first realm
     */
    private void setFullPermissionsOnRealm() throws Exception
    {
        try
        {
            // Grants full privileges to the "Everyone" entry of the first realm only.
            nRealmACLEntry entry = (nRealmACLEntry)realmNodes[0].getACLs().find("Everyone");
            entry.setFullPrivileges(true);
            realmNodes[0].modRealmACLEntry(entry);
        } 
        catch (nBaseAdminException e) 
        {
            e.printStackTrace();
            throw e;
        }
    }
 
    public static void main(String[] args ) throws Exception
    {
    	String cname = "testCluster";
    	String[] rlist = {
    					  "nsp://localhost:9000",
    					  "nsp://localhost:9002",
    					  "nsp://localhost:9003"    					  
    					 };
    	ClusterAdmin ca = null;
    	
    	try
    	{
    		ca = new ClusterAdmin(cname, rlist); 
    		ca.createCluster();
    	}
    	finally
    	{
	        // Shutdown runs even when cluster creation fails, but only if the constructor
	        // returned.
	        if (ca != null) ca.shutdown();
    	}
    	System.exit(0);
    }
}
