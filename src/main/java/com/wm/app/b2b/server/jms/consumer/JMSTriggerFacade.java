/*
 * Wraps one JMS trigger so callers can read its settings, change them safely and manage its
 * lifecycle. Getters read the live trigger and return fixed defaults when none is wrapped. Setters
 * write only to a detached buffer copy that initTriggerBuffer builds lazily. updateTrigger
 * validates that buffer and pushes it into the live trigger, while createTrigger turns it into a
 * new persisted namespace node. Static helpers share one trigger configuration to list triggers,
 * summarize them as IData, and build, load or remove the generated triggers behind web service JMS
 * endpoints.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpointManager;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.msg.JMSRoutingRule;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.util.ArrayList;

public class JMSTriggerFacade {

	/**
	 * The live trigger this facade reads and controls; it stays null for a facade made with the
	 * no-argument constructor, and every getter then returns its default.
	 */
	private JMSTrigger _trigger = null;
	/**
	 * Working copy that collects setter values; it is created on the first setter call and is only
	 * copied into a trigger by updateTrigger or createTrigger.
	 */
	private JMSTrigger _triggerBuffer = null;
	/**
	 * Fetched once when the class loads and shared by every instance and every static helper.
	 */
	private static JMSTriggerConfiguration _triggerConfig = JMSSubsystem.getInstance().getJMSTriggerConfiguration();
	private static RuntimeConfiguration _runtimeConfig = JMSSubsystem.getInstance().getRuntimeConfiguration();
	private final static String _bundleName = "com.wm.app.b2b.server.jms.resources.JMSBundle";
	
	static {
		// A missing configuration is only logged, so class initialization still completes.
		if (_triggerConfig == null || _runtimeConfig == null) {
			Exception e = new Exception("JMS Subsystem was not properly initialized");
			Server.logError(e);
		}
	}
	
	// constructors
	public JMSTriggerFacade(String triggerName) throws JMSSubsystemException {
		// Null or empty names are rejected before any lookup is attempted.
		if (triggerName == null || triggerName.length() < 1) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "triggerName");
		} else {
			_trigger = _triggerConfig.getJMSTrigger(triggerName);
			if (_trigger == null) {
				throw new JMSSubsystemException(JMSBundle.JMS_TRIGGER_NOT_FOUND, triggerName);
			}
		}
	}
	
	/**
	 * With no wrapped trigger, setters still work and fill a fresh buffer for createTrigger, but
	 * updateTrigger will throw.
	 */
	public JMSTriggerFacade(){
		//constructor for a new trigger to be filled in
	}
	
	/**
	 * Wraps the given instance directly instead of looking it up by name.
	 */
	protected JMSTriggerFacade(JMSTrigger trigger) throws JMSSubsystemException {
		if (trigger == null) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "trigger");
		} else {
			_trigger = trigger;
		}
	}
	
	// methods to get attributes from a Trigger
	public String getTriggerName() {
		// Like every getter below, this reads the live trigger, not the buffer, so values passed
		// to setters are not visible here until updateTrigger has run.
		if (_trigger == null) {
			return null;
		}
		return _trigger.getNSName().getFullName();
	}
	
	public int getAcknowledgeMode() {
		if (_trigger == null) {
			return 0;
		}
		return _trigger.getAcknowledgeMode();
	}
	
	public String getAliasName() {
		if (_trigger == null) {
			return null;
		}
		return _trigger.getAliasName();
	}
	
	public int getJmsTriggerType() {
		if (_trigger == null) {
			return 0;
		}
		return _trigger.getJmsTriggerType();
	}
	
	public int getBatchSize() {
		if (_trigger == null) {
			return 0;
		}
		return _trigger.getBatchSize();
	}
	
	public boolean isConcurrent() {
		if (_trigger == null) {
			return false;
		}
		return _trigger.allowsConcurrent();
	}
	
	public int getConsumersCurrentThreadCount() {
		if (_trigger == null) {
			return 0;
		}
		return _trigger.getConsumersCurrentThreadCount();
	}
	
	public boolean isEnabled() {
		if (_trigger == null) {
			return false;
		}
		return _trigger.isEnabled();
	}
	
	public String getExecuteUser() {
		if (_trigger == null) {
			return null;
		}
		return _trigger.getExecuteUser();
	}
	
	public ArrayList<JMSDestinationFilterPair> getDestinationFilterPairs() {
		if (_trigger == null) {
			return null;
		}
		return _trigger.getDestinationFilterPairs();
	}
	
	public boolean getInDoubtDetection() {
		if (_trigger == null) {
			return false;
		}
		return _trigger.getInDoubtDetection();
	}
	
	public long getJoinTimeout() {
		if (_trigger == null) {
			return 0l;
		}
		return _trigger.getJoinTimeout();
	}
	
	public int getJoinType() {
		if (_trigger == null) {
			return 0;
		}
		return _trigger.getJoinType();
	}
	
	public Throwable getLastError() {
		if (_trigger == null) {
			return null;
		}
		return _trigger.getLastError();
	}
	
	public int getMaxConcurrentThreads() {
		if (_trigger == null) {
			return 0;
		}
		return _trigger.getMaxConcurrentThreads();
	}
	
	public int getMaxDeliveryAttempts() {
		if (_trigger == null) {
			return 0;
		}
		return _trigger.getMaxDeliveryAttempts();
	}
	
	public int getPrefetchSize() {
		if (_trigger == null) {
			return 0;
		}
		return _trigger.getPrefetchSize();
	}
	
	public int getConnectionCount() {
		if (_trigger == null) {
			return 0;
		}
		return _trigger.getConnectionCount();
	}
	
	public long getRedeliveryDelay() {
		if (_trigger == null) {
			return 0l;
		}
		return _trigger.getRedeliveryDelay();
	}
	
	public int getRedeliveryFailureAction() {
		if (_trigger == null) {
			return 0;
		}
		return _trigger.getRedeliveryFailureAction();
	}
	
	public long getResolutionHistoryTTL() {
		if (_trigger == null) {
			return 0l;
		}
		return _trigger.getResolutionHistoryTTL();
	}
	
	public NSName getResolverServiceName() {
		if (_trigger == null) {
			return null;
		}
		return _trigger.getResolverServiceName();
	}
	
	public boolean getResolveWithHistory() {
		if (_trigger == null) {
			return false;
		}
		return _trigger.getResolveWithHistory();
	}
	
	public NSName getResourceMonitoringSvcName() {
		if (_trigger == null) {
			return null;
		}
		return _trigger.getResourceMonitoringSvcName();
	}
	
	public ArrayList<JMSRoutingRule> getRoutingRules() {
		if (_trigger == null) {
			return null;
		}
		return _trigger.getRoutingRules();
	}
	
	public boolean getSuspendOnError() {
		if (_trigger == null) {
			return false;
		}
		// Reads the trigger's serial suspend-on-error setting; the matching setter writes
		// setSuspendOnError on the buffer.
		return _trigger.getSerialSuspendOnError();
	}
	
	public int getState() {
		if (_trigger == null) {
			return 0;
		}
		return _trigger.getState();
	}
	
	public int getTotalThrottledThreads() {
		if (_trigger == null) {
			return 0;
		}
		return _trigger.getTotalThrottledThreads();
	}
	
	// methods to set values on the trigger's value buffer
	public void setAcknowledgmentMode(int acknowledgeMode) {
		// Every setter follows this pattern: ensure the buffer exists, then change only the
		// buffer, leaving the running trigger untouched.
		initTriggerBuffer();
		_triggerBuffer.setAcknowledgeMode(acknowledgeMode);
	}
	
	public void setAliasName(String aliasName) {
		initTriggerBuffer();
		_triggerBuffer.setAliasName(aliasName);
	}
	
	public void setJmsTriggerType(int jmsTriggerType) {
		initTriggerBuffer();
		_triggerBuffer.setJmsTriggerType(jmsTriggerType);
	}
	
	public void setBatchSize(int batchSize) {
		initTriggerBuffer();
		_triggerBuffer.setBatchSize(batchSize);
	}
	
	public void setConcurrent(boolean flag) {
		initTriggerBuffer();
		_triggerBuffer.setConcurrent(flag);
	}
	
	public void setDestinationFilterPairs(ArrayList<JMSDestinationFilterPair> pairs) {
		initTriggerBuffer();
		_triggerBuffer.setDestinationFilterPairs(pairs);
	}
	
	public void setEnabled(boolean enabled) {
		initTriggerBuffer();
		_triggerBuffer.setEnabled(enabled);
	}
	
	public void setExecuteUser(String executeUser) {
		initTriggerBuffer();
		_triggerBuffer.setExecuteUser(executeUser);
	}
	
	public void setInDoubtDetection(boolean flag) {
		initTriggerBuffer();
		_triggerBuffer.setInDoubtDetection(flag);
	}
	
	public void setJoinTimeout(long timeout) {
		initTriggerBuffer();
		_triggerBuffer.setJoinTimeout(timeout);
	}
	
	public void setJoinType(int joinType) {
		initTriggerBuffer();
		_triggerBuffer.setJoinType(joinType);
	}
	
	public void setMaxConcurrentThreads(int maxConcurrent) {
		initTriggerBuffer();
		_triggerBuffer.setMaxConcurrentThreads(maxConcurrent);
	}
	
	public void setMaxDeliveryAttempts(int maxRedeliveryAttempts) {
		initTriggerBuffer();
		_triggerBuffer.setMaxDeliveryAttempts(maxRedeliveryAttempts);
	}
	
	public void setPrefetchSize(int prefetchSize) {
		initTriggerBuffer();
		_triggerBuffer.setPrefetchSize(prefetchSize);
	}
	
	public void setConnectionCount(int connectionCount) {
		initTriggerBuffer();
		_triggerBuffer.setConnectionCount(connectionCount);
	}
	
	public void setRedeliveryDelay(long redeliveryDelay) {
		initTriggerBuffer();
		_triggerBuffer.setRedeliveryDelay(redeliveryDelay);
	}
	
	public void setRedeliveryFailureAction(int redeliveryFailureAction) {
		initTriggerBuffer();
		_triggerBuffer.setRedeliveryFailureAction(redeliveryFailureAction);
	}
	
	public void setResolutionHistoryTTL(long ttl) {
		initTriggerBuffer();
		_triggerBuffer.setResolutionHistoryTTL(ttl);
	}
	
	public void setResolverServiceName(NSName name) {
		initTriggerBuffer();
		_triggerBuffer.setResolverServiceName(name);
	}
	
	public void setResolveWithHistory(boolean flag) {
		initTriggerBuffer();
		_triggerBuffer.setResolveWithHistory(flag);
	}
	
	public void setResourceMonitoringSvcName(NSName resourceMonitoringSvcName) {
		initTriggerBuffer();
		_triggerBuffer.setResourceMonitoringSvcName(resourceMonitoringSvcName);
	}
	
	public void setRoutingRules(ArrayList<JMSRoutingRule> rules) {
		initTriggerBuffer();
		_triggerBuffer.setRoutingRules(rules);
	}
	
	public void setSuspendOnError(boolean flag) {
		initTriggerBuffer();
		_triggerBuffer.setSuspendOnError(flag);
	}
	
	/**
	 * The alias stored here is what refreshWSD later uses to pick the one endpoint descriptor to
	 * redeploy.
	 */
	public void setWseAliasName(String wseAliasName) {
		initTriggerBuffer();
		_triggerBuffer.setWseAliasName(wseAliasName);
	}
	
	/**
	 * Runs at most once per buffer lifetime; a new trigger starts from a minimal record holding
	 * only a node type and an empty trigger map, while an existing trigger is snapshotted through
	 * getAsData.
	 */
	private void initTriggerBuffer() {
		if (_triggerBuffer == null) {
			IData data = null;
			if (_trigger == null) {
				data = IDataFactory.create();
				IDataCursor dc = data.getCursor();
				dc.insertAfter("node_type", NSTrigger.TYPE_2);
				dc.insertAfter("trigger", IDataFactory.create());
				dc.destroy();
			} else {
				// Locks on the trigger while copying its data so the snapshot is one consistent
				// read with respect to any other code that synchronizes on the same trigger.
				synchronized (_trigger) {
					data = _trigger.getAsData();
				}
			}
			_triggerBuffer = new JMSTrigger(data);
		}
	}
	
	public void updateTrigger() throws JMSSubsystemException {
		
		// If no setter was ever called there is nothing to apply, and no validation runs.
		if (_triggerBuffer == null) {
			return;
		}
		
		if (_trigger == null) {
			throw new JMSSubsystemException(JMSBundle.CANNOT_UPDATE_TRIGGER);
		}
		
		// Validation runs before anything is changed, so a failure here leaves the live trigger as
		// it was.
		_triggerBuffer.validate();
		
		// Computed before the update because it compares the current trigger against the new
		// values.
		boolean shouldReloadWSD = _trigger.shouldForceWSDReload(_triggerBuffer);
		
		// The buffer gets the live trigger's package so the updated data keeps the trigger in the
		// same package.
		_triggerBuffer.setPackage(_trigger.getPackage());
		_trigger.updateTriggerData(_triggerBuffer.getAsData());
		
		// Redeploy happens after the data update so descriptors are rebuilt from the new settings.
		if(shouldReloadWSD){
			refreshWSD();
		}
	}
	
	public void createTrigger(String triggerName, String triggerPackage) throws JMSSubsystemException {
		
		// Checks run in order: name present, package present, name syntax, a colon separating
		// folder and name, package loaded, no existing trigger. For example "orders:trigger1"
		// passes the colon check while "trigger1" fails it.
		if (triggerName == null || triggerName.length() < 1) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "triggerName");
		} else if (triggerPackage == null || triggerPackage.length() < 1) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "triggerPackage");
		} else if (NSName.validateName(triggerName) != null) {
			throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_TRIGGER_INVALID_NSNAME, triggerName);
		} else if (triggerName.indexOf(':') == -1) {
			throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_TRIGGER_INVALID_NAME, triggerName);
		}
		
		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(triggerPackage);
		if (pkg == null) {
			throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_TRIGGER_INVALID_PACKAGE, new String[]{triggerName, triggerPackage});
		}
		
		if (_triggerConfig.doesTriggerExist(triggerName)) {
			throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_DUP_TRIGGER, triggerName);
		}
		
		// If no setter was called, this creates the default buffer so a trigger with default
		// settings can still be created.
		initTriggerBuffer();
		
		IData bufferData = _triggerBuffer.getAsData();
		IDataCursor bufferCr = bufferData.getCursor();
		// The full name is written into the buffer data so the trigger built from it carries this
		// namespace name.
		IDataUtil.put(bufferCr, "node_nsName", triggerName);
		bufferCr.destroy();
		
		try{
			JMSTrigger trigger = new JMSTrigger(bufferData);                        
			trigger.setPackage(pkg);
			trigger.validate();
			NSName nsName = NSName.create(triggerName);
			NSName ifcName = nsName.getInterfaceNSName();
			// Write access is checked on the folder part of the name; when there is no folder
			// part, the check is skipped.
			if (ifcName != null && ACLManager.writeAclExtendedCheck(ifcName) == false) {
				throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_TRIGGER_INSUFFICIENT_PERMISSION, triggerName);
			} else {
				Namespace serverNS = Namespace.current();
				// The node is placed in the namespace before it is written to the package's
				// node.ndf file.
				serverNS.putNode(trigger);
				try {
					pkg.getStore().addToNode(nsName, "node.ndf", trigger.getAsData());
					// A deep clone is kept as the node data so later changes to the trigger's data
					// do not alter this stored copy.
					trigger.setNodeData(IDataUtil.deepClone(trigger.getAsData()));
				} catch (IOException ioe) {
					throw new JMSSubsystemException(ioe);
				}
			}
	
			// Dependency and configuration registration happen only after the node was stored
			// without error.
			DependencyManager dependencyManager = NSDependencyManager.current();
			dependencyManager.register(trigger);
			_triggerConfig.registerTrigger(trigger);
		} catch(JMSSubsystemException ex) {
			//Trigger create failed, cleanup the trigger buffer for another create attempt and rethrow the exception
			_triggerBuffer = null;
			// The buffer was cleared before rethrowing, so all earlier setter values are lost and
			// must be set again before retrying. On success _trigger is left unchanged, so this
			// facade does not point at the new trigger.
			throw ex;
		}
		
	}
	
	/**
	 * This and the next lifecycle methods do nothing when no trigger is wrapped.
	 */
	public void suspendTrigger() throws Exception {
		if (_trigger != null) {
			_trigger.suspendTrigger();
		}
	}
	
	public void resumeTrigger() throws Exception {
		if (_trigger != null) {
			_trigger.resumeTrigger();
		}
	}
	
	public void prepareToDisableTrigger() throws Exception {
		if (_trigger != null) {
			_trigger.prepareToStopTrigger();
		}
	}
	
	public void disableTrigger() throws Exception {
		if (_trigger != null) {
			_trigger.disableTrigger(false);
		}
	}
	
	public void enableTrigger() throws Exception {
		if (_trigger != null) {
			// An enabled trigger whose consumer is running is only resumed, and only if suspended;
			// a disabled trigger or one with a stopped consumer gets a full enable.
			if (_trigger.isEnabled() && _trigger.isConsumerStarted()) {
				if (_trigger.isConsumerSuspended()) {
					_trigger.resumeTrigger();
				}
			} else {
				_trigger.enableTrigger();
			}
		}
	}
	
	public static String[] getSortedJMSTriggerNames() {
		return _triggerConfig.getSortedJMSTriggerNames();
	}
	
	public static String[] getSortedJMSTriggerNames(int jmsTriggerType) {
		// -1 selects triggers of every type.
		if (jmsTriggerType == -1) {
			return _triggerConfig.getSortedJMSTriggerNames();
		} else {
			return _triggerConfig.getSortedJMSTriggerNames(jmsTriggerType);
		}
	}
	
	public static IData getAllAsData() throws JMSSubsystemException {
		// Each name is looked up again through a new facade; if a listed trigger has been removed
		// meanwhile, that constructor throws and the whole call fails.
		String[] triggerNames = getSortedJMSTriggerNames();
		IData[] triggerDataAry = new IData[triggerNames.length];
		int standardTriggerCount = 0;
		int soapTriggerCount = 0;
		for (int i = 0; i < triggerNames.length; i++) {
			JMSTriggerFacade fac = new JMSTriggerFacade(triggerNames[i]);
			triggerDataAry[i] = fac.getAsData();
			// Type 1 is counted as a SOAP trigger and every other type as standard, so the two
			// counts always sum to the list length.
			if (fac.getJmsTriggerType() == 1) {
				soapTriggerCount++;
			} else {
				standardTriggerCount++;
			}
		}
		
		IData data = IDataFactory.create();
		IDataCursor dc = data.getCursor();
		IDataUtil.put(dc, "triggerDataList", triggerDataAry);
		
		IData settingsData = IDataFactory.create();
		IDataCursor settingsCursor = settingsData.getCursor();
		settingsCursor.insertAfter("processingThrottle", _triggerConfig.getProcessingThrottle());
		settingsCursor.insertAfter("threadPoolThrottle", _triggerConfig.getThreadPoolThrottle());
		settingsCursor.insertAfter("threadPoolMaxThreads", _triggerConfig.getThreadPoolsMaxThreadCount());
		settingsCursor.insertAfter("standardTriggerCount", standardTriggerCount);
		settingsCursor.insertAfter("soapTriggerCount", soapTriggerCount);
		settingsCursor.destroy();
		
		dc.insertAfter("settings", settingsData);
		dc.destroy();
		return data;
	}
	
	public IData getAsData() {
		if (_trigger == null) {
			return null;
		}
		// Runtime values are added inside the nested "trigger" record; if that key is absent, the
		// data is returned without them.
		IData data = _trigger.getAsData();
		IDataCursor dc = data.getCursor();
		if (dc.first("trigger")) {
			IData localInfo = (IData)dc.getValue();
			dc.destroy();
			dc = localInfo.getCursor();
			dc.insertAfter("state", _trigger.getState());
			dc.insertAfter("running", _trigger.isConsumerStarted());
			dc.insertAfter("destinationsString", getDestinationsString());
			dc.insertAfter("processingModeString", getProcessingModeString());
			dc.insertAfter("processingModeLocalizedString", getProcessingModeLocalizedString());
			dc.insertAfter("maxThreadsString", getMaximumThreadsString());
			int currentThreads = _trigger.getConsumersCurrentThreadCount(); 
			dc.insertAfter("currentThreads", currentThreads);
			// A negative thread count is shown as the localized not-connected text instead of a
			// number.
			dc.insertAfter("currentThreadsLocalizedString", getCurrentThreadCountLocalizedString(currentThreads));	
			dc.insertAfter("lastError", _trigger.getLastError());
			dc.destroy();
		}
		return data;
	}
	
	private IData getBufferAsData() {
		if (_triggerBuffer == null) {
			return null;
		}
		return _triggerBuffer.getAsData();
	}
	
	/**
	 * Joins destination names with ", " and appends the durable subscriber in brackets for pairs
	 * of type 1 that have one, for example "q1, t1[sub1]". With no destinations it returns an
	 * empty string.
	 */
	private String getDestinationsString() {
		if (_trigger == null) {
			return null;
		}
		StringBuffer destBuffer = new StringBuffer();
		ArrayList<JMSDestinationFilterPair> dest = _trigger.getDestinationFilterPairs();
		if (dest != null && dest.size() > 0) {
			for (int i = 0; i < dest.size(); i++) {
				JMSDestinationFilterPair d = dest.get(i);
				destBuffer.append(d.getDestinationName());
				if (d.getDestinationType() == 1
						&& d.getDurableSubscriberName() != null && d.getDurableSubscriberName().length() > 0) {
					destBuffer.append("[" + d.getDurableSubscriberName() + "]");
				}
				if (i+1 < dest.size()) {
					destBuffer.append(", ");
				}
			}
		}
		return destBuffer.toString();
	}
	
	private String getProcessingModeString() {
		String processingModeString;
		// Fixed English text; the localized variant below uses the same test against the message
		// bundle.
		if (_trigger != null && _trigger.allowsConcurrent()) {
			processingModeString = "Concurrent";
		} else {
			processingModeString = "Serial";
		}
		return processingModeString;
	}
	
	private String getProcessingModeLocalizedString() {
		String processingModeString;
		if (_trigger != null && _trigger.allowsConcurrent()) {
			processingModeString = BundleUtil.getString(BundleUtil.getBundle(_bundleName), JMSBundle.CONCURRENT);
		} else {
			processingModeString = BundleUtil.getString(BundleUtil.getBundle(_bundleName), JMSBundle.SERIAL);
		}
		return processingModeString;
	}
	
	private String getCurrentThreadCountLocalizedString(int threads) {
		if (threads < 0) {
			return BundleUtil.getString(BundleUtil.getBundle(_bundleName), JMSBundle.NOT_CONNECTED);
		} else {
			return String.valueOf(threads);
		}
	}
	
	/**
	 * Shows the throttled limit followed by the configured maximum in parentheses when they
	 * differ. For a base of 10 and a throttle of 5 the result is "5(10)". While the consumer is
	 * stopped the throttle stays 0, so a base of 10 shows "0(10)".
	 */
	private String getMaximumThreadsString() {
		if (_trigger == null) {
			return null;
		}
		int base = _trigger.getMaxConcurrentThreads();
		int throttle = 0;
		if (_trigger.isConsumerStarted()) {
			throttle = _trigger.getTotalThrottledThreads();
		}
		String maxString;
		if (base == throttle) {
			maxString = String.valueOf(base);
		} else {
			maxString = throttle + "(" + base +")";
		}
		return maxString;
	}
	
	public boolean isNodeLocked() {
		if (_trigger == null) {
			return false;
		}
		// Lock state is looked up by the trigger's name through the namespace lock manager.
		return NSLockManager.isLocked(_trigger.getName());
	}
	
	public static void addWSProviderEndpoint(String endpointName, WSEndpoint.JMSEndpointInfo endpointInfo) throws JMSSubsystemException {
		
		// Three cases: an empty name does nothing; a name with the web service namespace prefix
		// reuses or creates the endpoint trigger and stores its data on the endpoint; any other
		// name removes this endpoint's generated trigger if it exists.
		String triggerName = endpointInfo.getJmsTriggerName();
		
		if (triggerName == null || triggerName.length() < 1) {
			return;
		} else if (triggerName.startsWith("wm.namespace.ws:")) {
			//create endpoint trigger
			IData triggerData;
			if (_triggerConfig.doesTriggerExist(triggerName)) {
				triggerData = new JMSTriggerFacade(triggerName).getAsData();
			} else {
				try {
					// A new endpoint trigger is built from the endpoint name but loaded under the
					// name taken from the endpoint info, and it is only registered in memory, not
					// stored in a package.
					triggerData = buildWSEndpointTrigger(endpointName);
					dynamicallyLoadTrigger(triggerName, triggerData);
				} catch (JMSSubsystemException e) {
					// Any failure while building or loading is rethrown as one endpoint-trigger
					// error carrying the inner message.
					throw new JMSSubsystemException(JMSBundle.WSE_CANNOT_CREATE_ENDPOINT_TRIGGER, e.getLocalizedMessage());
				}
			}
			
			endpointInfo.setEndpointTriggerData(triggerData);
		} else {
			//ensure other endpoint trigger is deleted
			if (_triggerConfig.doesTriggerExist(getWSEndpointTriggerName(endpointName))) {
				deleteWSEndpointTrigger(endpointName);
			}
		}
	}
	
	/**
	 * Produces buffer data for a disabled, serial trigger of type 1 that listens on a queue named
	 * after the endpoint; for endpoint "orders" that queue is "wseQueue_orders". No node name is
	 * set here.
	 */
	private static IData buildWSEndpointTrigger(String endpointName) throws JMSSubsystemException {
		
		if (endpointName == null) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "endpointName");
		}
		
		//build destination queue
		JMSDestinationFilterPair destinationPair = new JMSDestinationFilterPair();
		destinationPair.setDestinationName("wseQueue_" + endpointName);
		ArrayList<JMSDestinationFilterPair> destinationPairList = new ArrayList<JMSDestinationFilterPair>();
		destinationPairList.add(destinationPair);
		
		//create default alias if needed
		_runtimeConfig.createDefaultConnectionAliasIfNone();
		
		//build trigger data
		JMSTriggerFacade facade = new JMSTriggerFacade();
		facade.setWseAliasName(endpointName);
		facade.setAliasName("DEFAULT_IS_JMS_CONNECTION");
		facade.setConcurrent(false);
		facade.setDestinationFilterPairs(destinationPairList);
		facade.setEnabled(false);
		facade.setJmsTriggerType(1);
		
		//return trigger data
		return facade.getBufferAsData();
	}
	
	/**
	 * Unlike createTrigger, this registers the trigger only with the trigger configuration,
	 * without a namespace node, package store or dependency registration. A null name keeps
	 * whatever node name the data already holds.
	 */
	public static void dynamicallyLoadTrigger(String triggerName, IData bufferData) throws JMSSubsystemException {
		
		if (bufferData == null) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "bufferData");
		} else if (triggerName != null) {
			if (NSName.validateName(triggerName) != null) {
				throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_TRIGGER_INVALID_NSNAME, triggerName);
			} else if (triggerName.indexOf(':') == -1) {
				throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_TRIGGER_INVALID_NAME, triggerName);
			}
			
			IDataCursor bufferCr = bufferData.getCursor();
			IDataUtil.put(bufferCr, "node_nsName", triggerName);
			bufferCr.destroy();
		}
		
		JMSTrigger trigger = new JMSTrigger(bufferData);                        
		trigger.validate();
		// Registration happens before enabling, so the trigger stays registered even if enabling
		// fails below.
		_triggerConfig.registerTrigger(trigger);
		
		if (trigger.isEnabled()) {
			if (!_runtimeConfig.doesConnectionAliasExist(trigger.getAliasName())) {
				// A missing alias is recorded as the trigger's last error and logged instead of
				// thrown, so the call succeeds with the trigger registered but not started.
				JMSSubsystemException ex = new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, trigger.getAliasName());
				JournalLogger.logDebug(53, 134, trigger.getName(), ex);
				trigger.setLastError(ex);
			} else {
				try {
					trigger.enableTrigger();
				} catch (JMSSubsystemException jmse) {
					// Subsystem errors pass through unchanged; any other exception is wrapped.
					throw jmse;                             
				} catch (Exception ex) {
					throw new JMSSubsystemException(ex);
				}
			}
		}
	}
	
	public static void deleteWSEndpointTrigger(String endpointName) throws JMSSubsystemException {
		// Empty names and triggers that do not exist are ignored without error.
		if (endpointName == null || endpointName.length() < 1) {
			return;
		}
		
		String triggerName = getWSEndpointTriggerName(endpointName);
		
		if (!_triggerConfig.doesTriggerExist(triggerName)) {
			return;
		}
		
		JMSTrigger trigger = _triggerConfig.getJMSTrigger(triggerName);
		
		if (trigger != null) {
			// Removal is done by the trigger's own unregister call.
			trigger.unregister();
		}
	}
	
	private static String getWSEndpointTriggerName(String endpointName) {
		// For endpoint "orders" this gives "wm.namespace.ws:wseTrigger_orders".
		return "wm.namespace.ws:wseTrigger_" + endpointName;
	}
	
	/**
	 * Redeploys the web service descriptors that depend on this trigger. Any failure, including a
	 * missing trigger, is logged and not thrown, so updateTrigger still succeeds when a redeploy
	 * fails.
	 */
	public void refreshWSD() {
		try{
			String[] wseNames = null;
			
			// A trigger generated for a JMS endpoint names its endpoint directly; otherwise the
			// endpoint manager is asked which endpoints depend on this trigger's name.
			if(_trigger.getWseAliasName() != null){
				//if the trigger corresponds to a JMS endpoint
				wseNames = new String[1];
				wseNames[0] = _trigger.getWseAliasName();
			} else{
				//If the trigger is used either by an HTTP endpoint or nothing
				WSEndpointManager wseManager = WSEndpointManager.current();
				wseNames = wseManager.getTriggerDependencies(_trigger.getName());
			}
			
			// No dependent endpoints means nothing to redeploy.
			if(wseNames == null) return;
			
			for(int i=0; i<wseNames.length; i++){
				WSEndpointManagerFacade.redeployWSD(wseNames[i], "jms");
			}
		} catch(Throwable t){
			Server.logError(t);
		}
	}
}
