/*
 * Collects the state for generating a flow service from one WSDL operation. setOperation copies
 * the operation's name and its input, output, fault and header signatures into fields. addBinding
 * then merges that binding's header signatures for the matching operation name into the header
 * array. Callers append ports, services, bindings and message records, and the getters copy those
 * vectors into arrays. setOpType decides whether getOutputRecRef yields anything, and the fault
 * and header namespace declarations build up across calls instead of being replaced.
 */
package com.wm.app.b2b.ws.wsdl;

import com.wm.app.b2b.ws.codegen.FlowGenUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.wsdl.Binding;
import com.wm.lang.wsdl.Operation;
import com.wm.lang.wsdl.OperationBindingInfo;
import com.wm.lang.wsdl.Port;
import com.wm.lang.wsdl.Service;
import com.wm.lang.wsdl.Signature;
import com.wm.util.QName;

import java.util.Vector;

/**
 * This class represents the data model of WSDL-Aware Flow service generation.
 * 
 */
public class FlowModel {
    /**
     * Hold items in the order they were added; their getters return null when they are empty
     * rather than an empty array.
     */
    Vector _ports         = new Vector();
    Vector _bindings      = new Vector();
    Vector _services      = new Vector();

    QName   _folderQName;
    
    Operation   _op;
    QName       _opQName;
    String      _name;
    Signature   _input;
    Signature   _output;
    Signature[] _fault;
    Signature[] _header;
    int         _type;
    /**
     * Only setOpType changes this flag; it becomes true for REQUEST_RESPONSE_OP and nothing in
     * this class sets it back to false.
     */
    boolean     _isReqResp = false; // DEFAULT = ONEWAY
    boolean     _isRPC;
    
    NSRecord    _inputMsgRec;
    IData       _inputMsgNSDecls;
    
    NSRecord    _outputMsgRec;
    IData       _outputMsgNSDecls;
    
    /**
     * getFaultRecs returns null when empty, while the three header record getters return a
     * zero-length array.
     */
    Vector      _faultRecs   = new Vector();
    Vector      _headerRecs  = new Vector();
    Vector      _inputHeaderRecs  = new Vector();
    Vector      _outputHeaderRecs = new Vector();
    /**
     * Built up by setFaultNSDecls and setHeaderNSDecls, which append to what is already stored.
     */
    IData       _faultMsgNSDecls;
    IData       _headerMsgNSDecls;
  
    boolean     _hasInputFields = false;
    boolean     _isEncoded;
    
    /** The operation is one-way (i.e. no output). */
    public static final int ONE_WAY_OP = 0;

    /** The operation is request-response. */
    public static final int REQUEST_RESPONSE_OP = 1;

    /** The operation is solicit-response. */
    public static final int SOLICIT_RESPONSE_OP = 2;

    /** The operation is notification. */
    public static final int NOTIFICATION_OP = 3;
    
    public void setFolderQName(QName folderQName) {
        _folderQName = folderQName;
    }
    public QName getFolderQName() {
        return _folderQName;
    }
    
    /**
     * Returns the fixed folder name whatever _folderQName holds.
     */
    public String getFolderName() throws Exception {
    	return "connectors";
    }
    
    /** Sets the operation
     */
    public void setOperation(Operation op) {
        _op = op;
        // The signatures are copied once here; addBinding may later grow _header, so getHeader can
        // differ from _op.getHeader(). op must be non-null.
        _name = _op.getName();
        _input = _op.getInput();
        _output = _op.getOutput();
        _fault = _op.getFault();
        _header = _op.getHeader();
        _opQName = _op.getQName();
    }

    public Operation getOperation() {
        return _op;
    }

    /** Returns the operation signature. */
    public Signature getInput() {
        return _input;
    }

    /** Returns the operation signature. */
    public Signature getOutput() {
        return _output;
    }

    /** Returns the operation signature. */
    public Signature[] getFault() {
        return _fault;
    }
    
    /** Returns the operation signature. */
    public Signature[] getHeader() {
        return _header;
    }
    
    /** Returns the operation input message header blocks */
    public Signature[] getInputHeader() {
        // Reads from _op on every call rather than from a cached field, so setOperation must
        // already have run.
        return _op.getInputHeader();
    }

    /** Returns the operation output message header blocks */
    public Signature[] getOutputHeader() {
        return _op.getOutputHeader();
    }
    
