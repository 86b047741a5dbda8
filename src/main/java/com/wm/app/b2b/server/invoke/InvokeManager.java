package com.wm.app.b2b.server.invoke;

import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.CacheManager;
import com.wm.app.b2b.server.ErrorManager;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.cache.ServiceResultsCacheUtil;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
* The InvokeManager is responsible for invoking services
* through the chain of registered processors.
*/
public class InvokeManager implements InvokeChainProcessor {
    
    private static final boolean debug = false;
    
    static volatile boolean Initialized;

    // Runtime configuration file
    private static final String CONFIG_FILE = "invokemanager.cnf";
    private static final String TRIGGER_RETRY_INTERRUPT_PROPERTY
        = "watt.server.trigger.interruptRetryOnShutdown";
    public static final boolean TRIGGER_RETRY_INTERRUPT_DEFAULT = false;

    protected boolean _initialized;

    /**
     * Calls init until it has completed; init is synchronized and returns early once it
     * has completed.
     */
    public static InvokeManager getDefault(){
       if (!Initialized) {
         init();
       }
       return InvokeManager.Singleton;
   }

    /**
     * Builds the singleton and its processor chain once; later calls return at the Initialized
     * check.
     */
    public static synchronized void init() {

        // dont double initialize
        if (Initialized)
            return;

        Singleton = new InvokeManager();
        DispatchProcessor dp = new DispatchProcessor();
        ACLManager aclP = new ACLManager();
        ValidateProcessor vp = new ValidateProcessor();
        AuditLogManager auditMgr = AuditLogManager.getInstance();
        StatisticsProcessor statsP = new StatisticsProcessor();
        ServiceCompletionImpl svcComp = ServiceCompletionImpl.getInstance();
        PipelineProcessor pipelineProcessor = new PipelineProcessor();

        // Most inner
        Singleton.registerProcessor(Singleton);
        // The manager was registered first and stays last, and each processor lands just before
        // it. The chain therefore runs auditMgr, dp, aclP, the pipeline processor, vp, svcComp,
        // statsP, and finally the manager's own process.
        Singleton.registerProcessor(auditMgr);
        Singleton.registerProcessor(dp);

        Singleton.registerProcessor(aclP);
        // When disabled, the chain is one shorter and _builtInProcessorCount drops by one.
        if(PipelineProcessor.isPipelineProcessorEnabled()) {         
            Singleton.registerProcessor(pipelineProcessor);
        }
        Singleton.registerProcessor(vp);
        Singleton.registerProcessor(svcComp);
        Singleton.registerProcessor(statsP);

        // Most outer

        //Initialize _processors from config file, initialize config file
        Singleton.getInvokeManagerConfig();
        // Must follow getInvokeManagerConfig. It rewrites the file from the processors that
        // actually registered, so class names that failed to load are dropped. A missing file is
        // created with an empty array.
        Singleton.initInvokeManagerConfig();

        JournalLogger.logInfo(18, 25);

        // Set last, so an exception above leaves init free to run again on the next call.
        Initialized = true;
    }

    /**
     * Copy-on-write: register and unregister swap in a new list instead of mutating it, so invoke
     * iterates its snapshot without locking. The last element is always the manager itself.
     */
    protected List _processors = new ArrayList();
    protected int _builtInProcessorCount;

