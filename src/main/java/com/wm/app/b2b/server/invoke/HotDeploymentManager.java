package com.wm.app.b2b.server.invoke;

import com.zallador.client.HotDeploymentProxy;
import com.zallador.client.IHotDeployment;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSNode;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hot deployment manager. Responsible for enqueuing packages being hot
 * deployed, tracking the in-flight tasks that are affected and deciding
 * whether or not a given task needs to wait for completion and deployment
 * of new packages.
 *
 * The nodes of the package being hot deployed (and of the packages returned
 * as its predecessors) are collected when the package is enqueued. The
 * deployment then waits until no service among those nodes is running,
 * while invocations of those nodes that are not yet in flight block on a
 * latch until the deployment ends or is cancelled. The node names are also
 * kept as NS paths so that path based lookups can be checked.
 */
public class HotDeploymentManager implements IHotDeployment {
	/**
	 * Guards the hot deployment state.
	 */
	private Object lock = new Object();
	
	/**
	 * true  => hot deployment started
	 * false => hot deployment ended or about to end 
	 */
	private AtomicBoolean isInProgess = new AtomicBoolean(false);

	/**
	 * The package in the process of being hot deployed.
	 */
	private String pkgName;

	/**
	 * The latch.
	 */
	private CountDownLatch latch;

	/**
	 * The node list.
	 */
	private Set<String> nodeList;

	/**
	 * The FTP paths.
	 */
	private Set<String> ftpPaths;

    /**
     * The current state when waiting for in flight tasks.
     */
    private HotDeploymentState state;
    
    /**
     * True if hot deployment should cancel.
     */
    private boolean isCancel = false;
    
    /**
     * The current list of subscriptions - can be null.
     */
    private List<Subscription> subscriptions = null;
    
    /**
     * Default hot deploy timeout.
     */
    public static final int HOTDEPLOYMENT_DEFAULT_TIMEOUT = 60;
    
    /**
     * The interval between checks in milliseconds on the number
     * of in flight tasks for a package.
     */
    private static final int HOTDEPLOYMENT_POLL_INTERVAL = 1000;
    
    /**
     * The hot deployment state for tracking cancel of pakcages.
     */
    private enum HotDeploymentState {WAIT, INSTALL, CANCELLED};
    
    /**
     * Events caused by hot deploy.
     */
    private enum HotDeploymentEvent {START, END, CANCEL};
    
    /**
     * Flag used to enable disable hot deployment.
     */
    private boolean isEnabled = Config.getBooleanProperty(false, "watt.server.enableHotDeployment");
    
    /**
     * The time out in seconds before we error hot deploy.
     */
    private int timeout = Config.getIntProperty(HOTDEPLOYMENT_DEFAULT_TIMEOUT, "watt.server.hotDeploymentTimeout");
    
    /**
     * Are we to auto-recover if a hot deploy fails?
     */
    private boolean isAutoRecover = Config.getBooleanProperty(false, "watt.server.hotDeploymentAutoRecover");
    
    /**
     * HotDeploymentLifecycleHandler represents Subscription.
     * A wrapper for node name and its handler for tracking hot deploy events
     */
    private static class Subscription {
    	
		/**
		 * Set of node names. Typically one.
		 */
		private Set<String> nodeNames;
		
		/**
		 * The handler.
		 */
		private HotDeploymentLifecycleHandler handler;

		/**
		 * Constructor.
		 * 
		 * @param nodeNames The set of node names for a service. Typically one.
		 * @param handler   The handler.
		 */
		public Subscription(Set<String> nodeNames, HotDeploymentLifecycleHandler handler) {
			this.nodeNames = nodeNames;
			this.handler = handler;
		}
		
		/**
		 * Gets the node names.
		 * 
		 * @return The node names.
		 */
		public Set<String> getNodeNames() {
			return nodeNames;
		}

		/**
		 * Gets the handler.
		 * 
		 * @return The handler.
		 */
		public HotDeploymentLifecycleHandler getHandler() {
			return handler;
		}
		
	}

	/**
     * Constructs a Hot Deployment Manager object.
     * (Used internally)
     */
	private HotDeploymentManager() {
	}

	/**
	 * Use lazy initialization holder to provide thread safety as well singleton
	 */
	private static class HotDeploymentManagerHolder {
	    /**
	     * Holder class idiom: the instance is created on first use of getInstance, and class
	     * initialization makes it thread-safe without locking.
	     */
	    private static final HotDeploymentManager instance = new HotDeploymentManager();
	}
	