    /**
     * retrieves the header records.
     * @return The records.
     */
    public NSRecord[] getHeaderRecs() {
        // The zero-length array only supplies the element type to toArray; an empty vector yields
        // an empty array, never null.
        NSRecord[] recs = new NSRecord[0];
        recs = (NSRecord[]) _headerRecs.toArray(recs);
        return recs;
    }
    
    /**
     * retrieves the input header records.
     * @return The records.
     */
    public NSRecord[] getInputHeaderRecs() {
        NSRecord[] recs = new NSRecord[0];
        recs = (NSRecord[]) _inputHeaderRecs.toArray(recs);
        return recs;
    }
    
    /**
     * retrieves the output header records.
     * @return The records.
     */
    public NSRecord[] getOutputHeaderRecs() {
        NSRecord[] recs = new NSRecord[0];
        recs = (NSRecord[]) _outputHeaderRecs.toArray(recs);
        return recs;
    }

    
    /** Sets the operation name. */
    protected void setName(String name) {
        _name = name;
    }

    /** Returns the operation name. */
    public String getName() {
        return _name;
    }

    
    /**
     * The binding is always recorded, even when none of its operation infos matches _name.
     */
    public void addBinding(Binding binding) {
        _bindings.addElement(binding);
        //Make sure the headers do not repeat
        OperationBindingInfo[] obiarray = binding.getOperationInfos();
        for(int o = 0;o < obiarray.length;o++) {
            // Only the first operation info whose name equals _name is merged; _name must be set
            // first, by setOperation or setName, or this comparison fails.
            if(_name.equals(obiarray[o].getName())) {
                Signature[] sigs = obiarray[o].getHeader();
                // A matching operation with no binding headers leaves _header unchanged.
                if(sigs == null)
                    break;
                // Existing headers keep their order and new ones are appended unless equal to one
                // already present, e.g. _header {A, B} and binding headers {B, C} give {A, B, C}.
                Vector headervector = new Vector();
                if(_header != null) {
                    for(int h = 0;h < _header.length;h++)
                        headervector.add(_header[h]);
                }
                for(int s = 0;s < sigs.length;s++) {
                    if(!headervector.contains(sigs[s]))
                        headervector.add(sigs[s]);
                }
                // Replaces the array reference, so an array obtained earlier from getHeader keeps
                // the old contents.
                _header = new Signature[headervector.size()];
                headervector.copyInto(_header);
                break;
            }
        }
    }

    /** Returns bindings */
    public Binding[] getBindings() {
        // Null, not an empty array, when no binding has been added; the same holds for getServices
        // and getPorts.
        if (_bindings == null || _bindings.size() == 0) return null;
        Binding[] bindArray = new Binding[_bindings.size()];
        _bindings.copyInto(bindArray);
        return bindArray;
    }
    
    /** Adds a service to the WSDL description. */    
    public void addService(Service service) {
        _services.addElement(service);
    }
    
    /** Returns services */
    public Service[] getServices() {
        if (_services == null || _services.size() == 0) return null;
        Service[] svcArray = new Service[_services.size()];
        _services.copyInto(svcArray);
        return svcArray;
    }
    
    /** Adds a port to the WSDL description. */    
    public void addPort(Port port) {
        _ports.addElement(port);
    }
    /** Returns ports */
    public Port[] getPorts() {
        if (_ports == null || _ports.size() == 0) return null;
        Port[] portArray = new Port[_ports.size()];
        _ports.copyInto(portArray);
        return portArray;
    }
    
    /** sets the flow input record. */
    public void setInputRec(NSRecord inputMsgRec) {
        _inputMsgRec = inputMsgRec;
    }

    /** retrieves the flow input record */
    public NSRecord getInputRec() {
        return _inputMsgRec;
    }

    /** retrieves a reference to the record */
    public NSRecordRef getInputRecRef() throws Exception {
        // Returns null when no input record has been set; otherwise FlowGenUtil builds the
        // reference.
        if(_inputMsgRec == null)
            return null;
        return FlowGenUtil.getNSRecordRef(_inputMsgRec);
    }

    public void setInputNSDecls(IData inputMsgNSDecls) {
        _inputMsgNSDecls = inputMsgNSDecls;
    }
    public IData getInputNSDecls() {
        return _inputMsgNSDecls;
    }
    
