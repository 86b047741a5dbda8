package com.wm.app.b2b.ws.wsdl.flowgen;

import com.wm.app.b2b.ws.codegen.FlowGenUtil;
import com.wm.app.b2b.ws.wsdl.FlowModel;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowSequence;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.wsdl.Binding;

import java.util.ResourceBundle;

/**
 * The SOAP binding of one operation of a generated web service connector: it knows the WSDL
 * binding (and so the SOAP protocol) and builds the sequence for a call that returns
 * without fault, which moves the fields of the SOAP body to the connector's output.
 */
public class BindingBuilder implements SoapBindingIFC, FlowGenKeys {

    private final FlowModel flowModel;
    private final Binding binding;
    private final ResourceBundle wsdlResources;
    private final NSWSDescriptor.Version wsdVersion;

    public BindingBuilder(FlowModel flowModel, Binding binding, ResourceBundle wsdlResources, NSWSDescriptor.Version wsdVersion) {
        this.flowModel = flowModel;
        this.binding = binding;
        this.wsdlResources = wsdlResources;
        // A null version is taken as 8.2, so SoapBindingUtil always gets a version to generate
        // for.
        this.wsdVersion = wsdVersion == null ? NSWSDescriptor.Version._8_2 : wsdVersion;
    }

    public Binding getBinding() {
        return binding;
    }

    public FlowModel getFlowModel() {
        return flowModel;
    }

    /**
     * The sequence labelled "0" (soapStatus of a call without fault): the output fields are
     * copied from the SOAP body and the call's working fields dropped.
     */
    public FlowElement bldNoFaultSeq() throws Exception {
        FlowSequence fs = FlowGenUtil.getFlowSequence("FAILURE");
        // The name is the branch label matched against soapStatus, so this sequence runs only when
        // the status is "0".
        fs.setName("0");
        // SoapBindingUtil is given this builder and reads the flow model back through
        // SoapBindingIFC.
        SoapBindingUtil util = new SoapBindingUtil(this, wsdlResources, wsdVersion);
        fs.addNode(util.bldOutSoapMsgFinalMap(flowModel.getOutput(), flowModel.getOutputRec(), null, false));
        return fs;
    }
}