    // Parse the config file to initialize the _processors List
    private boolean getInvokeManagerConfig() {
         // builtinprocessor count is _processors.size - 1, 
         // the innermost invoker is kept at the end of the list
         _builtInProcessorCount = _processors.size() - 1;
         // Example: seven built-ins plus the manager gives size 8 and a count of 7, so processors
         // from the file are inserted at index 7 onward.
         File config = new File(Server.getResources().getConfigDir(),
                                CONFIG_FILE);
         // Returns false when the file is absent or unreadable. Returns true even if single
         // entries failed, since those are only logged.
         if (config.exists()) {
           IDataXMLCoder coder = new IDataXMLCoder();
           String[] processorArray = null;
           try {
                IData data = coder.readFromFile(config);
                IDataCursor c = data.getCursor();
                // A missing processorArray key leaves only the built-in chain.
                if (c.first("processorArray")) {
                    processorArray = (String[])c.getValue();
                }
                c.destroy();
                if (processorArray != null) {
                      for (int i = 0; i < processorArray.length; i++) {
                          // Null entries are skipped.
                          if (processorArray[i] != null) {
                            Constructor ctor;
                            InvokeChainProcessor processor = null;
                            try {
                              Class claz = loadClass(processorArray[i]);
                              Class [] ct = new Class[0];
                              Object [] oc = new Object[0];
                              ctor = claz.getConstructor(ct);
                              processor = (InvokeChainProcessor)ctor.newInstance(oc);
                              registerProcessor(processor);
                            } catch (Throwable t ) {
                              // A class that fails to load, lacks a public no-arg constructor or
                              // is not an InvokeChainProcessor is logged and skipped; the
                              // remaining entries still load.
                              Object[] o = { t.toString(), 
                                             processorArray[i], 
                                             config.toString() };
                              JournalLogger.logError(2, 15, o);
                          }
                        }
                      }
                }
                return true;
           } catch (Throwable t ) {
                Object[] o = { t.toString(), config.toString() };
                JournalLogger.logError(3, 15, o);
                return false;
           }
        }
        return false;
    }
    
    // Encode the runtime branch of _processors into an XML file
    private boolean initInvokeManagerConfig() {
        File config = new File(Server.getResources().getConfigDir(),
                                  CONFIG_FILE);
        // Only processors between the built-ins and the final manager are written, so the built-in
        // chain is never persisted.
        String[] processorNames = getProcessorNames();
        Object[][] o = {{"processorArray", processorNames}};
        IData data = IDataFactory.create(o);
        try {
            IDataXMLCoder coder = new IDataXMLCoder();
            coder.writeToFile(config, data);
            return true;
       } catch (Throwable t) {
            Object[] s = { t.toString(), config.toString() };
            JournalLogger.logError(3, 15, s);
            return false;
       }
    }
    
    protected String[] getProcessorNames() {
        // Returns null only for an empty list; with no added processors the result is an empty
        // array.
        if ( (_processors==null) || _processors.size() == 0) return null;
        List names = new ArrayList();
        Iterator iterator = _processors.subList(
                             _builtInProcessorCount, _processors.size() -1 
                                        ).iterator();
        while (iterator.hasNext())
        names.add(iterator.next().getClass().getName());
        return (String[])names.toArray(new String[0]);
    }
  
    /**
     * Clears both fields so the next getDefault rebuilds the chain and rereads the config file.
     */
    public static void terminate() {
        Initialized = false;
        Singleton = null;
    }

    static InvokeManager Singleton = null;

    /**
     * Inserts icp just before the last element, keeping the first-registered processor at the end.
     * Example: [A, M] plus B becomes [A, B, M]. Registering a processor already in the list does
     * nothing.
     */
    public synchronized void registerProcessor(InvokeChainProcessor icp) {

        // Works on a copy and publishes it at the end, so invocations already iterating keep their
        // old list.
        List _processors = (ArrayList)((ArrayList)this._processors).clone();

        if ( _processors.isEmpty() )
            _processors.add(icp);
        else
        {
            if (_processors.contains(icp))
                return;

            int last = _processors.size() - 1;
            InvokeChainProcessor invoker = (InvokeChainProcessor)_processors.get(last);
            _processors.set(last, icp);
            _processors.add(invoker);
        }

        this._processors = _processors;
    }

    public synchronized void unregisterProcessor(InvokeChainProcessor icp) {

        List _processors = (ArrayList)((ArrayList)this._processors).clone();

        // Same copy-then-swap as registerProcessor; an absent processor leaves the list untouched.
        if ( _processors.contains(icp) )
        {
            _processors.remove(icp);
            this._processors = _processors;
        }
    }
    
    /**
     * Invokes the specified service with the specified input
     *
     * @param svc is the fully-qualified path to the service
     * @param pipeline the service input
     * @return true if the invoke was successful
     */
    public boolean invoke(NSName svc, IData pipeline) {
        // Any failure, including Errors, is swallowed and reported only as false.
        try {
            this.invoke(svc, pipeline, false);
            return true;
        } catch (Throwable t) {
            // Ignore
        }
        return false;
    }

