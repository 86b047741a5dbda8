package com.wm.app.b2b.services;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.services.resources.ServiceAllExceptionBundle;
import com.wm.app.b2b.util.QueryDocument;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class creates the FLOW for generateFlowFromRecord service
 *
 * 
 */
public class MakeFlow {
    public static final int CORSVC0013 = 13;

    /**
     * Creates and registers a flow service that wraps
     * pub.web:documentToRecord. The service takes a "node" input and
     * returns the given record; the fixed inputs of the wrapped service
     * are put directly into the flow.
     *
     * @param pkgName String, IS package where the service is created.
     * @param ifcName String, folder of the service and of the record.
     * @param svcName String, name of the service we are creating.
     * @param recordName String, name of the output record.
     * @param nsDeclList Values, XML namespace declarations.
     * @return IData with "isSuccessful" and, on failure, "errors".
     */

    public static IData generateFlowFromRecord(String pkgName, String ifcName, String svcName,
            String recordName, Values nsDeclList)
    {
        IData result = IDataFactory.create();
        IDataCursor idc = result.getCursor();
        boolean isSuccessful = false;
        try {
            // first, we create the signature
            Namespace ns = Namespace.current();
            // The only input is the required "node" field; the numeric arguments are type and
            // dimension codes passed to the constructors.
            NSRecord inSig = new NSRecord(ns, "in", 0);
            NSField nodeField = new NSField(ns, "node", 3, 0);
            nodeField.setOptional(false);
            inSig.addField(nodeField);

            NSRecord outSig = new NSRecord(ns, "out", 0);
            // new never returns null, so this branch cannot run.
            if (outSig == null) {
                JournalLogger.logDebug(CORSVC0013, 62);
                throw new WMDocumentException(ServiceAllExceptionBundle.class, ServiceAllExceptionBundle.NO_OUTPUT_SIGNATURE, "");
            }
            NSName nsSvcName = NSName.create(ifcName, svcName);
            NSName outRecName = NSName.create(ifcName, recordName);

            // getNode's result is cast straight to NSRecord; a node of another type throws
            // ClassCastException, which the catch below turns into an error entry.
            NSRecord outRec = (NSRecord)ns.getNode(outRecName.toString());
            NSRecordRef rr = new NSRecordRef(ns, outRecName.toString(), outRec, 0);
            rr.setOptional(false);
            outSig.addField(rr);
            NSSignature sig = new NSSignature(inSig, outSig);

            Values nsDecls = QueryDocument.createNsDecls(nsDeclList, "GenerateFlowFromRecord");

            // now we create and register the flow
            FlowRoot flowRoot = getFlowRoot(null, "false", nsDecls, outRec,
                    outRecName.toString(), null, outRecName.toString());
            ServerAPI.registerFlowService(pkgName, nsSvcName, flowRoot, sig);

            isSuccessful = true;
        } catch (Exception e) {
            IData []errors = new IData [1];
            errors[0] = IDataFactory.create();
            IDataCursor idcErrors = errors[0].getCursor();

            // identifier and errorCode both hold the exception's class, not a code or a string.
            idcErrors.insertAfter("identifier", e.getClass());
            idcErrors.insertAfter("errorCode", e.getClass());
            idcErrors.insertAfter("errorMessage", e.getMessage());

            idcErrors.destroy();

            idc.insertAfter("errors", errors);
        }

        // Inserted before the cursor position so "isSuccessful" comes ahead of "errors" in the
        // result.
        idc.insertBefore("isSuccessful", (isSuccessful ? "true" : "false"));
        idc.destroy();

        return(result);
    }