	/**
	 * <p>Get Singalton HotDeploymentManager.</p>
	 * @return HotDeploymentManager
	 */
	public static HotDeploymentManager getInstance() {
		return HotDeploymentManagerHolder.instance;
	}

    /**
     * <p>Initializes the Hot Deployment Infrastructure.</p>
     */
	public static void init() {
		// Hands the singleton to the client proxy, so hot deployment requests coming through the
		// proxy reach this manager.
		HotDeploymentProxy.getInstance().setHotDeploymentManager(getInstance());
	}
	
    /**
     * <p>Checks if Hot Deployment Infrastructure Enabled</p>
     *
     * @return boolean
     * True  - If enabled
     * False - If not enabled
     */
	public boolean isEnableHotDeployment() {
		return isEnabled;
	}
	
    /**
     * <p>Allows to enable or disable Hot Deployment at run time.</p>
     *
     * @param enableHotDeployment
     * True  - If you want to enable Hot Deployment
     * False - If you want to disable Hot Deployment.
     */	
	public void setEnableHotDeployment(boolean enableHotDeployment) {
		// Persists the setting in the server configuration before the field changes, so it holds
		// after a restart.
		Config.setProperty("watt.server.enableHotDeployment", Boolean.toString(enableHotDeployment));
		isEnabled = enableHotDeployment;
	}
	
    /**
     * <p>Returns hot Deployment Timeout in seconds.</p>
     *
     * @return int
     * Hot Deployment Timeout, <b>default value</b> is {@value #HOTDEPLOYMENT_DEFAULT_TIMEOUT}.
     */
	public int getHotDeploymentTimeout() {
		return timeout;
	}
	
    /**
     * <p>Allows to configure Hot Deployment Timeout in seconds.</p>
     *
     * @param hotDeploymentTimeout
     * Timeout value in seconds; it is also stored in the server configuration.
     */
	public void setHotDeploymentTimeout(int hotDeploymentTimeout) {
		Config.setProperty("watt.server.hotDeploymentTimeout", Integer.toString(hotDeploymentTimeout));
		timeout = hotDeploymentTimeout;
	}
	
    /**
     * <p>Returns if the Hot Deployment Auto Recover feature Enabled</p>
     *
     * @return boolean
     * True  - If feature enabled
     * False - If feature not enabled
     */	
	public boolean isHotDeploymentAutoRecover() {
		return isAutoRecover;
	}
	
	/**
	 * <p>Set enabled status of Hot Deploy Auto Recovery</p>
	 *
	 * @param hotDeploymentAutoRecover
	 * True  - If you want to enable Auto Recovery
	 * False - If you want to disable Auto Recovery
	 */
	public void setHotDeploymentAutoRecover(boolean hotDeploymentAutoRecover) {
		Config.setProperty("watt.server.hotDeploymentAutoRecover", Boolean.toString(hotDeploymentAutoRecover));
		isAutoRecover = hotDeploymentAutoRecover;
	}

	/**
	 * <p>Returns if the Hot Deployment Process is in Progress or not</p>
	 * <p>Does not check if Hot Deploy feature Enabled or not</p>
	 * <p>Must Check if Hot Deploy enabled using <b>isEnableHotDeployment()</b></p>
	 *
	 * @return boolean
	 * True  - If Package Hot Deployment in Progress
	 * False - If Package has not got any Hot Deployment Request
	 */
	public boolean isHotDeploymentInProgress() {
		return isInProgess.get();
	}

    /**
     * <p>Returns the Name of the package currently in Hot Deployment Process</p>
     *
     * @return String
     * Name of the Package currently in Hot Deployment Process
     * Null - If no Package in progress.
     */
	public String getHotDeploymentPackageName() {
    	synchronized(lock)	{
    		return pkgName;
    	}
	}

	/**
	 * Registers a handler for hot deployment events of the given nodes.
	 */	
	public void registerHotDeploymentListener(Set<String> nodeNames, HotDeploymentLifecycleHandler handler) {
		Subscription subscription = new Subscription(nodeNames, handler);
		// The subscription list is created lazily under lock, so registration is synchronized
		// with processSubscriptions.
		synchronized(lock) {
			if(subscriptions == null) {
				subscriptions = new ArrayList<Subscription>();
			}
			subscriptions.add(subscription);
		}
	}
	
