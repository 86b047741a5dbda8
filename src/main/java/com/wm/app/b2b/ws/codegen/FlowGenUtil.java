package com.wm.app.b2b.ws.codegen;

import com.wm.data.IData;
import com.wm.lang.flow.FlowBranch;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowSequence;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.Values;

/**
 * Factory methods for the flow steps that generated web service connectors are built from.
 * Pipeline paths are written in the flow form <code>/name;type;dim</code> per level, types
 * and dimensions being those of NSField (1 string, 2 document, 3 object; 0 scalar, 1 list,
 * 2 table).
 */
public class FlowGenUtil {

    private FlowGenUtil() {
    }

    /** A BRANCH step switching on the given pipeline path (e.g. "/soapStatus"). */
    public static FlowBranch getFlowBranch(String switchPath) {
        FlowBranch fb = new FlowBranch(null);
        fb.setSwitch(switchPath);
        return fb;
    }

    /** A SEQUENCE step that exits on the given condition ("SUCCESS", "FAILURE" or "DONE"). */
    public static FlowSequence getFlowSequence(String exitOn) {
        FlowSequence fs = new FlowSequence(null);
        fs.setExitOn(exitOn);
        return fs;
    }

    /** An empty MAP step. */
    public static FlowMap getFlowMap() {
        return new FlowMap(null);
    }

    /** An INVOKE step of the named service (folder:service). */
    public static FlowInvoke getFlowInvoke(String serviceName) {
        FlowInvoke fi = new FlowInvoke(null);
        // The name is parsed in the folder:service form, e.g. "pub.soap:handler".
        fi.setService(NSName.create(serviceName));
        return fi;
    }

    /** A link between two top-level pipeline fields. */
    public static FlowMapCopy getFlowMapCopy(String fromName, int fromType, int fromDim, String toName, int toType, int toDim) {
        FlowMapCopy fmc = new FlowMapCopy(null);
        fmc.setMapFrom(fromName, fromType, fromDim);
        fmc.setMapTo(toName, toType, toDim);
        return fmc;
    }

    /**
     * A link between two nested fields, each given level by level (names, types and
     * dimensions of the same length).
     */
    public static FlowMapCopy getFlowMapCopy(String[] fromNames, int[] fromTypes, int[] fromDims, String[] toNames, int[] toTypes,
            int[] toDims) {
        FlowMapCopy fmc = new FlowMapCopy(null);
        fmc.setMapFrom(path(fromNames, fromTypes, fromDims));
        fmc.setMapTo(path(toNames, toTypes, toDims));
        return fmc;
    }

    /** A drop of a top-level pipeline field. */
    public static FlowMapDelete getFlowMapDelete(String name, int type, int dim) {
        FlowMapDelete fmd = new FlowMapDelete(null);
        fmd.setField(name, type, dim);
        return fmd;
    }

    /** A drop of a nested field, given level by level. */
    public static FlowMapDelete getFlowMapDelete(String[] names, int[] types, int[] dims) {
        FlowMapDelete fmd = new FlowMapDelete(null);
        fmd.setField(path(names, types, dims));
        return fmd;
    }

    /** Sets a top-level field to a document value (overwriting it). */
    public static FlowMapSet getFlowMapSet(String name, int type, int dim, IData value) {
        FlowMapSet fms = new FlowMapSet(null);
        fms.setField(name, type, dim);
        fms.setInput(Values.use(value));
        // Overwrite means the set value replaces whatever the field holds at run time.
        fms.setOverwrite(true);
        return fms;
    }

    /** Sets a nested field, given level by level, to a string value (overwriting it). */
    public static FlowMapSet getFlowMapSet(String[] names, int[] types, int[] dims, String value) {
        FlowMapSet fms = new FlowMapSet(null);
        fms.setField(path(names, types, dims));
        // The string is the value to set, not a pipeline path.
        fms.setInput(value);
        fms.setOverwrite(true);
        return fms;
    }

    /**
     * A scalar document reference to the record, named after the record's node (or field)
     * name; it refers to the record by its namespace name when it has one.
     */
    public static NSRecordRef getNSRecordRef(NSRecord record) {
        NSName target = record.getNSName();
        // With a namespace name, the reference points at the record by that name. An unnamed
        // record is referenced as the object itself and named by its field name.
        String name = target != null ? target.getNodeName().toString() : record.getName();
        if (target != null)
            return new NSRecordRef(record.getNamespace(), name, target, NSField.DIM_SCALAR);
        return new NSRecordRef(record.getNamespace(), name, record, NSField.DIM_SCALAR);
    }

    /**
     * Types and dims must be at least as long as names; extra entries are ignored and shorter ones
     * throw. For example, names {"a","b"}, types {2,1}, dims {0,0} give "/a;2;0/b;1;0".
     */
    private static String path(String[] names, int[] types, int[] dims) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++)
            sb.append(NSField.getPath(names[i], types[i], dims[i]));
        return sb.toString();
    }
}
