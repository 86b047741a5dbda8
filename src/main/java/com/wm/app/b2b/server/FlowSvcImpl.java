/*
 * Loads a flow service's definition from the flow.xml file in its package store, turns the XML
 * into nested Values through WQL tree queries, wraps the result in a FlowRoot, and runs that root
 * against a pipeline through a FlowState. validate() checks that the file exists and sets the
 * namespace lock from the file's writability. It then calls loadFlow and hands the result to
 * setFlowRoot, which is the only place that sets the valid flag and registers the node with the
 * dependency manager. loadFlow sends each step through loadFlowOperation, which recurses into
 * container steps and into map steps via loadMapOperation, logging journal errors and warnings for
 * required values that are empty. getValues, getAsData and baseInvoke load from disk on demand
 * while the service is not valid. The search methods hand their work to the FlowRoot and the
 * signature searches of the base class.
 */
package com.wm.app.b2b.server;

import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowException;
import com.wm.lang.flow.FlowPathInfo;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowService;
import com.wm.lang.flow.FlowState;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.SearchCondition;
import com.wm.lang.ns.search.SearchData;
import com.wm.lang.ns.search.SearchResult;
import com.wm.lang.widl.WattException;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.lang.xql.TreeExpression;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Flow service node whose behaviour comes from a FlowRoot built from flow.xml; the valid flag
 * decides whether that file is read again.
 */
public class FlowSvcImpl extends BaseService
{
    private static final boolean _debug = false;

    /**
     * Parsed flow tree, set by setFlowRoot, setValues, setFromData and the constructors; invoke
     * and the search methods read it, and it stays null until one of those setters runs.
     */
    FlowRoot root = null;

    /**
     * Becomes true only in setFlowRoot with a non-null root; setValues and setFromData fill root
     * without touching this flag, so a service restored that way still reloads from flow.xml the
     * first time it is read or invoked.
     */
    boolean valid = false;

    /**
     * With null values the new service is marked stateless and gParentWSD is left unset; otherwise
     * gParentWSD is read from the parentWsd key of the same values given to the node.
     */
    public FlowSvcImpl(Package pkg, NSName nm, Values values)
    {
        super(pkg, nm, NSServiceType.create("flow", "unknown"));
        super.setNodeValues(values);
        if(values == null)
            setStateless(true);
        if(values != null)
            gParentWSD = values.getString("parentWsd");
    }

    /**
     * setValues runs after the base constructor so the flow root and parent WSD are filled from
     * the same map that built the node.
     */
    public FlowSvcImpl(Values v)
    {
        super(v);
        setValues(v);
    }

    /**
     * Reads the flow from disk and installs it; after the existence check, any failure in locking,
     * parsing, querying, installing or initAcl is wrapped in a ServiceSetupException.
     */
    public void validate() throws ServiceSetupException
    {
        // 1st, make sure we have a flow.xml file.
        File flowDir = ((Package) getPackage()).getStore().getNodePath(getNSName());
        // flow.xml and node.ndf are looked up in the node's directory in the package store.
        File flow = new File(flowDir, "flow.xml");
        if (!flow.exists())
            throw new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.MISSING_FLOW_XML, "");