    /**
     * Invokes the specified service with the specified input
     *
     * @param svc is the fully-qualified path to the service
     * @param pipeline the service input
     */
    public void invoke(NSName svc, IData pipeline, AuditRuntimeInfo art) throws Exception {
        BaseService se = Namespace.getService(svc);
        if (se == null)
            throw new UnknownServiceException(UnknownServiceExceptionBundle.class,
                                              UnknownServiceExceptionBundle.UNKNOWN_SERVICE,
                                              "", svc.toString());

        invoke(se, pipeline, false, art);
    }
    
    /**
     * Invokes the specified service with the specified input
     *
     * @param svc is the fully-qualified path to the service
     * @param pipe the service input
     * @param inReinvoke indicates if the service is being
     *        reinvoked as a result of the "Server Reinvoked"
     *        exception code.
     * @return service output pipeline
     */
    public IData invoke(NSName svc, IData pipe, boolean inReinvoke)
    throws Exception {
        BaseService se = Namespace.getService(svc);
        if (se == null)
            throw new UnknownServiceException(UnknownServiceExceptionBundle.class,
                                              UnknownServiceExceptionBundle.UNKNOWN_SERVICE,
                                              "", svc.toString());
        return invoke(se, pipe, false);
    }

    /**
     * Invokes the specified service with the specified input
     */
    public IData invoke(BaseService se, IData input, boolean inReinvoke)
      throws Exception {
        return invoke(se,input,inReinvoke, new AuditRuntimeInfo());
    }
    
