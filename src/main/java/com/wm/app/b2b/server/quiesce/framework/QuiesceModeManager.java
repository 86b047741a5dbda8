package com.wm.app.b2b.server.quiesce.framework;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.PortManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *Controls all the preparation, pre-requisites and validations needed before going into Quiesce mode & accepting requests.
 *Delegates the specific asset handling needed to transition into quiesce mode to different asset hanlders/ managers.
 */
public final class QuiesceModeManager {
	/**
	 * Created eagerly when the class loads, so the constructor reads and clears the mode property
	 * exactly once.
	 */
	private static QuiesceModeManager qManager = new QuiesceModeManager();
	
	// list of quiesce asset handlers
	private Map<AssetType, List<QuiesceAssetHandler>> assetHandlerMap = new HashMap<AssetType, List<QuiesceAssetHandler>>();
	
	// indicator to represent whether IS is currently running in quiesce mode or not
	boolean isInQuiesceMode = false;
	
	//server resources, used to locate the quiesce configuration file
	public Resources resources;
	
	/**
	 * Only the alias is stored. The port key and package are looked up again on each call, because
	 * they can change.
	 */
	private String qPortAlias; //portAlias of the quiesce port. used as unique identifier across interface packages.
		
	/*
	 * Private constructor for QuiesceModeManager class. This private constructor avoids instantiation
	 * of this class outside this class.
	 */
	private QuiesceModeManager() {
		
		// The startup flag is consumed here: it is read once and then cleared, so a later restart
		// does not start quiesced unless the property is set again.
		String mode = Config.getProperty(QuiesceModeConstants.QUIESCE_MODE_INDICATOR);
		if(mode != null) {
			// Only the exact lowercase "true" enables quiesce mode. Any other non-null value means
			// active.
			this.isInQuiesceMode = "true".equals(mode);
			Config.setProperty(QuiesceModeConstants.QUIESCE_MODE_INDICATOR, null);
		}else {
			this.isInQuiesceMode = false;
		}
	}
	
	/**
	 * returns instance of this class
	 * @return an instance of this class
	 */
	public static QuiesceModeManager getInstance() {
		return qManager;
	}
	

	public boolean isQuiesceMode() {
		return isInQuiesceMode;
	}
	
	/**
	 * sets whether IS is running in Quiesce mode or not.
	 * @param quiesce true if IS server is in quiesce mode otherwise false.
	 */
	public void setQuiesceMode(boolean quiesce){
		isInQuiesceMode = quiesce;
	}
	
	/**
	 * Intialize quiesce mode manager instance with resources and the stored quiesce configuration.
	 * @throws QuiesceException 
	 */
	public void initialize() throws QuiesceException {
		// Must run before setQuiescePort or the config is saved, since both use resources to find
		// the file.
		resources = new Resources(Server.getHomeDir(), true);
		readQuiesceConfig();
		JournalLogger.logDebugPlus(1, 145);		
	}
			