        // read-only flow files stay locked by the system user
        File nodeNdf = new File(flowDir, "node.ndf");
        try
        {
            // Both files must be writable to release the system lock; if either one is read-only,
            // the node is locked for the system user under this server's name.
            if (flow.canWrite() && nodeNdf.canWrite())
                NSLockManager.systemUnLock(getNSName().getFullName(), false);
            else
                NSLockManager.lock(getNSName().getFullName(), "WM_NS_SYSTEM_USER", ServerAPI.getServerName());
            // The root is installed only if the whole file loads; an exception in loadFlow leaves
            // root and valid as they were.
            Values newFlowDefinition = loadFlow(flow);
            // setFlowRoot sets valid, registers the dependency and compresses the schema, so it
            // must run before initAcl.
            setFlowRoot(new FlowRoot(newFlowDefinition));
            getFlowRoot().setNSName(getNSName().toString());
            initAcl();
        }
        catch(Exception e)
        {
            throw new ServiceSetupException(e);
        }
    }

    /**
     * Passed as the namespace declarations to every TreeExpression.create call in this class.
     */
    static final Values nsDecls = null;

    /**
     * Step names are compared with == against Node.getLocalNameWm(), so dispatch relies on
     * Name.create returning one shared instance for each string.
     */
    static final Name FLOW_OP_INVOKE = Name.create("INVOKE");

    static final Name FLOW_OP_SEQUENCE = Name.create("SEQUENCE");

    static final Name FLOW_OP_MAP = Name.create("MAP");

    static final Name FLOW_OP_LOOP = Name.create("LOOP");

    /**
     * The RETRY element is handled by loadRepeatOperation.
     */
    static final Name FLOW_OP_REPEAT = Name.create("RETRY");

    static final Name FLOW_OP_BRANCH = Name.create("BRANCH");

    static final Name FLOW_OP_EXIT = Name.create("EXIT");

    /**
     * Map step names used by loadMapOperation to choose a loader for each child of a MAP.
     */
    static final Name FLOW_MAP_SET = Name.create("MAPSET");

    static final Name FLOW_MAP_COPY = Name.create("MAPCOPY");

    static final Name FLOW_MAP_DELETE = Name.create("MAPDELETE");

    static final Name FLOW_MAP_INVOKE = Name.create("MAPINVOKE");

    static final Name FLOW_MAP_FOREACH = Name.create("MAPFOREACH");

    // big fat static queries
    static final String flowOpQuery = "~INVOKE|SEQUENCE|RETRY|BRANCH|MAP|EXIT|LOOP[]";

    /**
     * Single-name queries read one named value of the element they run against; the Values key is
     * often the lowercase form of the query text, as with DISABLED stored under disabled.
     */
    static final String nameQuery = "NAME";

    static final String ttypeQuery = "ttype";

    static final String scopeQuery = "SCOPE";

    static final String commentQuery = "COMMENT[0].text";

    static final String timeoutQuery = "TIMEOUT";

    static final String switchQuery = "SWITCH";

    static final String fromQuery = "FROM";

    static final String toQuery = "TO";

    static final String signalQuery = "SIGNAL";

    static final String failuremsgQuery = "FAILURE-MESSAGE";

    static final String inarrayQuery = "IN-ARRAY";

    static final String outarrayQuery = "OUT-ARRAY";

    static final String countQuery = "COUNT";

    static final String backoffQuery = "BACK-OFF";

    static final String looponQuery = "LOOP-ON";

    static final String fieldQuery = "FIELD";

    static final String overwriteQuery = "OVERWRITE";

    static final String variablesQuery = "VARIABLES";

    static final String globalVariablesQuery = "GLOBALVARIABLES";

    static final String cardinality = "CARDINALITY";

    static final String copyMode = "COPYMODE";

    /**
     * Used only by loadMapSet, which stores the DATA child's source text under the data key.
     */
    static final String dataQuery = "~DATA[0].src['*>&</DATA>*']";

    static final String d_encQuery = "~DATA[0].ENCODING";

    static final String adornsQuery = "ADORNS";

    static final String modeQuery = "MODE";

    /**
     * Selects every map step under a MAP element; loadMapOperation chooses a loader for each one
     * by its local name.
     */
    static final String mapOpQuery = "~MAPCOPY|MAPDELETE|MAPINVOKE|MAPSET|MAPFOREACH[]";

    static final String serviceQuery = "SERVICE";

    static final String asuserQuery = "AS-USER";

    static final String validateinQuery = "VALIDATE-IN";

    static final String validateoutQuery = "VALIDATE-OUT";

    /**
     * Selects the child MAP elements of invoke, map-invoke and for-each steps.
     */
    static final String mapQuery = "~MAP[]";

    static final String exitonQuery = "EXIT-ON";

    static final String implQuery = "IMPLEMENTS";

    static final String disabledQuery = "DISABLED";

    static final String conditionDisabledQuery = "CONDITION-DISABLED";

    static final String invisibleQuery = "INVISIBLE";

    static final String xPosQuery = "X-POS";

    static final String yPosQuery = "Y-POS";

    static final String xTailQuery = "X-TAIL";

    static final String yTailQuery = "Y-TAIL";

    static final String startXQuery = "START-X";

    static final String startYQuery = "START-Y";

    static final String endXQuery = "END-X";

    static final String endYQuery = "END-Y";

    static final String zoomQuery = "ZOOM";

    static final String nsnameQuery = "NSNAME";

    /**
     * Finds the first FLOW element of the document; loadFlow runs every root-level query and the
     * step query from that node.
     */
    static final String flowRootQuery = "doc.FLOW[0]";

    static final String persistableQuery = "PERSISTABLE";

    static final String i18nQuery = "~DATA[0].I18N";

    /**
     * loadMapOperation appends the closing tag to any non-null result of these two queries.
     */
    static final String sourceQuery = "~MAPSOURCE[0].src['*>&</MAPSOURCE>*']";

    static final String targetQuery = "~MAPTARGET[0].src['*>&</MAPTARGET>*']";

    static final String conditionQuery = "CONDITION";

    static final String labelexpressionsQuery = "LABELEXPRESSIONS";

    static final String classNameQuery = "OBJECTCLASSNAME";

    static final String fieldPositionQuery = "FIELDPOSITION";

    /**
     * Compiles the WQL expression on every call and evaluates it as a string against the node;
     * nothing compiled is kept between calls.
     */
    private String runStringQuery(Object node, String query) throws WattException
    {
        TreeExpression str = TreeExpression.create("WQL", query, nsDecls);
        return str.getString(node);
    }

    /**
     * Returns the matching nodes, or null; each loader treats null as a step with no children.
     */
    private Object[] runArrayQuery(Object node, String query) throws WattException
    {
        // maybe cache these statements?
        TreeExpression arr = TreeExpression.create("WQL", query, nsDecls);
        return arr.getNodeArray(node);
    }

    /**
     * Stores the result under name after the cursor's current element and returns it so the caller
     * can check it; a null or empty result is still stored. Callers move the cursor to last()
     * first, so the keys follow the order of the queries.
     */
    private String runQuery(Object node, IDataCursor cursor, String query, String name) throws WattException
    {
        String res = runStringQuery(node, query);
        cursor.insertAfter(name, res);
        return res;
    }

    /**
     * Only null and the zero-length string count as empty; a value of spaces passes.
     */
    private boolean isEmpty(String str)
    {
        return ((str == null) || (str.length() == 0));
    }

    /**
     * Logs under facility 26 only when that error number is enabled, with the flow file path as
     * the last parameter.
     */
    private void logErrorIfEnabled(int errorNumber, File flowFile)
    {
        if(JournalLogger.isLogEnabledError(errorNumber, 26))
            JournalLogger.logError(errorNumber, 26, flowFile.toString());
    }

    /**
     * Same as above with errParms, a step label such as Flow Branch, placed before the file path.
     */
    private void logErrorIfEnabled(int errorNumber, File flowFile, String errParms)
    {
        if(JournalLogger.isLogEnabledError(errorNumber, 26))
            JournalLogger.logError(errorNumber, 26, errParms, flowFile.toString());
    }

    /**
     * Warning forms of the two logging helpers, with the same facility and parameter order.
     */
    private void logWarningIfEnabled(int errorNumber, File flowFile)
    {
        if(JournalLogger.isLogEnabledWarning(errorNumber, 26))
            JournalLogger.logWarning(errorNumber, 26, flowFile.toString());
    }

    private void logWarningIfEnabled(int errorNumber, File flowFile, String errParms)
    {
        if(JournalLogger.isLogEnabledWarning(errorNumber, 26))
            JournalLogger.logWarning(errorNumber, 26, errParms, flowFile.toString());
    }

    /**
     * Logs but never throws, so an empty required value does not stop the load.
     */
    private void errorIfEmpty(String field, int error, File flowFile)
    {
        if(isEmpty(field))
            logErrorIfEnabled(error, flowFile);
    }

    private void errorIfEmpty(String field, int error, File flowFile, String errParms)
    {
        if(isEmpty(field))
            logErrorIfEnabled(error, flowFile, errParms);
    }

    /**
     * Warning form of errorIfEmpty; loaders use it for a missing ttype.
     */
    private void warnIfEmpty(String field, int error, File flowFile)
    {
        if(isEmpty(field))
            logWarningIfEnabled(error, flowFile);
    }

    private void warnIfEmpty(String field, int error, File flowFile, String errParms)
    {
        if(isEmpty(field))
            logWarningIfEnabled(error, flowFile, errParms);
    }

    /**
     * Parses the file, stores the root attributes, then loads each top-level step in document
     * order under nodes. Any exception, including parse, query and I/O errors, is rethrown wrapped
     * in a FlowException.
     */
    public Values loadFlow(File flow) throws Exception
    {
        Values root = new Values();
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(flow);
            // Builds the XML tree from the stream, with the file path as its name.
            Document doc = new Document(fis, flow.toString(), null, false);
            TreeExpression flowroot = TreeExpression.create("WQL", flowRootQuery, nsDecls);
            Node flowNode = flowroot.getNode(doc);
            IDataCursor idc = root.getCursor();
            // Puts the cursor at the end of the fresh Values so every runQuery appends.
            idc.last();
            // The type is kept so its emptiness can be reported after the children have loaded.
            String type = runQuery(flowNode, idc, ttypeQuery, "type");
            runQuery(flowNode, idc, scopeQuery, "scope");
            runQuery(flowNode, idc, implQuery, "impl");
            runQuery(flowNode, idc, nsnameQuery, "name");
            runQuery(flowNode, idc, commentQuery, "comment");
            runQuery(flowNode, idc, persistableQuery, "persistable");
            // Adds the ten layout values read by insertGFVParms to the root map.
            insertGFVParms(idc, flowNode);
            Object[] opNodes = runArrayQuery(flowNode, flowOpQuery);
            Values[] nodes = null;
            // With no matching steps, nodes is stored as null, not as an empty array.
            if(opNodes != null)
            {
                nodes = new Values[opNodes.length];
                for(int i = 0; i < opNodes.length; i++)
                {
                    // A slot is null when loadFlowOperation meets an element it does not know.
                    nodes[i] = loadFlowOperation(opNodes[i], flow);
                }
            }
            idc.insertAfter("nodes", nodes);
            // Warning 6 for an empty root type; it is logged after any messages raised while
            // loading the children.
            warnIfEmpty(type, 6, flow);
            fis.close();
            idc.destroy();
        }
        catch(Exception ex)
        {
            throw new FlowException(ex);
        }
        finally
        {
            // The finally block also closes the stream, so it is released on every path; any
            // exception from that close is ignored.
            if(fis != null)
            {
                try
                {
                    fis.close();
                }
                catch(Exception closeEx)
                {
                }
            }
        }
        return root;
    }

    /**
     * Chooses a loader by the element's local name; an unknown element is logged as critical 9
     * with the node and file path, and null is returned.
     */
    private Values loadFlowOperation(Object opNode, File flow) throws Exception
    {
        Values nodes = null;
        Name nm = ((Node) opNode).getLocalNameWm();
        if(nm == FLOW_OP_INVOKE)
            nodes = loadInvokeOperation(opNode, flow);
        else if(nm == FLOW_OP_SEQUENCE)
            nodes = loadSequenceOperation(opNode, flow);
        else if(nm == FLOW_OP_MAP)
            nodes = loadMapOperation(opNode, flow);
        else if(nm == FLOW_OP_LOOP)
            nodes = loadLoopOperation(opNode, flow);
        else if(nm == FLOW_OP_REPEAT)
            nodes = loadRepeatOperation(opNode, flow);
        else if(nm == FLOW_OP_BRANCH)
            nodes = loadBranchOperation(opNode, flow);
        else if(nm == FLOW_OP_EXIT)
            nodes = loadExitOperation(opNode, flow);
        else
        {
            // this should never happen
            if(JournalLogger.isLogEnabledCritical(9, 26))
                JournalLogger.logCritical(9, 26, opNode.toString(), flow.toString());
        }
        return nodes;
    }

    /**
     * Loads a BRANCH step and its child steps, then checks how the switch and label-expression
     * settings fit together. The checks are skipped for a disabled branch.
     */
    private Values loadBranchOperation(Object opNode, File flow) throws Exception
    {
        Values v = new Values();
        IDataCursor idc = v.getCursor();
        idc.last();
        runQuery(opNode, idc, nameQuery, "label");
        String type = runQuery(opNode, idc, ttypeQuery, "type");
        runQuery(opNode, idc, scopeQuery, "scope");
        runQuery(opNode, idc, commentQuery, "comment");
        runQuery(opNode, idc, timeoutQuery, "timeout");
        // The disabled value is stored under the lowercase key disabled.
        String disabled = runQuery(opNode, idc, disabledQuery, disabledQuery.toLowerCase());

        String switchRet = runQuery(opNode, idc, switchQuery, "switch");
        // LABELEXPRESSIONS is stored under the key evaluate-labels, not under its own lowercase
        // name.
        String labelexps = runQuery(opNode, idc, labelexpressionsQuery, "evaluate-labels");

        insertGFVParms(idc, opNode);

        // Any DISABLED value other than true, in any case and including null, counts as enabled,
        // so the step is checked.
        boolean warn = !"true".equalsIgnoreCase(disabled);

        Object[] branches = runArrayQuery(opNode, flowOpQuery);

        Values[] nodes = null;
        // An enabled branch with no child steps logs error 10 and nodes stays null.
        if(branches != null)
        {
            nodes = new Values[branches.length];
            for(int i = 0; i < branches.length; i++)
            {
                nodes[i] = loadFlowOperation(branches[i], flow);
            }
        }
        else if(warn)
            logErrorIfEnabled(10, flow, "Flow Branch");

        idc.insertAfter("nodes", nodes);

        if(warn)
        {
            // For example, an empty SWITCH with LABELEXPRESSIONS absent gives null and logs error
            // 12, while SWITCH set with LABELEXPRESSIONS TRUE logs error 13; an empty SWITCH with
            // true is accepted.
            if(switchRet == null || switchRet.length() == 0)
            {
                // Without a switch value the branch must evaluate labels as expressions.
                if(labelexps == null || labelexps.equalsIgnoreCase("false"))
                    logErrorIfEnabled(12, flow);
            }
            else
            {
                // A switch value cannot be combined with label expressions.
                if("true".equalsIgnoreCase(labelexps))
                    logErrorIfEnabled(13, flow);
            }
            // A missing type is only warning 7, tagged Flow Branch.
            warnIfEmpty(type, 7, flow, "Flow Branch");
        }

        // The cursor is released before the map is returned; the Values itself keeps the inserted
        // keys.
        idc.destroy();
        return v;
    }

    /**
     * Loads an EXIT step, which has no child steps; only the type is checked, and only when the
     * step is enabled.
     */
    private Values loadExitOperation(Object opNode, File flow) throws Exception
    {
        Values v = new Values();
        IDataCursor idc = v.getCursor();
        idc.last();
        runQuery(opNode, idc, nameQuery, "label");
        String type = runQuery(opNode, idc, ttypeQuery, "type");
        runQuery(opNode, idc, commentQuery, "comment");
        // FROM, SIGNAL and FAILURE-MESSAGE are stored without any check.
        runQuery(opNode, idc, fromQuery, "from");
        runQuery(opNode, idc, signalQuery, "signal");
        String disabled = runQuery(opNode, idc, disabledQuery, disabledQuery.toLowerCase());
        runQuery(opNode, idc, failuremsgQuery, "failure-message");

        insertGFVParms(idc, opNode);

        boolean warn = !"true".equalsIgnoreCase(disabled);

        if(warn)
            warnIfEmpty(type, 7, flow, "Flow Exit");

        idc.destroy();
        return v;
    }

    /**
     * Loads a LOOP step with its input and output array names and child steps; an enabled loop
     * with no children logs error 10.
     */
    private Values loadLoopOperation(Object opNode, File flow) throws Exception
    {
        Values v = new Values();
        IDataCursor idc = v.getCursor();
        idc.last();
        runQuery(opNode, idc, nameQuery, "label");
        String type = runQuery(opNode, idc, ttypeQuery, "type");
        runQuery(opNode, idc, scopeQuery, "scope");
        runQuery(opNode, idc, commentQuery, "comment");
        // IN-ARRAY and OUT-ARRAY are stored as in-array and out-array and are not checked even
        // when empty.
        runQuery(opNode, idc, inarrayQuery, "in-array");
        runQuery(opNode, idc, outarrayQuery, "out-array");
        runQuery(opNode, idc, timeoutQuery, "timeout");
        String disabled = runQuery(opNode, idc, disabledQuery, disabledQuery.toLowerCase());
        boolean warn = !"true".equalsIgnoreCase(disabled);

        insertGFVParms(idc, opNode);

        Object[] branches = runArrayQuery(opNode, flowOpQuery);

        Values[] nodes = null;
        if(branches != null)
        {
            nodes = new Values[branches.length];
            for(int i = 0; i < branches.length; i++)
            {
                nodes[i] = loadFlowOperation(branches[i], flow);
            }
        }
        else if(warn)
            logErrorIfEnabled(10, flow, "Flow Loop");

        idc.insertAfter("nodes", nodes);

        if(warn)
        {
            warnIfEmpty(type, 7, flow, "Flow Loop");
        }
        idc.destroy();
        return v;
    }

    /**
     * Loads a RETRY step with its count, back-off and repeat condition, plus its child steps.
     */
    private Values loadRepeatOperation(Object opNode, File flow) throws Exception
    {
        Values v = new Values();
        IDataCursor idc = v.getCursor();
        idc.last();
        runQuery(opNode, idc, nameQuery, "label");
        String type = runQuery(opNode, idc, ttypeQuery, "type");
        runQuery(opNode, idc, scopeQuery, "scope");
        runQuery(opNode, idc, countQuery, "count");
        runQuery(opNode, idc, backoffQuery, "backoff");
        // LOOP-ON is stored under the key repeat-on.
        runQuery(opNode, idc, looponQuery, "repeat-on");
        runQuery(opNode, idc, timeoutQuery, "timeout");
        String disabled = runQuery(opNode, idc, disabledQuery, disabledQuery.toLowerCase());
        boolean warn = !"true".equalsIgnoreCase(disabled);

        insertGFVParms(idc, opNode);

        runQuery(opNode, idc, commentQuery, "comment");

        Object[] branches = runArrayQuery(opNode, flowOpQuery);
        // Unlike the other container loaders, nodes is inserted only when children exist, so a
        // RETRY with none has no nodes key at all.
        if(branches != null)
        {
            Values[] nodes = new Values[branches.length];
            for(int i = 0; i < branches.length; i++)
            {
                Values value = loadFlowOperation(branches[i], flow);
                nodes[i] = value;
            }
            idc.insertAfter("nodes", nodes);
        }
        else if(warn)
            logErrorIfEnabled(10, flow, "Flow Repeat");

        if(warn)
        {
            warnIfEmpty(type, 7, flow, "Flow Repeat");
        }
        idc.destroy();
        return v;
    }

    /**
     * Loads a MAPCOPY link; when enabled, an empty TO logs error 14 and an empty FROM logs error
     * 15.
     */
    private Values loadMapCopy(Object opNode, File flow) throws Exception
    {
        Values v = new Values();
        IDataCursor idc = v.getCursor();
        idc.last();
        runQuery(opNode, idc, nameQuery, "label");
        String type = runQuery(opNode, idc, ttypeQuery, "type");
        String from = runQuery(opNode, idc, fromQuery, "from");
        String to = runQuery(opNode, idc, toQuery, "to");
        String disabled = runQuery(opNode, idc, disabledQuery, disabledQuery.toLowerCase());
        // The CONDITION and CONDITION-DISABLED values are stored under their lowercase names.
        runQuery(opNode, idc, conditionQuery, conditionQuery.toLowerCase());
        runQuery(opNode, idc, conditionDisabledQuery, conditionDisabledQuery.toLowerCase());
        runQuery(opNode, idc, classNameQuery, "className");

        runQuery(opNode, idc, commentQuery, "comment");

        insertGFVParms(idc, opNode);

        if(!"true".equalsIgnoreCase(disabled))
        {
            errorIfEmpty(to, 14, flow, "Flow Map Copy");
            errorIfEmpty(from, 15, flow, "Flow Map Copy");
            warnIfEmpty(type, 7, flow, "Flow Map Copy");
        }

        idc.destroy();
        return v;
    }

    /**
     * Loads a MAPDELETE; when enabled, an empty FIELD logs error 16.
     */
    private Values loadMapDelete(Object opNode, File flow) throws Exception
    {
        Values v = new Values();
        IDataCursor idc = v.getCursor();
        idc.last();
        runQuery(opNode, idc, nameQuery, "label");
        String type = runQuery(opNode, idc, ttypeQuery, "type");
        String field = runQuery(opNode, idc, fieldQuery, fieldQuery.toLowerCase());
        runQuery(opNode, idc, fieldPositionQuery, "fieldPosition");
        String disabled = runQuery(opNode, idc, disabledQuery, disabledQuery.toLowerCase());
        runQuery(opNode, idc, commentQuery, "comment");

        insertGFVParms(idc, opNode);

        if(!"true".equalsIgnoreCase(disabled))
        {
            errorIfEmpty(field, 16, flow, "Flow Map Delete");
            warnIfEmpty(type, 7, flow, "Flow Map Delete");
        }

        idc.destroy();
        return v;
    }

    /**
     * Loads a MAPSET, storing its field, flags, variables and data without any emptiness check, so
     * a MAPSET with no FIELD is loaded with no log entry.
     */
    private Values loadMapSet(Object opNode, File flow) throws Exception
    {
        Values v = new Values();
        IDataCursor idc = v.getCursor();
        idc.last();
        runQuery(opNode, idc, nameQuery, "label");
        runQuery(opNode, idc, ttypeQuery, "type");
        runQuery(opNode, idc, fieldQuery, fieldQuery.toLowerCase());
        runQuery(opNode, idc, overwriteQuery, "overwrite");
        runQuery(opNode, idc, variablesQuery, "variables");
        runQuery(opNode, idc, globalVariablesQuery, "globalVariables");
        runQuery(opNode, idc, classNameQuery, "className");
        runQuery(opNode, idc, fieldPositionQuery, "fieldPosition");

        // The value, its encoding and its I18N flag all come from the first DATA child and are
        // stored as data, d_enc and mapseti18n.
        runQuery(opNode, idc, dataQuery, "data");
        runQuery(opNode, idc, d_encQuery, "d_enc");
        runQuery(opNode, idc, i18nQuery, "mapseti18n");

        runQuery(opNode, idc, disabledQuery, disabledQuery.toLowerCase());
        runQuery(opNode, idc, commentQuery, "comment");

        insertGFVParms(idc, opNode);

        idc.destroy();
        return v;
    }

    /**
     * Loads a MAPFOREACH with its arrays, cardinality, copy mode and condition, plus its nested
     * MAP children.
     */
    private Values loadMapForEach(Object opNode, File flow) throws Exception
    {
        Values v = new Values();
        IDataCursor idc = v.getCursor();
        idc.last();
        runQuery(opNode, idc, nameQuery, "label");
        String type = runQuery(opNode, idc, ttypeQuery, "type");
        runQuery(opNode, idc, scopeQuery, "scope");
        runQuery(opNode, idc, commentQuery, "comment");
        runQuery(opNode, idc, inarrayQuery, "in-array");
        runQuery(opNode, idc, outarrayQuery, "out-array");
        runQuery(opNode, idc, timeoutQuery, "timeout");
        runQuery(opNode, idc, cardinality, "cardinality");
        runQuery(opNode, idc, copyMode, "copyMode");
        runQuery(opNode, idc, conditionQuery, conditionQuery.toLowerCase());
        String disabled = runQuery(opNode, idc, disabledQuery, disabledQuery.toLowerCase());
        boolean warn = !"true".equalsIgnoreCase(disabled);

        insertGFVParms(idc, opNode);

        Object[] mapNodes = runArrayQuery(opNode, mapQuery);
        Values[] nodes = null;
        if(mapNodes != null)
        {
            nodes = new Values[mapNodes.length];
            for(int i = 0; i < mapNodes.length; i++)
            {
                Node nd = (Node) mapNodes[i];
                Name nm = nd.getLocalNameWm();
                // Only MAP children are loaded; any other element is logged as critical 9 and
                // leaves a null slot.
                if(nm == FLOW_OP_MAP)
                    nodes[i] = loadMapOperation(mapNodes[i], flow);
                else if(JournalLogger.isLogEnabledCritical(9, 26))
                    JournalLogger.logCritical(9, 26, nd, flow.toString());
            }
        }
        if(warn)
        {
            // The type warning is logged before nodes is stored; it does not depend on the
            // children.
            warnIfEmpty(type, 7, flow, "Map For Each");
        }
        idc.insertAfter("nodes", nodes);
        idc.destroy();
        return v;
    }

    /**
     * Loads a MAPINVOKE; unlike loadInvokeOperation it reads no SCOPE and no layout values, so
     * those keys are absent from its map.
     */
    private Values loadMapInvoke(Object opNode, File flow) throws Exception
    {
        Values v = new Values();
        IDataCursor idc = v.getCursor();
        idc.last();
        runQuery(opNode, idc, nameQuery, "label");
        String type = runQuery(opNode, idc, ttypeQuery, "type");
        String service = runQuery(opNode, idc, serviceQuery, "service");
        runQuery(opNode, idc, asuserQuery, "as-user");
        runQuery(opNode, idc, validateinQuery, "validate-in");
        runQuery(opNode, idc, validateoutQuery, "validate-out");
        runQuery(opNode, idc, timeoutQuery, "timeout");
        runQuery(opNode, idc, commentQuery, "comment");

        String disabled = runQuery(opNode, idc, disabledQuery, disabledQuery.toLowerCase());

        Object[] mapNodes = runArrayQuery(opNode, mapQuery);
        Values[] nodes = null;
        // Both a null and an empty result leave nodes null.
        if(mapNodes != null && mapNodes.length > 0)
        {
            nodes = new Values[mapNodes.length];
            for(int i = 0; i < mapNodes.length; i++)
            {
                nodes[i] = loadMapOperation(mapNodes[i], flow);
            }
        }
        idc.insertAfter("nodes", nodes);

        if(!"true".equalsIgnoreCase(disabled))
        {
            // When enabled, an empty SERVICE logs error 11.
            errorIfEmpty(service, 11, flow, "Flow Map Invoke");
            warnIfEmpty(type, 7, flow, "Flow Map Invoke");
        }
        idc.destroy();
        return v;
    }

    /**
     * Loads a MAP step: its attributes, the raw source and target text, and its child map steps in
     * document order.
     */
    private Values loadMapOperation(Object opNode, File flow) throws Exception
    {

        Values v = new Values();
        IDataCursor idc = v.getCursor();
        idc.last();
        runQuery(opNode, idc, nameQuery, "label");
        runQuery(opNode, idc, ttypeQuery, "type");
        runQuery(opNode, idc, scopeQuery, "scope");
        runQuery(opNode, idc, disabledQuery, disabledQuery.toLowerCase());
        runQuery(opNode, idc, adornsQuery, adornsQuery.toLowerCase());
        runQuery(opNode, idc, modeQuery, modeQuery.toLowerCase());
        runQuery(opNode, idc, timeoutQuery, "timeout");

        // The closing tag is appended to any non-null result, so the stored target ends with
        // </MAPTARGET>; a null result is stored as null.
        String target = runStringQuery(opNode, targetQuery);
        if(target != null)
            target = target + "</MAPTARGET>";
        idc.insertAfter("target", target);

        // The source is built the same way and ends with </MAPSOURCE>.
        String source = runStringQuery(opNode, sourceQuery);
        if(source != null)
            source = source + "</MAPSOURCE>";
        idc.insertAfter("source", source);

        runQuery(opNode, idc, commentQuery, "comment");

        insertGFVParms(idc, opNode);

        // Each child is sent to the loader matching its name; unknown names are logged as critical
        // 9 and leave a null slot.
        Object[] mapOpNodes = runArrayQuery(opNode, mapOpQuery);
        Values[] nodes = null;
        if(mapOpNodes != null)
        {
            nodes = new Values[mapOpNodes.length];
            for(int i = 0; i < mapOpNodes.length; i++)
            {
                Node node = (Node) mapOpNodes[i];
                Name oper = node.getLocalNameWm();
                if(oper == FLOW_MAP_SET)
                    nodes[i] = loadMapSet(mapOpNodes[i], flow);
                else if(oper == FLOW_MAP_COPY)
                    nodes[i] = loadMapCopy(mapOpNodes[i], flow);
                else if(oper == FLOW_MAP_DELETE)
                    nodes[i] = loadMapDelete(mapOpNodes[i], flow);
                else if(oper == FLOW_MAP_INVOKE)
                    nodes[i] = loadMapInvoke(mapOpNodes[i], flow);
                else if(oper == FLOW_MAP_FOREACH)
                    nodes[i] = loadMapForEach(mapOpNodes[i], flow);
                else if(JournalLogger.isLogEnabledCritical(9, 26))
                    JournalLogger.logCritical(9, 26, node, flow.toString());
            }
        }
        idc.insertAfter("nodes", nodes);

        idc.destroy();
        return v;

    }

    /**
     * Loads an INVOKE step with its service name, run-as user, validation flags and child MAP
     * steps; when enabled, an empty SERVICE logs error 11.
     */
    private Values loadInvokeOperation(Object opNode, File flow) throws Exception
    {
        Values v = new Values();
        IDataCursor idc = v.getCursor();
        idc.last();
        runQuery(opNode, idc, nameQuery, "label");
        String type = runQuery(opNode, idc, ttypeQuery, "type");
        runQuery(opNode, idc, scopeQuery, "scope");
        String service = runQuery(opNode, idc, serviceQuery, "service");
        runQuery(opNode, idc, asuserQuery, "as-user");
        runQuery(opNode, idc, validateinQuery, "validate-in");
        runQuery(opNode, idc, validateoutQuery, "validate-out");
        runQuery(opNode, idc, timeoutQuery, "timeout");
        String disabled = runQuery(opNode, idc, disabledQuery, disabledQuery.toLowerCase());

        runQuery(opNode, idc, commentQuery, "comment");

        insertGFVParms(idc, opNode);

        Object[] mapNodes = runArrayQuery(opNode, mapQuery);
        Values[] nodes = null;
        if(mapNodes != null && mapNodes.length > 0)
        {
            nodes = new Values[mapNodes.length];
            for(int i = 0; i < mapNodes.length; i++)
            {
                nodes[i] = loadMapOperation(mapNodes[i], flow);
            }
        }
        idc.insertAfter("nodes", nodes);
        if(!"true".equalsIgnoreCase(disabled))
        {
            errorIfEmpty(service, 11, flow, "Flow Invoke");
            warnIfEmpty(type, 7, flow, "Flow Invoke");
        }

        idc.destroy();
        return v;
    }

    /**
     * Loads a SEQUENCE step; EXIT-ON is stored under exit-on, and the child steps load recursively
     * through loadFlowOperation.
     */
    private Values loadSequenceOperation(Object opNode, File flow) throws Exception
    {
        Values v = new Values();
        IDataCursor idc = v.getCursor();
        idc.last();
        runQuery(opNode, idc, nameQuery, "label");
        String type = runQuery(opNode, idc, ttypeQuery, "type");
        runQuery(opNode, idc, scopeQuery, "scope");
        runQuery(opNode, idc, commentQuery, "comment");
        runQuery(opNode, idc, exitonQuery, exitonQuery.toLowerCase());
        runQuery(opNode, idc, timeoutQuery, "timeout");
        String disabled = runQuery(opNode, idc, disabledQuery, disabledQuery.toLowerCase());

        insertGFVParms(idc, opNode);

        Object[] branches = runArrayQuery(opNode, flowOpQuery);
        Values[] nodes = null;
        // With no children, nodes is stored as null and no error is logged, unlike branch, loop
        // and retry.
        if(branches != null)
        {
            nodes = new Values[branches.length];
            for(int i = 0; i < branches.length; i++)
            {
                nodes[i] = loadFlowOperation(branches[i], flow);
            }
        }
        idc.insertAfter("nodes", nodes);

        if(!"true".equalsIgnoreCase(disabled))
            warnIfEmpty(type, 7, flow, "Flow Invoke");

        idc.destroy();
        return v;
    }

    /**
     * Stores ten layout and visibility values under the lowercase form of each query, for example
     * X-POS under x-pos; absent values are stored as null.
     */
    private void insertGFVParms(IDataCursor idc, Object node) throws WattException
    {
        runQuery(node, idc, invisibleQuery, invisibleQuery.toLowerCase());
        runQuery(node, idc, xPosQuery, xPosQuery.toLowerCase());
        runQuery(node, idc, yPosQuery, yPosQuery.toLowerCase());
        runQuery(node, idc, xTailQuery, xTailQuery.toLowerCase());
        runQuery(node, idc, yTailQuery, yTailQuery.toLowerCase());
        runQuery(node, idc, startXQuery, startXQuery.toLowerCase());
        runQuery(node, idc, startYQuery, startYQuery.toLowerCase());
        runQuery(node, idc, endXQuery, endXQuery.toLowerCase());
        runQuery(node, idc, endYQuery, endYQuery.toLowerCase());
        runQuery(node, idc, zoomQuery, zoomQuery.toLowerCase());
    }

    /**
     * Loads the flow on demand before the root is exposed.
     */
    private void checkValidation()
    {
        initializeService();
    }

    /**
     * service tells us we are valid, this is good.
     */
    @Override
    public boolean isInitialized()
    {
        // True only after setFlowRoot has installed a non-null root.
        return valid;
    }

    /**
     * Reads flow.xml at most once per successful load. On failure the error is logged as critical
     * 8 and valid stays false, so the next call tries again.
     */
    @Override
    public void initializeService()
    {
        try
        {
            if(!valid)
                validate();
        }
        catch(Exception e)
        {
            // validation failures are logged, not rethrown
            if(JournalLogger.isLogEnabledCritical(8, 26))
                JournalLogger.logCritical(8, 26, e.toString());
        }
    }

    /**
     * @return folded Values of this object
     */
    @Override
    public Values getValues()
    {
        // The base values are built first; checkValidation may then replace root, and the current
        // root, possibly still null, is stored under flow.
        Values v = super.getValues(); // Builds on the nsnode values
        checkValidation();
        v.put("flow", root);
        v.put("parentWsd", gParentWSD);
        return v;
    }

    /**
     * @param       v the Values object that represents this object
     * This method acts as the counterpart to getValues()
     */
    @Override
    public void setValues(Values v)
    {
        // A FlowRoot under flow is used directly; anything else is passed to FlowRoot.createRoot
        // as nested Values. The valid flag is not changed.
        super.setValues(v);
        Object flowr = v.get("flow");
        if(flowr instanceof FlowRoot)
            root = (FlowRoot) flowr;
        else
            root = FlowRoot.createRoot(v.getValues("flow"));
        gParentWSD = v.getString("parentWsd");
    }

    /**
     * @return folded IData of this object
     */
    @Override
    public IData getAsData()
    {
        // Loads the flow first, so the IData carries the root read from disk if this is the first
        // access.
        checkValidation();
        IData v = super.getAsData();
        IDataCursor ic = v.getCursor();
        IDataUtil.put(ic, "flow", root);
        IDataUtil.put(ic, "parentWsd", gParentWSD);
        ic.destroy();
        return v;
    }

    /**
     * @param       v the IData object that represents this object
     * This method acts as the counterpart to getAsData()
     */
    @Override
    public void setFromData(IData v)
    {
        // The flow entry is always rebuilt through FlowRoot.createRoot from its IData form; valid
        // is not changed.
        super.setFromData(v);
        IDataCursor ic = v.getCursor();
        root = FlowRoot.createRoot(IDataUtil.getIData(ic, "flow"));
        gParentWSD = IDataUtil.getString(ic, "parentWsd");
        ic.destroy();
    }

    /**
     * A null root is ignored and leaves valid unchanged. Otherwise the root is installed, valid is
     * set, the namespace node is registered with the dependency manager, and the root is given the
     * node name, compressed schema and parent WSD.
     */
    public void setFlowRoot(FlowRoot fr)
    {
        if(fr != null)
        {
            root = fr;
            valid = true;
            // register this service with the dependency manager
            NSNode node = getNamespace().getNode(getNSName());
            NSDependencyManager.current().register(node);
            getFlowRoot().setNSName(getNSName().toString());
            root.compressSchema(getNamespace());
            root.setParentWSD(gParentWSD);
        }
    }

    public FlowRoot getFlowRoot()
    {
        return root;
    }

    /**
     * A null name is ignored. Otherwise the name goes to the field, to the namespace node when it
     * is a FlowService, and to the root when one is loaded, and the node is registered with the
     * dependency manager again.
     */
    public void setParentWSD(String parentWSD)
    {
        if(parentWSD != null)
        {
            gParentWSD = parentWSD;
            // add a dependency between this service and it's parentWSD
            NSNode node = getNamespace().getNode(getNSName());
            if((Object) node instanceof FlowService)
                ((FlowService) (Object) node).setParentWSD(parentWSD);
            NSDependencyManager.current().register(node);
            // tell the flow object about the parentWSD
            if(root != null)
                root.setParentWSD(parentWSD);
        }
    }

    public String getParentWSD()
    {
        return gParentWSD;
    }

    // run a flow;
    @Override
    public Values baseInvoke(Values pipe) throws Exception
    {
        // Runs the IData form on the same pipeline and wraps the result with Values.use.
        IData data = baseInvoke((IData) pipe);
        return Values.use(data);
    }

    // run a flow;
    @Override
    public IData baseInvoke(IData pipe) throws Exception
    {
        try
        {
            // A load failure here reaches the caller as a ServiceSetupException; initializeService
            // only logs the same failure.
            if(!valid)
                validate();
            // Each call gets a new FlowState over the shared root, the current namespace and the
            // caller's pipeline.
            FlowState state = new FlowState(root, Namespace.current(), pipe);
            state.setFlowExceptionHandler(new FlowExceptionHandlerImpl());
            iContext ctx = InvokeState.getCurrentIContext();
            iContext userCtx = getIContext();
            // The service's own context is used unless it is the default one; otherwise the
            // current invocation's context is used.
            if(userCtx.isUserDefault())
                state.setIContext(ctx);
            else
                state.setIContext(userCtx);

            InvokeState invokeState = InvokeState.getCurrentState();
            // Outside an invocation there is no InvokeState, and the flow state is not published.
            if(invokeState != null)
            {
                invokeState.setFlowState(state);
                invokeState.setIContext(state.getIContext());
            }

            state.invoke();
            // An error recorded by the flow is thrown rather than returning the pipeline.
            if (state.getError() != null) {
                throw state.getError();
            }
            return state.getPipeline();
        }
        catch(Exception e)
        {
            throw e;
        }
    }

    /**
     * Returns a new empty Values on each call, not the result of any invocation.
     */
    public Values getPipeline()
    {
        return new Values();
    }

    /**
     * Always returns the empty string.
     */
    public String getExceptionPath()
    {
        return "";
    }

    /**
     * NODE searches only the node name; FIELD searches the signature and then the flow tree; BOTH
     * does all three. Any other type returns the empty result from buildSearchResult.
     */
    public SearchResult search(SearchCondition searchCondition)
    {
        SearchResult serviceResult = buildSearchResult();
        // Despite its name, this holds the search string given in the condition.
        String pipeline = searchCondition.getSearchString();
        SearchCondition.SearchStringType type = searchCondition.getSearchStringType();
        switch (type) {
            case NODE:
                serviceResult.addResult(searchNodeName(pipeline));
                break;
            case FIELD:
                serviceResult.addResult(searchFieldInSignature(pipeline, false, null, null));
                serviceResult.addResult(searchField(pipeline));
                break;
            case BOTH:
                serviceResult.addResult(searchNodeName(pipeline));
                serviceResult.addResult(searchFieldInSignature(pipeline, false, null, null));
                serviceResult.addResult(searchField(pipeline));
                break;
            default:
                break;
        }

        return serviceResult;
    }

    /**
     * Searches the signature and the flow tree for an exact path. If the first path item names the
     * record referenced by the input or output signature, the flow is searched again with that
     * first item dropped. Returns null when nothing matches.
     */
    public SearchResult searchForPath(SearchCondition searchCondition, com.wm.lang.ns.Namespace ns)
    {
        SearchResult serviceResult = buildSearchResult();
        String wmPath = searchCondition.getSearchString();
        WmPathItem[] searchPathItems = WmPathInfo.parsePath(wmPath);
        String parentRef = null;
        // The first item's namespace name, when present and non-empty, becomes the parent
        // reference for the signature search.
        if(searchPathItems[0].getNSName() != null && !searchPathItems[0].getNSName().isEmpty())
            parentRef = searchPathItems[0].getNSName();
        int indexOfInputPathItems = 0, indexOfOutputPathItems = 0;
        WmPathItem rootPathItem = searchPathItems[0];
        if (sig != null && sig.getInput() instanceof NSRecordRef) {
            NSName inTargetName = ((NSRecordRef) sig.getInput()).getTargetName();
            if (inTargetName != null && inTargetName.getFullName().equals(rootPathItem.getNSName())) {
                indexOfInputPathItems = 1;
            }
        }

        if (sig != null && sig.getOutput() instanceof NSRecordRef) {
            NSName targetName = ((NSRecordRef) sig.getOutput()).getTargetName();
            if (targetName != null && targetName.getFullName().equals(rootPathItem.getNSName())) {
                indexOfOutputPathItems = 1;
            }
        }

        // When input and output both reference the same record, only one shortened search runs, so
        // the same matches are not added twice.
        if (indexOfInputPathItems == 1 && indexOfOutputPathItems == 1 && ((NSRecordRef) sig.getOutput()).getTargetName().equals(((NSRecordRef) sig.getInput()).getTargetName())) {
            indexOfOutputPathItems = 0;
        }

        serviceResult.addResult(searchFieldInSignature(wmPath, true, parentRef, getRefactorLocationInSignature(searchCondition.getOriginalPath())));
        Collection<Item> results = new LinkedList<Item>();
        // All exactSearch calls add to the one results list through searchData.
        SearchData searchData = new SearchData(wmPath, results, sig, getNamespace());
        root.exactSearch(searchData);
        if (indexOfInputPathItems > 0) {
            int i = indexOfInputPathItems;
            StringBuilder newWmPath = new StringBuilder();
            // For example, a path of three items with the input match gives a new path of items
            // two and three joined by their toString forms.
            for( ;i < searchPathItems.length;i++)
                newWmPath.append(searchPathItems[i].toString());
            searchData.setSearchPath(newWmPath.toString());
            root.exactSearch(searchData);
        }
        if (indexOfOutputPathItems > 0) {
            int i = indexOfOutputPathItems;
            StringBuilder newWmPath = new StringBuilder();
            for( ;i < searchPathItems.length;i++)
                newWmPath.append(searchPathItems[i].toString());
            searchData.setSearchPath(newWmPath.toString());
            root.exactSearch(searchData);
        }

        serviceResult.addResult(results);
        // An empty result is turned into null, so callers can tell no match from a match.
        if(serviceResult.getItems().isEmpty())
            return null;
        else
            return serviceResult;
    }

    /**
     * Passes fieldName to FlowRoot.regexSearch, which adds its matches to a new list returned to
     * the caller.
     */
    public Collection<Item> searchField(String fieldName)
    {
        Collection<Item> result = new LinkedList<Item>();
        root.regexSearch(fieldName, result);
        return result;
    }

    /**
     * Tries the service path parser, then the flow path parser, and returns the sub-path of the
     * last item. An empty item array throws, which is caught like a parse error. Stack traces are
     * printed for each failure, and null is returned when both fail.
     */
    @Override
    public String createSubPath(String absolutePath) {
        try {
            ServicePathInfo.ServicePathItem[] pathItems = ServicePathInfo.current().parsePath(absolutePath);
            return pathItems[pathItems.length -1].getSubPath();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ServicePathInfo.ServicePathItem[] pathItems = FlowPathInfo.current().parsePath(absolutePath);
                return pathItems[pathItems.length -1].getSubPath();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }
}
