package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.template.Reporter;

import java.io.File;
import java.io.IOException;

/** 
* The FlowManager is the storage and retrieval manager for FlowSvcs
*
*/ 

public class FlowManager 
{

	//
	// Class data
	//

        /* True if FlowManager is running */
        static boolean running = false;
        
	//
	// Public methods
	//
	
	/**
	* Initializes the global FlowManager
	*
	*/
	
	public static void init()
	{
          // The guard makes repeated init calls harmless; the start message is logged only once
          // until terminate resets the flag.
          if (!running) 
          {
            JournalLogger.logInfo(4,25);
            running = true;
          }
	}
	
	/**
	* Terminates the global FlowManager
	*
	*/
	
	public static void terminate()
	{
		running = false;
	}
	
	    /**
     * Saves a flow Service to disk. It registers
     * the svc if it is not already registered. It takes the pkg and ns name
     * from the service supplied.
     *
	 * @throws ServiceSetupException
     */
    public static void saveFlow (BaseService fs) throws ServiceSetupException
    {
        // The casts require fs to be a FlowSvcImpl whose package is a server Package.
        saveFlow((Package)fs.getPackage(), ((FlowSvcImpl)fs).getFlowRoot(),  fs.getNSName());
    }

    /**
     * Saves the flow with the supplied NSName in the supplied Package. It
     * registers the flow if it's not already regsitered.
     *
	 * @throws ServiceSetupException
     */
    public static void saveFlow (Package pkg, FlowRoot fr, NSName name) throws ServiceSetupException
    {
        File flowDir = pkg.getStore().getNodePath(name);
        File flow = new File(flowDir, "flow.xml");
        BaseService svc = Namespace.getService(name);
        
        // update of existing flow
        if (fr != null) 
        {
            if (svc != null) 
            {
                // An existing flow.xml that cannot be written is reported before anything is
                // renamed or overwritten.
                if (flow.exists() && !flow.canWrite())
                {
                	// lock the node as the system user before reporting the read-only file
                	NSLockManager.lock(name.getFullName(), "WM_NS_SYSTEM_USER", com.wm.app.b2b.server.ServerAPI.getServerName());

                    Object [] args;
                    // The canonical path is preferred for the message; the absolute path is used
                    // when resolving it fails.
                    try { args = new Object[] { flow.getCanonicalPath() }; }
                    catch (IOException fse) { args = new Object[] { flow.getAbsolutePath() }; }
                    throw new ServiceSetupException(ServiceSetupExceptionBundle.class, 
                        ServiceSetupExceptionBundle.READ_ONLY_FLOW_XML,"",args);
                }
                // unlock 
                NSLockManager.systemUnLock(name.getFullName(), false);
            }
            
            // back up an existing flow.xml and write the new one
            try
            {
                if (flow.exists()) 
                {
                    // The previous version is kept as flow.xml.bak before the template writes a
                    // new flow.xml.
                    flow.renameTo(new File (flowDir, "flow.xml.bak"));
                    flow = new File(flowDir, "flow.xml");
                }
                else
                    flowDir.mkdirs();
                
                // The template is always lib/flow.tmpl under the server home directory, and output
                // is written as UTF8.
                File tmpl = new File(Server.getHomeDir(), 
                                  "lib"+File.separator+"flow.tmpl");

                String encoding = "UTF8";

                Reporter rep = new Reporter(tmpl.getName(), new File(tmpl.getParent()), encoding);
                
                Values repV = fr.getValues();
                
                // Adds the isroot entry to the values handed to the template.
                repV.put("isroot","x");
                
                rep.reportToFile(flow, repV);
                
            } catch (IOException ioe) {
                // Any IOException from the backup, template load or write is reported as this one
                // error, without the original cause.
                throw new ServiceSetupException(ServiceSetupExceptionBundle.class, 
                        ServiceSetupExceptionBundle.UNABLE_TO_WRITE_TO_FLOW_XML,"");
            }

        }
        // A new service is built from fr, so fr must be non-null whenever the name is not yet
        // registered.
        if (svc == null) // unregistered
        {
            svc = new FlowSvcImpl(pkg, name, 
                              Values.use(pkg.getStore().getDescription(name)));
            ((FlowSvcImpl)svc).setParentWSD(fr.getParentWSD());
            ((FlowSvcImpl)svc).setFlowRoot(fr); // use supplied flow
            
            // The overload with the extra flag is used only when the store has no description for
            // this name yet.
            if (pkg.getStore().descriptionExists(name)) 
            {
                // description already exists in the store
                PackageManager.registerBaseService(pkg, svc);
            } 
            else 
            {
                PackageManager.registerBaseService(pkg, svc, true);
            }
        } 
        else // registered
        {
            ((FlowSvcImpl)svc).setFlowRoot(fr); // use supplied flow
        }       
    }
    
	/**
	* Creates a flow Service from a Values object, a persisted FlowSvc.
	*
	*/
	
	public static BaseService create(Values vals)
	{
          // A null persisted value gives null rather than a service.
          if (vals == null) 
          {
            return null;
          } 
          else 
          {
                return new FlowSvcImpl(vals);
          }
	}

	/** 
	* Creates and validates a new FlowSvcImpl
	*
	*/
	
	public static BaseService create(Package pkg, NSName name, Values vals)
	{
          // Construction or validation failures are logged and turned into null, so callers must
          // check the result.
          try {
            FlowSvcImpl fs = new FlowSvcImpl(pkg, name, vals);
            fs.validate();

            return fs;
          } catch (Exception e) {
            Server.logError(e);
            return null;
          }
	}
	
	public static FlowRoot getFlowByName(NSName name) {
	    // this might have the flowroot in it already.
	    NSService svc = Namespace.getService(name);
	    // Gives null both for unknown names and for names bound to services that are not flows.
	    if (svc != null && svc instanceof FlowSvcImpl)
	    	return ((FlowSvcImpl)svc).getFlowRoot();
	    else
	        return null;
	}
	
}