	/*
	 * Reads the quiesce port alias from the quiesce configuration file, if present.
	 */
	private void readQuiesceConfig() throws QuiesceException {
		File configfile = this.resources.getQuiesceConf();
		// A missing, non-regular or empty file leaves the alias unchanged, which is null on first
		// start.
		if(configfile != null && configfile.exists() && configfile.isFile() && configfile.length() > 0) {
			IDataXMLCoder reader = new IDataXMLCoder();
			try {
				IData quiesceConfig = reader.readFromFile(configfile);
				
				String quiescePortAlias;
				if(quiesceConfig != null ) {
					// Missing keys yield null, which getQuiescePort treats as having no quiesce
					// port.
					quiescePortAlias = IDataUtil.getString(quiesceConfig.getCursor(), QuiesceModeConstants.PORT_ALIAS);
					this.qPortAlias = quiescePortAlias;
				}
            } catch (IOException e) {
            	throw new QuiesceException(e);
            }
		}	
	}

	
	/**
	 * Registers an interested quiesce mode asset handler.
	 *
	 * @param handler an instance of QuiesceAssetHandler.
	 */
	public void registerHandler(QuiesceAssetHandler handler) {
		
		// A handler is filed once under the type it reports at registration. A null type means it
		// is silently ignored.
		AssetType type = handler.interestedAssetType();
		
		if (type == null) {
			return;
		}
		
		// Handlers run in registration order within each type. Registering the same handler twice
		// makes it run twice.
		if (this.assetHandlerMap.containsKey(type)) {
			
			List<QuiesceAssetHandler> lHandlers = this.assetHandlerMap.get(type); 
			
			if (lHandlers != null) {
				lHandlers.add(handler);
			} else {
				lHandlers = new ArrayList<QuiesceAssetHandler>();
				lHandlers.add(handler);
			}
			this.assetHandlerMap.put(type, lHandlers);
		} else {
			List<QuiesceAssetHandler> lHandlers = new ArrayList<QuiesceAssetHandler>();
			lHandlers.add(handler);
			this.assetHandlerMap.put(type, lHandlers);
		}
		JournalLogger.logDebugPlus(3, 145, new Object[]{handler, type});
	}
		
    /**
     * Takes the IS into quiesce mode. <br>
     * <p>Algo:
	 *   <ul>
	 *     <li> When participants register, they record the asset type they support. Asset handling & transition order is handled based on the enum values in {@link AssetType}.
     *     <li> goQuiet() iterates over the ordinal value of the {@link AssetType} and handles all assets in this order.
     *     <li> Before a handler of {@link AssetType#PACKAGE} runs, it waits for running services to complete for the specified timeout(in minutes).
	 *   </ul>
     *</p>   
     * @param timeoutInMinutes  amount of time in minutes to wait while running services complete.
     *@return list of reports from each of the assets(associated with different asset handlers) under going transition from active to quiesce.
     */
	public List<QuiesceAssetHandlerReport> goQuiet(int timeoutInMinutes) {
		// Returns null rather than an empty list when the server is already quiesced. An empty
		// list means the port check failed.
		List<QuiesceAssetHandlerReport> reports = null;
		
		if(!this.isQuiesceMode()) {
			QuiesceAssetHandlerReport report = null;
			reports = new ArrayList<QuiesceAssetHandlerReport>();
			QuiesceModeRequestStopper stopper = new QuiesceModeRequestStopper();
			ArrayList<String> suspendedJMSTriggers = null;
			ArrayList<String> suspendedRetrievalTriggers = null;
			ArrayList<String> suspendedProcessingTriggers = null;
			boolean schedulerPaused = false;

			String qPort = getQuiescePort();
			String qPortPackage = getQuiescePortPackage();
			// The quiesce port must be configured and also usable at run time. Otherwise no
			// handler runs and the mode stays active.
			if(qPort == null || qPort.length() == 0 || !validateQuiescePort(qPort, qPortPackage, true)) {
				//valid quiesce port not set, do not enter quiesce mode.
				JournalLogger.logInfo(5, 145);

			} else { 
			    try {
			    	
			    	JournalLogger.logDebugPlus(7, 145, new Object[]{qPort});
			    	
					// Records the triggers and the scheduler state the stopper reports as
					// suspended, so the finally block resumes exactly those and nothing else.
					suspendedJMSTriggers = stopper.getSuspendedJMSTriggers();
					suspendedRetrievalTriggers = stopper.getRetrievalSuspendedNativeTriggers();
					suspendedProcessingTriggers = stopper.getPrcessingSuspendedNativeTriggers();
					schedulerPaused = stopper.isSchedulerPaused();
					
					// Asset types are handled in declaration order. goActive walks the same order
					// in reverse.
					for(AssetType type : AssetType.values()) {
						List<QuiesceAssetHandler> lHandlers = this.assetHandlerMap.get(type);
						int size = (lHandlers == null) ? 0 : lHandlers.size();
						//get all the qassethandlers for the particular AssetType and call them in the sequence they are added to list of asset handlers.
						for(int index = 0; index < size; index++) {
							QuiesceAssetHandler handler = lHandlers.get(index);
							JournalLogger.logDebugPlus(10, 145, new Object[]{handler, type});
							try{
								// Services are drained before each PACKAGE handler runs, so with
								// several such handlers the wait is repeated.
								if(handler.interestedAssetType() == AssetType.PACKAGE){
									stopper.waitForServicesToComplete(timeoutInMinutes);
								}
								report = handler.quiesceAssets(IS_STATUS.ACTIVE);
							}catch (Exception e){
								Server.logError(e);
								report = new QuiesceAssetHandlerReport(handler.interestedAssetType(), "");
								report.setStatusFailure(e.getMessage());
								JournalLogger.logWarning(12, 145, new Object[]{handler, type, e.getMessage()});
							}
							reports.add(report);
							JournalLogger.logDebugPlus(11, 145, new Object[]{handler, type});
							// Reset so the next handler's report cannot be taken from this one.
							report = null;
						}
					}
					//setting flag to true
					this.isInQuiesceMode = true;
					//Quiesce mode has been set succesfully (having good value of port)
					JournalLogger.logInfo(2, 145, QuiesceModeConstants.MODE_QUIESCE);
				} catch (Exception e) {
					Server.logError(e);
					JournalLogger.logError(9, 145, e.getMessage());
				}
	
				finally {
					//resume the triggers reported as suspended by the stopper.
					stopper.resumeSuspendedJMSTriggers(suspendedJMSTriggers);
					// Triggers and the scheduler are resumed on both success and error paths.
					stopper.resumeSuspendedPrcessingNativeTriggers(suspendedProcessingTriggers);
					stopper.resumeSuspendedRetrievalNativeTriggers(suspendedRetrievalTriggers);
					//resume scheduler as well if it was paused.
					stopper.resumeScheduler(schedulerPaused);
				}
				JournalLogger.logDebugPlus(8, 145, new Object[]{qPort});
			}
		}else {
			//no change in the status, since the system is Already in Quiesce mode
			JournalLogger.logInfo(4, 145, QuiesceModeConstants.MODE_QUIESCE);
		}
		return reports;
	}
		
