/*
 * Sets up the repository at construction by reading the repository config file, choosing a server
 * setup from its mode parameter and registering a client factory over the local server. In
 * "standalone" mode a stand-alone server is created and set as the local server. In "shareinproc"
 * mode a shared server is created whose data-init callback opens an in-process FS engine and keeps
 * it in a field so that shutdown can close it. The overridden hooks only write journal log
 * entries, and recreateFail also deletes the stored data.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.app.repov4.IRepoDataInit;
import com.wm.app.repov4.RepoClient;
import com.wm.app.repov4.RepoServerFactory;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.server.IRemoteRepoServer;
import com.wm.data.IData;
import com.wm.driver.data.fs.FSData;
import com.wm.driver.data.fs.FSException;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedIOException;
import com.wm.util.RepositoryManager;

import java.io.IOException;
import java.util.Properties;

public class RepositoryManagerImpl extends RepositoryManager {
    
    // no REPOMGR0000 entry

    public static final int REPOMGR0001               = 1;
    public static final int REPOMGR0002               = 2;
    public static final int REPOMGR0003               = 3;
    public static final int REPOMGR0004               = 4;
    public static final int REPOMGR0005               = 5;
    public static final int REPOMGR0006               = 6;
    public static final int REPOMGR0007               = 7;
    
    /**
     * Set only in "shareinproc" mode; otherwise stays null.
     */
    private IRemoteRepoServer _inprocServer = null;
    /**
     * Filled only when the shared server runs its init callback through initInprocIData; shutdown
     * closes it and resets it to null.
     */
    private FSData _FSInprocEngine = null;   
    private RepositoryConfigFile repoConfig = null;
    
 	/**
     * Build a new RepositoryManager.
     */
    public RepositoryManagerImpl() throws Exception {
    	super();
        init();
    } // RepositoryManagerImpl()
    
    private void init()throws Exception {
 
        Properties prop = null;
        
        // read in the config file
		try {
			// A failure here is logged with the config file name and rethrown as a localized IO
			// exception, so the constructor fails.
			repoConfig = new RepositoryConfigFile(OutboundPasswordManager.getPasswordManager());
		} catch (Exception e) {
            //cannot open config file - log an error and throw
            JournalLogger.logInfo(2, 94, "repository4.cnf");
			throw new LocalizedIOException(ServerExceptionBundle.class, ServerExceptionBundle.REPO4_LOCAL_CFG_ERR,"");
		}
	    
		// get props from config file
		prop = repoConfig.getProperties(new Properties());

        // get the "mode"
        String mode   = repoConfig.getModeParm();	      
        
        // prop is assigned twice, so the anonymous classes below need this final copy of the same
        // reference.
        final Properties prop2 = prop;

         // Callback for the local server: init builds the data from the config properties and the
         // outbound password manager, and getStoreImpl hands back the local engine.
         IRepoDataInit initLocalObj = new IRepoDataInit() {
            public IData init() throws RepositoryException {
                    return RepositoryManagerImpl.this.initLocalIData(prop2, OutboundPasswordManager.getPasswordManager());
            }
             public Object getStoreImpl() throws RepositoryException {
                 return RepositoryManagerImpl.this.getLocalEngine();
             }
        };
        
        // create the default local server
        if(mode.equals("standalone")) { 
             try {
				setLocalServer(RepoServerFactory.createStdAloneServer(initLocalObj, prop));
             } catch(RepositoryException re) {
                 throw re;
             }
        }  
        if(mode.equals("shareinproc")) { 
            try {
                // getStoreImpl returns the field, which stays null until this callback's init has
                // run.
                IRepoDataInit initInprocObj = new IRepoDataInit() {
                    public IData init() throws RepositoryException {
                            return RepositoryManagerImpl.this.initInprocIData(prop2);
                    }
					public Object getStoreImpl() throws RepositoryException {
						return _FSInprocEngine;
					}
                };
                _inprocServer = RepoServerFactory.createSharedServer(initInprocObj, prop);
             } catch(RepositoryException re) {
                 throw re;
             }
        } 
        
		// now set up the repository client factory
		setClientFactory(new RepoClient(getLocalServer(), prop));
		
		// log completion of initialization
		JournalLogger.logInfo(17, 25);
        
    }

    /**
     * Opens the engine, attaches the outbound password manager and returns the engine's data,
     * keeping the engine in a field for shutdown.
     */
    private IData initInprocIData(Properties prop)throws RepositoryException {
        _FSInprocEngine = initIData(prop);
        _FSInprocEngine.setPasswordManager(OutboundPasswordManager.getPasswordManager());
        return _FSInprocEngine.getData();
    }
	
	/**
	 * Logs the failure message and then deletes the stored FS data for these properties.
	 */
	protected void recreateFail(Properties prop, Exception re) {
		JournalLogger.logCritical(6, 94, re.getMessage());
		// remove the stored data
		deleteFSData(prop);
	}
	
	protected void openExceptionMsg(Exception openException) {
		JournalLogger.logCritical(3, 94, openException.getMessage());
	}

	protected void renameMsg(String renamed) {
		//log an informational message about the rename
		JournalLogger.logInfo(5, 94, renamed);
	}
	
	protected void renameExceptionMsg(Exception ex2) {
		//log an error exception
		JournalLogger.logCritical(4, 94, ex2.getMessage());
	}
	
	/**
	 * Shuts down the repository and closes the in-process engine, if any.
	 */
	@Override
	public void shutdown() throws IOException, FSException {
		// The superclass shuts down first; nulling the engine afterwards makes a second shutdown
		// skip the close.
		super.shutdown();
		if (_FSInprocEngine != null) {
			_FSInprocEngine.close();
			_FSInprocEngine = null;
		}
	}
}