	/**
	 * Removes the subscription of the given handler, if any.
	 */
	public void unRegisterHotDeploymentListener(HotDeploymentLifecycleHandler handler) {
		synchronized(lock) {
		if(subscriptions == null || subscriptions.isEmpty() || handler == null) {
			return;
		}
		// Only the first subscription whose handler is the same object is removed; equals is not
		// used.
		Subscription subscription = null;
		boolean found = false;
		Iterator<Subscription> iter = subscriptions.iterator();
		while(iter.hasNext()) {
			subscription = iter.next();
			HotDeploymentLifecycleHandler sHandler = subscription.getHandler();
			if(handler == sHandler) {
				found = true;
				break;
			}
		}
		if(found && subscription != null) {
			subscriptions.remove(subscription);
		}
		}
	}
	
	/**
	 * Enqueue package for hot deployment.
	 *
	 * @param pkgName the package name
	 * 
	 * @return true if the package was enqueued
	 * 
	 * @exception HotDeploymentException
	 */
	public boolean enqueuePackageForHotDeployment(String pkgName) throws HotDeploymentException {
		
		boolean isSystemPkg = false;
		// A null name or an unknown package returns false without throwing and leaves the current
		// deployment state unchanged.
		if (pkgName == null) return false;
        
        com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(pkgName);
        
        if (pkg == null) return false;

        // Check if it is System Pkg
        if(pkg.getManifest() != null) {
        	isSystemPkg = pkg.getManifest().isSystemPkg();
        }
        // System packages are refused with an error, so their services are never blocked.
        if(isSystemPkg) {
    		Object[] args = {pkgName};
    		JournalLogger.logError(5, 155, args);
    		throw new HotDeploymentException(getFormattedErrorMessage("155.5", args));
        }

        String nodeListAsStr = null;
		// Node list, paths, package name and a fresh latch are set together under the lock, so
		// blockers never see a mix of two deployments.
		synchronized(lock) {
	        /*
	         * Get the hot deployed package, node list, and FTP paths to track
	         */
			this.nodeList = getHotDeployableNodes(pkgName);
			this.ftpPaths = getFTPPaths(nodeList);
			this.pkgName = pkgName;
			this.latch = new CountDownLatch(1);
			this.isCancel = false;
			this.state = HotDeploymentState.WAIT;
			nodeListAsStr = nodeList.toString();
			// START handlers run inside the lock, after nodeList is set, because
			// processSubscriptions filters on nodeList.
			processSubscriptions(HotDeploymentEvent.START);
		}
		// The in-progress flag is set only after the state is ready, so needToBlock never sees the
		// flag with a null node list from this enqueue.
		isInProgess.set(true);
		JournalLogger.logDebugPlus(1, 155, new Object[] {nodeListAsStr});
		
		return true;
	}

	/**
	 * Dequeue package after hot deployment is complete.
	 * 
	 * @param pkgName the package to remove 
	 */
	public void dequeuePackageAfterHotDeployment(String pkgName) {
		// A call for a package other than the current one does nothing; the deployment stays in
		// progress.
		if(pkgName == null || !pkgName.equals(this.pkgName)) {
			//no change needed
			return;
		}
		synchronized(lock) {
			processSubscriptions(HotDeploymentEvent.END);
			// Cleanup counts the latch down, which releases every thread parked in
			// blockForTimeout.
			cleanup();
		}
		isInProgess.set(false);
	}
	
