/*
 * Builds the outer SOAP_MSG sequence of a generated flow. It contains an empty try sequence and a
 * catch sequence that invokes pub.flow:getLastError. The try sequence is kept in _tryFS so the
 * caller can fill it after createSeq or bldOuterSeq has run.
 */
package com.wm.app.b2b.ws.wsdl.flowgen;

import com.wm.app.b2b.ws.codegen.FlowGenUtil;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowSequence;

/* This class builds the try/catch sequence of a generated flow.
 */
public class TryCatchBuilder implements FlowGenKeys {

  /**
   * Set by bldTrySeq; getTrySeq returns null until then, and each rebuild replaces it.
   */
  FlowSequence _tryFS;

  public TryCatchBuilder() {

  }
  
  public FlowSequence createSeq() throws Exception{
  	FlowSequence fs = bldOuterSeq();
  	fs.setName("SOAP_MSG");
  	return fs;	
  }
  
  public FlowSequence getTrySeq() {
  	return _tryFS;
  }

  public FlowSequence bldOuterSeq() throws Exception {
    //outer sequence for Try Catch block
	FlowSequence fs = FlowGenUtil.getFlowSequence("SUCCESS");
	// The try sequence is added before the catch sequence.
	fs.addNode(bldTrySeq());
	fs.addNode(bldCatchSeq());
	return fs;
  }

  public FlowSequence bldTrySeq() throws Exception {
	FlowSequence fs = FlowGenUtil.getFlowSequence("FAILURE");	
	_tryFS = fs;
	return fs;
  }

  public FlowSequence bldCatchSeq() throws Exception {
	FlowSequence fs = FlowGenUtil.getFlowSequence("FAILURE");
	fs.addNode(bldLastErrorInvk());
	return fs;  
  }

  public FlowInvoke bldLastErrorInvk() throws Exception {
	return FlowGenUtil.getFlowInvoke("pub.flow:getLastError");
  }
}