    public void setOutputRec(NSRecord outputMsgRec) {
        _outputMsgRec = outputMsgRec;
    }
    
    public NSRecord getOutputRec() {
        return _outputMsgRec;
    }
    
   /** retrieves a reference to the record */
    public NSRecordRef getOutputRecRef() throws Exception {
        // Any operation type other than request-response gives null here even if an output record
        // was set, e.g. after setOpType(ONE_WAY_OP).
        if (!_isReqResp) return null;
        if (_outputMsgRec == null) return null;
        return FlowGenUtil.getNSRecordRef(_outputMsgRec);
    }
    
    public void setOutputNSDecls(IData outputMsgNSDecls) {
        _outputMsgNSDecls = outputMsgNSDecls;
    }
    
    public IData getOutputNSDecls() {
        return _outputMsgNSDecls;
    }
 
    public void addFaultRec(NSRecord faultRec) {
        _faultRecs.addElement(faultRec);
    }
    
    public void addHeaderRec(NSRecord headerRec) {
        _headerRecs.addElement(headerRec);
    }
    
    public void addInputHeaderRec(NSRecord headerRec) {
        _inputHeaderRecs.addElement(headerRec);
    }
    
    public void addOutputHeaderRec(NSRecord headerRec) {
        _outputHeaderRecs.addElement(headerRec);
    }
    
    public NSRecord[] getFaultRecs() {
        // Returns null when no fault record was added, so callers must check before iterating.
        if (_faultRecs == null || _faultRecs.size() == 0) return null;
        NSRecord[] faultRecArray = new NSRecord[_faultRecs.size()];
        _faultRecs.copyInto(faultRecArray);
        return faultRecArray;
    }
    
    
    public void setFaultNSDecls(IData faultMsgNSDecls) {
        // A null argument is ignored and earlier declarations are kept.
        if (faultMsgNSDecls == null) return;
        if (_faultMsgNSDecls == null) {
            // The first non-null argument is stored as the object itself, so later merges write
            // their entries into that same IData.
            _faultMsgNSDecls = faultMsgNSDecls;
        } else {
            IDataCursor idc1 = _faultMsgNSDecls.getCursor();
            IDataCursor idc2 = faultMsgNSDecls.getCursor();
            // Starting at the last entry, each incoming key/value is inserted after the existing
            // ones; keys are not checked, so a repeated key appears twice.
            idc1.last();
            while (idc2.next()) idc1.insertAfter(idc2.getKey(), idc2.getValue());
        } 
    }
    public IData getFaultNSDecls() {
        return _faultMsgNSDecls;
    }

    public void setHeaderNSDecls(IData headerMsgNSDecls) {
        // Follows the same merge rules as setFaultNSDecls: null is ignored, the first value is
        // kept as is, and later ones are appended.
        if (headerMsgNSDecls == null) return;
        if (_headerMsgNSDecls == null) {
            _headerMsgNSDecls = headerMsgNSDecls;
        } else {
            IDataCursor idc1 = _headerMsgNSDecls.getCursor();
            IDataCursor idc2 = headerMsgNSDecls.getCursor();
            idc1.last();
            while (idc2.next()) idc1.insertAfter(idc2.getKey(), idc2.getValue());
        } 
    }
    public IData getHeaderNSDecls() {
        return _headerMsgNSDecls;
    }

   
    /** returns the type of the operation */
    public int getOpType() { return _type; }
    /** sets the type of the operation */
    public void setOpType(int type) { 
        _type = type;
        // Other types leave _isReqResp as it was, so the flag stays true once request-response has
        // been set.
        if (type == REQUEST_RESPONSE_OP) _isReqResp = true;
    }
    /** returns true if the operation is request response */
    public boolean isReqResp() { return _isReqResp; }


    /** returns true if the operation has input fields */
    public boolean hasInputFields() { return _hasInputFields; }
    /**
     * This setter shares its name with the getter hasInputFields() and differs only by the boolean
     * parameter.
     */
    public void hasInputFields(boolean hasInputFields) { _hasInputFields = hasInputFields; }

    public void setRPC(boolean rpc) {_isRPC = rpc;}
    public boolean isRPC() {return _isRPC;}
    
    public void setEncoded(boolean encoded) { _isEncoded = encoded; }
    public boolean isEncoded() { return _isEncoded; }
}