	/**
	 * Cancels an active Hot Deployment
	 * 
	 * @param pkgName The name of the package on which to cancel the Hot Deply.
	 * Used only for logging.
	 * 
	 * @throws HotDeploymentException
	 */
	public void cancelHotDeployment(String pkgName) throws HotDeploymentException {
		synchronized(lock) {
			// Once waitForInFlightTasks has reached INSTALL, a cancel is refused because
			// installation has started.
			if(state == HotDeploymentState.INSTALL) {
				throw new HotDeploymentException(getFormattedErrorMessage("155.10", (Object[]) null));
			}
			isCancel = true;
			// wait until waitForInFlightTasks() acknowledges the cancel
			while(!state.equals(HotDeploymentState.CANCELLED)) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					JournalLogger.logDebugPlus(9998, 155, new Object[] {e.getLocalizedMessage()});
				}
			}
			JournalLogger.logDebugPlus(9, 155, new Object[] {pkgName});
			processSubscriptions(HotDeploymentEvent.CANCEL);
			cleanup();
		}
		isInProgess.set(false);
	}
	
	/**
	 * Called from dequeuePackageAfterHotDeployment and cancelHotDeployment. Must be called 
	 * with the lock or in synchronized context.
	 */
	private void cleanup() {
		// Must be called holding lock; clears the deployment fields and resets isCancel for the
		// next deployment.
		ftpPaths = null;
		pkgName = null;
		nodeList = null;
		if(latch != null) {
			latch.countDown();
		}
		isCancel = false;
	}
	
	/**
	 * Block for hot deployment as needed. No timeout.
	 * 
	 * @param nodeName the name of the node being inspected
	 */
	public void blockIfHotDeploy(String nodeName) {
		boolean done = false;
		while (!done) {
			// Repeats the Long.MAX_VALUE wait until a call returns true; a call that was
			// interrupted returns false, so the loop waits again.
			done = blockIfHotDeploy(nodeName, Long.MAX_VALUE);
		}
	}

	/**
	 * Block for hot deployment as needed. Stops block after specified timeout.
	 * 
	 * @param nodeName the name of the node being inspected
	 * @param timeout  the timeout in milliseconds
	 * 
	 * @return true if service not affected or if we returned from the latch
	 *         because invoke proceeded
	 */
	public boolean blockIfHotDeploy(String nodeName, long timeout) {
		if(needToBlock(nodeName)) {
			return blockForTimeout(nodeName, timeout);
		}
		return true;
	}
	
	/**
	 * Is the given package in the process of hot deployment.
	 * 
	 * @param packageName   the package name
	 * 
	 * @return true if the package is being hot deployed
	 */
	public boolean isHotDeploymentInProgress(String packageName) {
		boolean ret = false;
		synchronized(lock) {
			// The flag check and the name comparison happen under one lock, so they see the same
			// deployment.
			ret = isHotDeploymentInProgress() && null != packageName && packageName.equals(pkgName);
		}
		return ret;	
	}

	/**
	 * Block for hot deployment as needed for the given interval.
	 * 
	 * @param nodeName the name of the node being inspected
	 * @param timeout  the timeout in milliseconds
	 * 
	 * @return true if service not affected or if we returned from the latch
	 *         because invoke proceeded
	 */
	private boolean blockForTimeout(String nodeName, long timeout) {
		if (isEnableHotDeployment() && isHotDeploymentInProgress()) {
			CountDownLatch localLatch = null;
			synchronized(lock) {
				// The latch is read under the lock but awaited outside it, so a waiting thread
				// never holds lock while dequeue or cancel needs it.
				localLatch = latch;
			}
			boolean status = true;
			if(localLatch != null) {
				
				// pkgName is read here without the lock, so the logged name can already be null.
				JournalLogger.logInfo(4, 155, new Object[] {nodeName, pkgName});
				try {	
					status = localLatch.await(timeout, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					JournalLogger.logDebugPlus(9998, 155, new Object[] {e.getLocalizedMessage()});
					// An interrupt returns false without restoring the interrupt flag.
					return false;
				}
			}
			return status;
		}
		return true;
	}

	/**
	 * Will the task need to block?
	 * 
	 * @param nodeName the name of the node being inspected
	 */
	private boolean needToBlock(String nodeName) {

		// Are we enabled for hot deploys?
		if (isEnableHotDeployment() && isHotDeploymentInProgress()) {
			
			// Is this service affected by a hot package?
			synchronized(lock) {
				if (nodeList == null || nodeList.isEmpty()) return false;
				if(!nodeList.contains(nodeName)) {
					return false;
				}
			}
			
			// The service is affected. Block only if the current
			// invocation is not already in flight.
			InvokeState state = InvokeState.getCurrentState();
			// A thread whose invocation is already in flight is let through; blocking it would
			// hold up waitForInFlightTasks, which waits for running services to finish.
			if (state != null) {
				boolean isInFlight = state.isInFlight();
				if (!isInFlight) {
					return true;
				}
				return false;
			}
			// With no invoke state there is nothing to show the call is in flight, so it blocks.
			return true;
		}
		return false;
	}

	/**
	 * Get set of hot deployable nodes.
	 *
	 * @param pkgName Name of the package to check
	 * 
	 * @return the List of hot deployable node names
	 */
	private Set<String> getHotDeployableNodes(String pkgName) {

    	Set<String> allNodes = new HashSet<String>();
    	
    	com.wm.app.b2b.server.Package svcPackage = PackageManager.getPackage(pkgName);
    	Set<String> allNodesInPkg = getHotDeployableNodesInPkg(svcPackage);
    	allNodes.addAll(allNodesInPkg);

    	// Also include the nodes of all packages reported as predecessors of
    	// the package being updated
        Vector<String> dependentPkgs = new Vector<String>();
    	// Predecessor packages are collected into the vector, and their nodes are tracked along
    	// with the deployed package.
    	PackageManager.getAllPredecessors(pkgName, dependentPkgs);
    	Iterator<String> iter = dependentPkgs.iterator();
    	while (iter.hasNext()) {
    		String dependentPkgName = iter.next();
    		com.wm.app.b2b.server.Package dependentAsPkg = PackageManager.getPackage(dependentPkgName);
	    	allNodesInPkg = getHotDeployableNodesInPkg(dependentAsPkg);
	    	allNodes.addAll(allNodesInPkg);
    	}
    	return allNodes;
	}

	/**
	 * Wait for the in-flight tasks that are of concern. Wait until they either finish or timeout. The timeout
	 * is configured in seconds.
	 * 
	 * @exception HotDeploymentException In case the marked affected tasks exceed the specified timeout
	 *            while waiting on them to complete, or the hot deployment is cancelled.
	 */
	public void waitForInFlightTasks() throws HotDeploymentException {

		Set<String> inFlightTasksList = null; 
    	boolean done = false;
        // The timeout is stored in seconds; for example 60 gives 60000 ms.
        int timeout = getHotDeploymentTimeout() * 1000;
    	Object o = new Object();
        long start = System.currentTimeMillis();
        synchronized(lock) {
			state = HotDeploymentState.WAIT;
        }
        do {
        	synchronized(lock) {
    			// isCancel is checked on every pass, so a cancel is seen within one poll interval.
    			if(isCancel) {
					state = HotDeploymentState.CANCELLED;
					// Wakes cancelHotDeployment, which is waiting on lock for CANCELLED.
					lock.notifyAll();
    				Object[] args = {pkgName};
    				throw new HotDeploymentException(getFormattedErrorMessage("155.9", args));
    			}
	            inFlightTasksList = getInFlightTasks(nodeList);
        	}
            // getInFlightTasks never returns null, so the else branch always has a set to log.
            if (inFlightTasksList != null && inFlightTasksList.isEmpty()) {
            	synchronized(lock) {
					state = HotDeploymentState.INSTALL;
	            	done = true;
            	}
            } else {
    			JournalLogger.logInfo(2, 155, new Object[] {inFlightTasksList.toString()});
            	// A private monitor gives a 1000 ms sleep without holding lock, so cancel and
            	// blocking threads can still take the lock.
            	synchronized(o){
            		try {
                		o.wait(HOTDEPLOYMENT_POLL_INTERVAL);
        			} catch (Exception e) {
    					JournalLogger.logDebugPlus(9998, 155, new Object[] {e.getLocalizedMessage()});
        			}
				}
                long now = System.currentTimeMillis();
                // Elapsed time is measured from the start of the call, so the total wait including
                // polls stops at the timeout; the state becomes CANCELLED.
                if ((now - start) >= timeout) {
                	synchronized(lock) {
                		state = HotDeploymentState.CANCELLED;
                		lock.notifyAll();
                	}
         			JournalLogger.logError(3, 155);
        				throw new HotDeploymentException(getFormattedErrorMessage("155.3", (Object[]) null));
                }
            }
        } while (!done);
	}	
	
	
	/**
	 * Return the list of tasks that currently running.
	 * 
	 * @param nodeSet the node set
	 * 
	 * @return the set of in-flight tasks
	 */
	private Set<String> getInFlightTasks(Set<String> nodeSet) {

		Set<String> inflightTasks = new HashSet<String>();
		
		if(nodeSet == null) {
			return inflightTasks;
		}
		Values svcs = Statistics.getSvcStatValues(false);
		Values[] runningSvcs = svcs.getValuesArray("SvcStats");

		if (runningSvcs == null || runningSvcs.length == 0) {
			return inflightTasks;
		}
		for (Values v : runningSvcs) {
			long running = 0;
			try {
				// A missing or unparsable sRunning count is treated as zero, so that service is
				// not counted as running.
				running = Long.parseLong(v.getString("sRunning"));
			}
			catch(Exception e) {
			}
			if(running > 0) {
				// Builds "interface:service", the same full-name form as the node set, so contains
				// can match.
				// The statistics keep the names as Name objects, which getString does not read.
				String name = v.get("ifc")+":"+v.get("svc");
				if(nodeSet.contains(name)) {
					inflightTasks.add(name);
				}
			}
		}
		return inflightTasks;
	}
	
	/**
	 * Get set of hot deployable nodes in a given package.
	 * 
	 * @param pkg package
	 * 
	 * @return the set of hot deployable node names
	 */
	private static Set<String> getHotDeployableNodesInPkg(com.wm.app.b2b.server.Package pkg) {
        HashSet<String> nodes = new HashSet<String>(16);
        // Walks the whole namespace from the root for each package, so the cost grows with the
        // total node count.
        NSNode[] nodesArray = Namespace.getInterface(null).getNodes();
        getNodes(pkg, nodes, nodesArray);
        return nodes;
    }
	
	/**
	 * Process Subscriptions.
	 * 
	 * @param event the event. Cannot be null.
	 */
	private void processSubscriptions(HotDeploymentEvent event) {
		//No subscriptions return
		if(subscriptions == null || subscriptions.isEmpty()) {
			return;
		}
		Iterator<Subscription> iter = subscriptions.iterator();
		while(iter.hasNext()) {
			Subscription subscription = iter.next();
			Set<String> nodeNames = subscription.getNodeNames();
			HotDeploymentLifecycleHandler handler = subscription.getHandler();
			//nodeNames.size() should be one but could be different
			Iterator<String> nodeNameIter = nodeNames.iterator();
			//process only first node value
			if(nodeNameIter.hasNext()){
				String nodeName = nodeNameIter.next();
				// Only the first node name is checked; the handler is skipped unless that node
				// belongs to the current deployment.
				if(nodeList == null || !nodeList.contains(nodeName)) {
					continue;
				}
				if(HotDeploymentEvent.START.equals(event)) {
					handler.hotDeploymentStarted();
				} else if(HotDeploymentEvent.END.equals(event)) {
					handler.hotDeploymentEnded();
				} else if(HotDeploymentEvent.CANCEL.equals(event)) {
					handler.hotDeploymentCancelled();
				}
			}
		}

	}

    private static Set<String> getFTPPaths(Set<String> nodes) {
        HashSet<String> paths = new HashSet<String>(16);
        
        for(String node : nodes) {
            paths.add(rewritePath(node));
        }
        
        return paths;
    }

    /**
     * Tally all nodes for a package.
     * 
     * @param pkg   The package.
     * @param nodes Collection of nodes.
     * @param nodesArray nodes as accessible with namespace interface
     */
    private static void getNodes(com.wm.app.b2b.server.Package pkg, HashSet<String> nodes, NSNode[] nodesArray) {
        for(int i=0; i<nodesArray.length; i++) {
            
            // if it's an interface,  traverse
            if(nodesArray[i].getNodeTypeObj().equals(NSInterface.TYPE)) { 
                
                // only traverse if the interface represents a description
                if(pkg.getStore().descriptionPathExists(nodesArray[i].getNSName())) {
                    nodes.add(nodesArray[i].getNSName().getFullName());
                    getNodes(pkg, nodes, Namespace.getInterface(nodesArray[i].getNSName()).getNodes());
                }
            } else {

            	// otherwise, if it's an element check if it's this package and add it
            	if(pkg == (com.wm.app.b2b.server.Package) nodesArray[i].getPackage()) {
            		nodes.add(nodesArray[i].getNSName().getFullName());
            	}
            }
        }
    }

    private static String rewritePath(String nsName) {
        // Example: "a.b:c" becomes "/ns/a/b/c".
        nsName = nsName.replace(".", "/");
        nsName = nsName.replace(":", "/");
        return "/ns/" + nsName;
    }

	/**
	 * <p>Checks whether the given NS path belongs to the nodes of the
	 * package being hot deployed.</p>
	 *
	 * <p>This method is thread-safe.</p>
	 * 
	 * @param  nsPath the NS path - typically starting with "/ns/"
	 * @return true if hot deployment in progress for this path
	 */
	public boolean containsPath(String nsPath) {
		synchronized(lock) {
            // ftpPaths is null when no deployment is running, and then no path belongs to one.
            return ftpPaths != null && ftpPaths.contains(nsPath);
        }
    }
	
	/**
	 * Gets formatted error message.
	 * 
	 * @param key                    The key to lookup for formatting and message.
	 * @param args                   The <u>optional</u> arguments to populate error message.
	 * @return                       The error message.
	 */
	private static String getFormattedErrorMessage(String key, Object... args) {
		ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.B2BServMsgBundle");
		String message = BundleUtil.getString(bundle, key);
		// With null args, placeholders stay unformatted in the message.
		message = MessageFormat.format(message, args);
		return message;
	}
}