    /**
     * Used by generateFlowFromRecord to auto-generate the flow for this
     * wrapper service. Fills in the given parameters of the
     * pub.web:documentToRecord invoke and maps its result to the output
     * record.
     *
     * @param arrays String[], Arrays (XML elements that will appear multiple
     *     times and get put in an array) to pass on to pub.web:documentToRecord
     * @param makeArrays String, whether to convert single/multiple
     *     occurring fields into arrays appropriately
     * @param nsDecls Values, XML namespace declarations
     * @param outSig NSRecord, output record
     * @param outRecordName String, name of the output record
     * @param makeRecords String[], Records passed on to
     *     pub.web:documentToRecord in the "documents" field.
     * @param recordName String, The name of the output record to create
     * @return FlowRoot that gets setup.
     */
    private static FlowRoot getFlowRoot(String []arrays, String makeArrays, Values nsDecls,
            NSRecord outSig, String outRecordName, String []makeRecords,
            String recordName)
    {
        Object[][] rootValues = new Object[][]{
            { "type", "ROOT" }
        };

        FlowRoot root = new FlowRoot(new Values(rootValues));

        Values invokeValues = new Values();
        invokeValues.put("type", "INVOKE");

        ResourceBundle resource = null;

        try {
             // If the bundle is missing the trace is printed and resource stays null, so the
             // getString call below throws NullPointerException.
             Locale locale = InvokeState.getCurrentState().getLocale();
             resource = ResourceBundle.getBundle("com.wm.app.b2b.services.resources.ServicesMessageBundle",locale);
        }
         catch(MissingResourceException mre) {
             mre.printStackTrace();
         }

        invokeValues.put("comment", resource.getString("genCallToDocToRecToHandleDocs") + recordName);
        invokeValues.put("service", "pub.web:documentToRecord");
        FlowInvoke invoke = new FlowInvoke(invokeValues);
        root.addNode(invoke);
        FlowMap map = new FlowMap(null);

        if (arrays != null) {
            FlowMapSet rules = new FlowMapSet(null);
            rules.setField("arrays", 1, 1);
            rules.setInput(arrays);
            rules.setOverwrite(true);
            map.addNode(rules);
        }

        if (makeArrays != null) {
            FlowMapSet rules = new FlowMapSet(null);
            rules.setField("makeArrays", 1, 0);
            rules.setInput(makeArrays);
            rules.setOverwrite(true);
            map.addNode(rules);
        }

        if (makeRecords != null) {
            FlowMapSet rules = new FlowMapSet(null);
            rules.setField("documents", 1, 1);
            rules.setInput(makeRecords);
            rules.setOverwrite(true);
            map.addNode(rules);
        }

        if (recordName != null) {
            FlowMapSet rules = new FlowMapSet(null);
            rules.setField("recordName", 1, 0);
            rules.setInput(recordName);
            rules.setOverwrite(true);
            map.addNode(rules);
        }

        // An empty declaration list adds no mapping at all rather than an empty nsDecls value.
        if (nsDecls != null && nsDecls.size() > 0) {
            FlowMapSet decls = new FlowMapSet(null);
            decls.setField("nsDecls", 2, 0);
            decls.setInput(fixupNsDecls(nsDecls));
            decls.setOverwrite(true);
            map.addNode(decls);
        }

        invoke.setInputMap(map);

        FlowMap outMap = new FlowMap(null);

        if (outSig != null) {
            FlowMapCopy rules = new FlowMapCopy(null);

            // Copies the invoke's boundNode output into the record field, then deletes boundNode
            // so only the record is left in the pipeline.
            rules.setMapFrom("boundNode", 2, 0);
            String path = NSField.getPath(outRecordName, 4, 0, outSig.getNSName());
            rules.setMapTo(path);
            outMap.addNode(rules);

            FlowMapDelete del = new FlowMapDelete(null);
            del.setField("boundNode", 2, 0);
            outMap.addNode(del);
        }

        invoke.setOutputMap(outMap);

        return(root);
    }


    private static Values fixupNsDecls(Values nsdeclList)
    {
        Values nsDecls = new Values();

        if (nsdeclList != null) {
            final Enumeration keys = nsdeclList.keys();

            while (keys.hasMoreElements()) {
                String nextkey = (String)keys.nextElement();
                // Every value must be a Name; any other type throws ClassCastException.
                String value = ((Name)nsdeclList.get(nextkey)).toString();
                nsDecls.put(nextkey, value);
            }
        }

        return(nsDecls);
    }
}
