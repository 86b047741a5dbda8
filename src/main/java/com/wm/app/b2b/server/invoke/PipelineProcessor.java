package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.ServerException;

import java.util.Iterator;

/**
 * Saves/restores pipeline.
 */
public class PipelineProcessor implements InvokeChainProcessor {
    // save/restore pipeline parameters
    public static final String ENABLE_PIPELINE_PROCESSOR_PROP = 
        "watt.server.pipeline.processor";
    public static final String FILE_NAME_KEY = "fileName";
    public static final String MERGE_KEY = "merge";
    public static final String RESTORE_PIPELINE_FROM_FILE_SVC = 
        "pub.flow:restorePipelineFromFile";
    public static final String SAVE_PIPELINE_TO_FILE_SVC = 
        "pub.flow:savePipelineToFile";
    
    /**
     * Stays false until the first PipelineProcessor is constructed; the property itself defaults
     * to true.
     */
    private static boolean isEnabled;  
    /*
     * Ensures that the property is read once.
     */
    static boolean running = false;     
    
    public PipelineProcessor() {
        init();
    }
    
    /**
     * Reads the property on the first construction only; later constructions keep that value.
     */
    private static synchronized void init() {
        if (running){
            return;
        }
        running = true;
        isEnabled = Config.getBooleanProperty(true, 
                ENABLE_PIPELINE_PROCESSOR_PROP);
    }
    
    /*
     * true if pipeline processor is enabled 
     */ 
    public static boolean isPipelineProcessorEnabled() {
        // InvokeManager.init constructs a PipelineProcessor before calling this, so the property
        // has been read by then.
        return isEnabled;
    }
    
    /**
     * Saves pipeline.
     * 
     * @param service base service
     * @param pipeline pipeline data to be saved
     */
    public static void savePipeline(BaseService service, IData pipeline) 
    throws Exception {
        // For the save call, the caller's fileName is set aside and replaced by the service's
        // pipeline file name or its default. It is put back afterwards, or removed if the caller
        // had none.
        IDataCursor idc = pipeline.getCursor();
        String orgFileName = null;
        if (idc.first(FILE_NAME_KEY)) {
            orgFileName = (String) IDataUtil.get(idc, FILE_NAME_KEY);
            IDataUtil.remove(idc, FILE_NAME_KEY);
        }
        if (service.hasPipelineFileName()) {
            IDataUtil
                    .put(idc, FILE_NAME_KEY, service.getPipelineFileName());
        } else {
            IDataUtil
                    .put(idc, FILE_NAME_KEY, service.getDefaultPipelineFileName());
        }
        idc.destroy();
        
        NSName svcName = NSName.create(SAVE_PIPELINE_TO_FILE_SVC);
        InvokeManager invokeManager = InvokeManager.getDefault();
        // Runs through the full invoke chain as a nested service call on this thread.
        invokeManager.invoke(svcName,pipeline,false);

        idc = pipeline.getCursor();
        IDataUtil.remove(idc, FILE_NAME_KEY);
        if (orgFileName != null) {
            IDataUtil.put(idc, FILE_NAME_KEY, orgFileName);
        }
        idc.destroy();
    }
    
    // need to initialize/validate all the required fields           
    public static void restorePipeline(BaseService service, IData pipeline) 
        throws Exception {
        // Same swap as savePipeline, applied to both fileName and merge; merge takes the service's
        // setting as a string.
        IDataCursor idc = pipeline.getCursor();
        String orgFileName = null;
        String orgMerge = null;
        // if the file name key is present, remember its value and replace it
        // with the service's pipeline file name
        if (idc.first(FILE_NAME_KEY)) {
            orgFileName = (String) IDataUtil.get(idc, FILE_NAME_KEY);
            IDataUtil.remove(idc, FILE_NAME_KEY);
        }
        if (service.hasPipelineFileName()) {
            IDataUtil
                    .put(idc, FILE_NAME_KEY, service.getPipelineFileName());
        } else {
            IDataUtil
                    .put(idc, FILE_NAME_KEY, service.getDefaultPipelineFileName());
        }

        // if the merge key is present, remember its value and replace it
        // with the service's merge setting
        if (idc.first(MERGE_KEY)) {
            orgMerge = (String) IDataUtil.get(idc, MERGE_KEY);
            IDataUtil.remove(idc, MERGE_KEY);
        }
        IDataUtil.put(idc, MERGE_KEY, service.getMergePipelineAsString());
        idc.destroy();

        // this is to invoke restorePipelineFromFile
        NSName svcName = NSName.create(RESTORE_PIPELINE_FROM_FILE_SVC);
        InvokeManager invokeManager = InvokeManager.getDefault();
        invokeManager.invoke(svcName,pipeline,false);

        idc = pipeline.getCursor();
        IDataUtil.remove(idc, FILE_NAME_KEY);
        IDataUtil.remove(idc, MERGE_KEY);
        
        // put back the original values
        if (orgFileName != null) {
            IDataUtil.put(idc, FILE_NAME_KEY, orgFileName);
        }
        if (orgMerge != null) {
            IDataUtil.put(idc, MERGE_KEY, orgMerge);
        }
        idc.destroy();
    }

    /**
     * Saving takes precedence, so a service flagged for both only saves. Any failure is wrapped in
     * ServiceException and stops the chain before the next processor.
     */
    public void process(Iterator chain, BaseService service, IData pipeline, 
            ServiceStatus status) throws ServerException {        
        try {
            // save the pipeline if the service asks for it,
            // otherwise restore it if the service asks for that
            if(service.isSavePipeline()) {
                savePipeline(service,pipeline);
            }else if(service.isRestorePipeline()) {
                restorePipeline(service,pipeline);
            }
        } catch (Exception ex) {
           throw new ServiceException(ex); 
        }
        if ( chain.hasNext() )
            ((InvokeChainProcessor)chain.next()).process(chain, service, pipeline,
                status);                
    }
}