	/**
     * Brings the IS back into the normal, active, state.<br>
	 * <p>Algo:
	 *   <ul>
	 *     <li> When participants register, they record the asset type they support. 
	 *     <li> Asset handling & active order is the reverse of order in which {@link AssetType} enum values are defined.
	 *          goActive() iterates over the ordinal value of the {@link AssetType} in reverse and handles all assets in reverse order.
	 *   </ul>
	 *</p>  	 
     * @return list of reports from each of the assets(associated with different asset handlers) under going transition from quiesce to active.
     */
	public List<QuiesceAssetHandlerReport> goActive() {
		// Returns null when the server is not in quiesce mode.
		List<QuiesceAssetHandlerReport> reports = null;
		
		if(this.isQuiesceMode()) {
			reports = new ArrayList<QuiesceAssetHandlerReport>();	
			QuiesceAssetHandlerReport report = null;	
			try {
			JournalLogger.logDebugPlus(13, 145);											
			//Assetypes has to be iterated in reverse order, since the services have to be enabled in the reverse order.
			AssetType[] types = AssetType.values();
			// The reverse order brings assets back up in the opposite order to the one they were
			// stopped in.
			for(int i = (types.length - 1); i >= 0; i--){
				AssetType type = types[i];
	    		List<QuiesceAssetHandler> lHandlers = this.assetHandlerMap.get(type);
				int size = (lHandlers == null) ? 0 : lHandlers.size();
				//call resumeAssets on all asset handlers of this type, in the order they were registered
				for(int index = 0; index < size; index++) {
					QuiesceAssetHandler handler = lHandlers.get(index);
					JournalLogger.logDebugPlus(16, 145, new Object[]{handler, type});
					try {
						report = handler.resumeAssets();
					}catch (Exception e){
						Server.logError(e);
						JournalLogger.logWarning(18, 145, new Object[]{handler, type, e.getMessage()});
						report = new QuiesceAssetHandlerReport(handler.interestedAssetType(), "");
						report.setStatusFailure(e.getMessage());
					}
					reports.add(report);								
					report = null;
					JournalLogger.logDebugPlus(17, 145, new Object[]{handler, type});	
				}	
			}
			
			JournalLogger.logDebugPlus(14, 145);
		    } catch (Exception e) {
		    	Server.logError(e);
		    	JournalLogger.logError(15, 145, e.getMessage());
		    }
				
			//resetting flag to false
			this.isInQuiesceMode = false;
			JournalLogger.logInfo(2, 145, QuiesceModeConstants.MODE_ACTIVE);
	    }else{
	    	//no change in the status, since the system is already active
	    	JournalLogger.logInfo(4, 145, QuiesceModeConstants.MODE_ACTIVE);
	    }	 
		return reports;
	}