    /**
     * Invokes the specified service with the specified input
     *
     * @param se the Service object for the service to invoke
     * @param input the service input
     * @param inReinvoke indicates if the service is being
     *        reinvoked as a result of the "Server Reinvoked"
     *        exception code.
     * @return service output pipeline
     */
    protected IData invoke(BaseService se, IData input, boolean inReinvoke, AuditRuntimeInfo aRuntimeInfo)
        throws Exception {

        // A null service is handed to ErrorManager instead of being thrown, and its result becomes
        // the output.
        if (se == null)
            return ErrorManager.handleError(new ServiceException(ServiceExceptionBundle.class,
                                                                 ServiceExceptionBundle.SVC_ENTRY_NULL,
                                                                 ""), null, null);
        // A null pipeline becomes an empty one, so processors never receive null.
        if (input == null)
            input = IDataFactory.create(0);

        // A call that is not yet in flight waits while the service's package is hot deployed, and
        // then runs the service as installed.
        HotDeploymentManager hdm = HotDeploymentManager.getInstance();
        if (hdm.isHotDeploymentInProgress()) {
            hdm.blockIfHotDeploy(se.getNSName().getFullName());
            BaseService installed = Namespace.getService(se.getNSName());
            if (installed != null)
                se = installed;
        }

        iContext ic = se.getIContextPolicy();
        iContext last = null;

        // Invoke the service

        ServiceStatus status = new ServiceStatus();
        InvokeState state = null;
        boolean isTopService = false;
        boolean isTopSoapService = false;

        state = InvokeState.getCurrentState();
        state.setIsInFlight(true);

        // The state callstack length is related to the call tree
        // depth, not the pipeline nodes
        isTopService = state.getCallStack().size() <= 0;

        // If this is the top-level SOAP service (protocol 3),
        // the call stack already holds one entry
        isTopSoapService = ((state.getProtocolID() == 3) && (state.getCallStack().size() == 1));

        status.setTopService(isTopService);
        status.setTopSoapService(isTopSoapService);
        status.setInReinvoke(inReinvoke);

        // The push comes after both top-level checks, since they depend on the stack size before
        // this service is on it. The finally block pops it on every path.
        state.pushService(se);
        // Retry counters restart for each new top-level call.
        if (isTopService) state.resetRetryCounter();

        if (state != null) {
            last = state.getIContextPolicy();
            state.setIContext(ic);
            // obtain an AuditRuntime object for this path through the call tree
            // (if needed and not already obtained)
            if (state.getAuditRuntime() == null ||
                isTopService)
            {
                // Always initialize ART data for topSvcs 
                state.initializeAuditRuntime(); 
            }
            // Saved so the finally block can restore the caller's flow state after this call
            // changes it.
            status.setSavedFlowState(state.getFlowState());
        }

        status.setAuditRuntimeInfo(aRuntimeInfo);
        
        // retry is only enabled for the top-level service
        int retryCount = 0;
        long retryDelay = 0L;
        // Trigger-supplied retry values win, then a disabled-retry flag forces 0, otherwise the
        // service's own maximum and interval apply. The trigger flag is cleared so it applies to
        // this call only.
        if (isTopService) {
            if (state.isFromTrigger()) {
                retryCount = state.getRetryCount();
                retryDelay = state.getRetryDelay();
                state.setFromTrigger(false);
            } else if (state.shouldDisableRetry()) {
                state.setRetryCount(retryCount);
                state.setRetryDelay(retryDelay);
            } else {
                retryCount = se.getRetryMax();
                retryDelay = se.getRetryInterval();
                state.setRetryCount(retryCount);
                state.setRetryDelay(retryDelay);
            }
        } else if (isTopSoapService) {
            retryCount = se.getRetryMax();
            retryDelay = se.getRetryInterval();
            state.setRetryCount(retryCount);
            state.setRetryDelay(retryDelay);
        }

        JournalLogger.logDebugPlus(4, 16, 14, se.toString());

        int count = 0;
        // loop for a total of n times or for retrycount == -1 loops forever
        try {
            // A retryCount of n gives n+1 attempts, and -1 retries without limit. Example:
            // retryCount 2 runs count 0, 1 and 2.
            while ((count <= retryCount) || (retryCount == -1)) {
                // sleep before each retry
                if (count > 0) {
                    // Thread.interrupted clears the flag, so a pending interrupt skips one delay
                    // and is consumed. An interrupt during sleep is also dropped.
                    if ((retryDelay > 0) && !(Thread.interrupted())) {
                        try {
                            Thread.sleep(retryDelay);
                        }
                        catch (InterruptedException ie) {
                            // IGNORE
                        }
                    }
                    state.setRetryCounter(count);
                    JournalLogger.logDebugPlus(4, 22, 14,
                        se.toString(), new Integer(count));
                }
                status.cleanExceptionState();
                aRuntimeInfo.setAuditLoggingError(null);
                IData inputClone = input;
                // Each attempt that may still be retried gets a deep copy, so a failed attempt
                // cannot alter the pipeline the next one sees. Example: retryCount 2 clones for
                // count 0 and 1; count 2 runs on input itself.
                if ((retryCount > 0 && count + 1  <= retryCount) || retryCount == -1)
                    inputClone = IDataUtil.deepClone(input);
                // Reads the list once; registration swaps the field, so this iteration is
                // unaffected.
                List p = _processors;
                Iterator chain = p.iterator();
                try {
                    if (chain.hasNext())
                        ((InvokeChainProcessor)chain.next()).process(chain, se, inputClone, status);
                } catch (ISRuntimeException isre) {
                    // Only ISRuntimeException triggers a retry; other failures arrive through
                    // status and end the loop below.
                    if ((count + 1  <= retryCount) || retryCount == -1) { // start over
                        JMSInvokeState jmsState = state.getJMSInvokeState();
                        // An inactive JMS state stops retrying by rethrowing the original
                        // exception.
                        if (jmsState != null && !jmsState.isActive())
                            throw isre;
                        
                        // During shutdown with the interrupt property true, retrying stops with
                        // RetryInterruptedException.
                        if (Server.isShuttingDown()
                            && Config.getBooleanProperty(false, TRIGGER_RETRY_INTERRUPT_PROPERTY)) {
                            throw new RetryInterruptedException(isre.toString());
                        }
                        
                        JournalLogger.logDebugPlus(3, 31, 14, new String[] {
                                se.toString(), 
                                String.valueOf(count + 1), 
                                String.valueOf(retryCount), 
                                String.valueOf(retryDelay) } );
                    } else {
                        throw isre;
                    }
                    count++;
                    continue;
                }
                
                chain = null;
                p = null;
                aRuntimeInfo.setAuditLoggingError(status.getAuditRuntimeInfo().getAuditLoggingError());
                Exception serviceException = status.getException();
                if (serviceException != null) { // check if we want to throw it
                    // The wrapped cause is thrown in place of the InvokeException, unless it is
                    // not an Exception; in that case the wrapper is thrown.
                    Throwable realThrow = null;
                    if (serviceException instanceof InvokeException) {
                        realThrow = ((InvokeException)serviceException).getWrappedException();
                    }
                    if (realThrow == null) {
                        realThrow = serviceException;
                    }
                    if (realThrow instanceof Exception) {
                        throw (Exception)realThrow;
                    } else {
                        throw serviceException;
                    }
                }
                break; // success
            }
        } finally {

            // Runs on every exit, including throws. It restores the caller's iContext, pops this
            // service and restores the saved flow state.
            if (last != null && state != null) {
                state.setIContext(last);
            }

            if (state != null) {
                state.popService();
                state.setFlowState(status.getSavedFlowState());
            }

        }
        
        IData output = status.getReturnValue();
        // Callers always get a pipeline, never null.
        if (output == null) output = IDataFactory.create(0);
        
        return output;
    }

