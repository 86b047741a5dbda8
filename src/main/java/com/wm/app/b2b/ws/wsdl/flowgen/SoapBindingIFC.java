package com.wm.app.b2b.ws.wsdl.flowgen;

import com.wm.app.b2b.ws.wsdl.FlowModel;
import com.wm.lang.flow.FlowElement;

/**
 * A SOAP binding of a generated web service connector, as SoapBindingUtil uses it: the flow
 * model of the operation and the sequence run when the call returns without fault.
 */
public interface SoapBindingIFC {

    /**
     * The flow model of the operation being generated; its output and output record shape the
     * no-fault mapping.
     */
    public FlowModel getFlowModel();

    /** The branch target for a call without fault (soapStatus "0"). */
    public FlowElement bldNoFaultSeq() throws Exception;
}