	/**
	 * Shutdown quiesce mode assets, when IS is shutting down
	 */
	public void shutdown(){
		    // Only acts when the server is quiesced; the indicator property is cleared so the next
		    // start is not in quiesce mode.
		    if( this.isQuiesceMode() ){
			//when IS is shutting down in quiesce mode, clear the quiesce mode indicator.
		    	try{		    	
		    	  	Config.setProperty(QuiesceModeConstants.QUIESCE_MODE_INDICATOR, null);
		    	  	JournalLogger.logInfo(19, 145);
				} catch (Exception e) {
				Server.logError(e);
				JournalLogger.logWarning(20, 145, e.getMessage());
			}
		}
	}
	
	//methods for quiesce port
	
	public boolean setQuiescePort(String portAlias) {
		boolean success = false;
		// An unknown alias leaves the port empty. That passes validation as "no quiesce port" and
		// clears the alias.
		ServerListenerIf quiesceListener = ListenerAdmin.getListenerByAlias(portAlias);
		String quiescePort = "";
		String pkgName = "";
		
		if( quiesceListener != null )
		{
			quiescePort = quiesceListener.getKey();
			pkgName = quiesceListener.getPackage();
		}

		// This is a static check only: the listener does not need to be enabled or listening yet.
		success = validateQuiescePort(quiescePort, pkgName, false);
		if( success ){
			// The alias is set from the argument after validation. An empty port has already
			// cleared it, and this line then sets it back to the given alias.
			this.qPortAlias = portAlias;
			JournalLogger.logInfo(21, 145, ((quiescePort != null && quiescePort.length()!= 0) ? quiescePort + " in "+pkgName : " None"));	
			try {
				// A failed save is only logged. The new alias stays in memory and true is still
				// returned.
				saveQuiesceConfig();
			} catch (QuiesceException e) {
				JournalLogger.logError(22, 145, new Object[]{quiescePort, e.getMessage()});
			}
		}
		return success;

	}
	
	
	/**
	 * Convinience method to write the current quiesce port alias to a disk file.
	 * @throws QuiesceException if the configuration file cannot be written.
	 */
	private IData saveQuiesceConfig() throws QuiesceException {
		IData quiesceConfig = IDataFactory.create();
		// A null alias is written as is, and is read back as null.
		IDataUtil.put(quiesceConfig.getCursor(), QuiesceModeConstants.PORT_ALIAS, qPortAlias);
		IDataXMLCoder writer = new IDataXMLCoder();
		File configfile = this.resources.getQuiesceConf();
		try {
			writer.writeToFile(configfile, quiesceConfig);
		} catch (IOException e) {
			throw new QuiesceException(e);
		}
		return quiesceConfig;
	}
	