    /**
     * The manager's own chain step; registerProcessor keeps it last, so this performs the actual
     * service call.
     */
    public void process(Iterator chain,
                        BaseService se,
                        IData pipeline,
                        ServiceStatus status) throws ServerException {

        String pkgName = null;
        com.wm.app.b2b.server.Package currentPkg = null;
        IData output = null;
        InvokeState state = null;

        state = InvokeState.getCurrentState();

        boolean cached = se.isCacheEnabled();

        Thread currentThread = Thread.currentThread();
        ClassLoader currentLoader = currentThread.getContextClassLoader();

        // count the service as running in its package while it and the rest of the chain run
        pkgName = se.getPackageName();
        currentPkg = pkgName==null? null: PackageManager.getPackage(pkgName);
        if (currentPkg!=null) currentPkg.incrementRunningSvcCount();
        try {
        try
        {
            // The service package's loader is the thread's context loader for the call. The
            // finally block restores the previous loader and stores output, which is still null if
            // the call threw.
            currentThread.setContextClassLoader(
            ServerClassLoader.getPackageLoader(se.getPackageName()));
            // invoke from the cache if the service is cacheable and the cache is running
            if (cached && CacheManager.isInitialized())
            {
                // Cached path: CacheManager supplies the output instead of a direct baseInvoke.
                output = CacheManager.invoke(se, pipeline,status.isInReinvoke());
            }
            else
            {
                // log an error if the caching is not initialized
                if (!CacheManager.isInitialized())
                {
                    if (cached) { // Log message only if service is cacheable
                        JournalLogger.logError(6, 16,
                                new Object[] { se.getNSName().toString(),
                                ServiceResultsCacheUtil.getServiceResultsCacheManagerName() });
                    }
                }

                //Invoke the service
                output = se.baseInvoke(pipeline);
            }

          //clear the error information from the invoke state
           if (state!= null)
              state.clearErrorInfo();

        } catch (ISRuntimeException isre) {
            // ISRuntimeException and ServerException propagate unchanged so the retry loop and
            // ServiceCompletionImpl can tell them apart; anything else is wrapped.
            throw isre;
        } catch (ServerException e) {
            throw e;
        } catch (Throwable e) {
            // any other failure is wrapped in an InvokeException
            InvokeException ie = new InvokeException(e);
            throw ie;
        } finally {
            //restore the context loader to previous loader
            Thread.currentThread().setContextClassLoader(currentLoader);
            //put output into status
            status.setReturnValue(output);
        }

            if (chain.hasNext()) ((InvokeChainProcessor)chain.next()).process(chain, se, pipeline, status);
        } finally {
            if (currentPkg != null) currentPkg.decrementRunningSvcCount();
        }
    }

     // Loads a processor class by name
     private static Class loadClass(String cname) throws ClassNotFoundException {
        Class clazz = null;
         clazz = Class.forName(cname);
         return clazz;
     }
 
}