	/**
	 * Validate whether the new quiesce port is valid or not. This is a convinience method to be used for general
	 * validations. Additionally you can spot check if the given quiesce port is truly enabled and listening.
	 * @param quiescePort
	 * @param quiescePortPackage
	 * @param runTime If set, this method will check to see whether server is truly able to listen on given port in the given package.
	 * @return true if quiesce port and its associated package is set to proper values. Otherwise return false.
	 */
	public boolean validateQuiescePort(String quiescePort, String quiescePortPackage, boolean runTime) {
		// Outside run time, a blank port means "no quiesce port" and always counts as valid, and
		// it clears the alias as a side effect.
		if(!runTime && (quiescePort == null || quiescePort.trim().length() == 0)) {
			//quiesce port is not set up
			this.qPortAlias = "";
			return true;
		}
		ServerListenerIf qListener = ListenerAdmin.getListener(quiescePort, quiescePortPackage);
		if(qListener == null) {
			//no listener exists for the quiesce port.
			JournalLogger.logError(23, 145, quiescePort);
			return false;
		}

		String protocol = qListener.getProtocol();
		Values props = qListener.getProperties();
		String type = (String)props.get("listenerType");
		String suspended = (String) props.get("suspended");
		String accessMode =  PortManager.getType(quiescePort);
		// Only regular HTTP or HTTPS listeners qualify. The protocol match is case sensitive,
		// while the listener type is not.
		if(!protocol.matches("HTTP|HTTPS") || !"regular".equalsIgnoreCase(type)){
		//validating quiesce port is http or https and it is a regular port.
			JournalLogger.logError(27, 145, quiescePort);	
			return false;
		}
		
		// The listener must belong to WmRoot or WmPublic, compared without regard to case.
		if(!"WmRoot".equalsIgnoreCase(qListener.getPackage()) && !"WmPublic".equalsIgnoreCase(qListener.getPackage())) {
			//quiesce port package must be either WmRoot or WmPublic
			JournalLogger.logError(25, 145, quiescePort);	
			return false;
		}
		
		// The run-time checks also require the listener to be enabled and listening, not
		// suspended, and to have the access mode "include".
		if(runTime) {
			
			// in addition to all this, if it is a runtime check, then validate that the given port is truly listening.
			
			if(!qListener.isEnabled() || !qListener.isListening()) {
				//quiesce port is not listening currently.
				JournalLogger.logError(24, 145, quiescePort);					
				return false;
			}
			
			if("true".equalsIgnoreCase(suspended)) {
				//quiesce port listener is suspended.
				JournalLogger.logError(28, 145, quiescePort);					
				return false;
			}
			
			if(!accessMode.equals("include")) {
				//quiesce port access mode is not 'include'.
				JournalLogger.logError(29, 145, quiescePort);					
				return false;								
			}

		}
		
		return true;
	}
	
	/**
	 * Convience method to return the quiesce port.
	 * 
	 * @return quiesce port
	 */
	public String getQuiescePort() {
		String quiesceKey = null;
		// Resolved again on every call, so it returns null once the aliased listener is removed.
		ServerListenerIf qListener = ListenerAdmin.getListenerByAlias(qPortAlias);
		quiesceKey = (qListener == null) ? null : qListener.getKey();
		return quiesceKey;
	}
	
	/**
	 * Convience method to return the quiesce port's current package name.
	 * 
	 * @return quiesce port package
	 */
	public String getQuiescePortPackage() {
		String quiescePortPackage = null;
		ServerListenerIf qListener = ListenerAdmin.getListenerByAlias(qPortAlias);
		quiescePortPackage = (qListener == null) ? null : qListener.getPackage();		
		return quiescePortPackage;
	}
	//Returns the quiesce port alias
	public String getQuiescePortAlias() {
		return qPortAlias;
	}
}
