/*
 * Builds a sequence holding a branch on /_url. When _url is null, an empty map labelled $null
 * leaves the pipeline unchanged; any other value reaches the $default map, which copies _url into
 * address.
 */
package com.wm.app.b2b.ws.wsdl.flowgen;

import com.wm.app.b2b.ws.codegen.FlowGenUtil;
import com.wm.app.b2b.ws.wsdl.FlowModel;
import com.wm.lang.flow.FlowBranch;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowSequence;

/**
 * Class that generates the sequence copying the _url input to the transport address.
 */
public class URLSeqBuilder implements FlowGenKeys {

  FlowModel _fm;

  public URLSeqBuilder(FlowModel fm) throws Exception {
    _fm = fm;
  }

  public FlowSequence createSeq() throws Exception {
    return bldOuterSeq();
  }

  public FlowSequence bldOuterSeq() throws Exception {
    FlowSequence fs = FlowGenUtil.getFlowSequence("FAILURE");
    fs.addNode(bldURLBranch());
    return fs;
  }

  public FlowBranch bldURLBranch() throws Exception {
    FlowBranch fb = FlowGenUtil.getFlowBranch("/_url");
    FlowMap fm = FlowGenUtil.getFlowMap();
    // An empty map, labelled $null, handles a missing _url, so address keeps whatever value it
    // already had.
    fm.setName("$null");
    fb.addNode(fm);
    FlowMap fm1 = bldURLMap();
	fm1.setName("$default");
    fb.addNode(fm1);
    return fb;
  }
  
  public FlowMap bldURLMap() throws Exception {
    FlowMap fm = FlowGenUtil.getFlowMap();
    // Copies a scalar string (type 1, dimension 0) from _url into address.
    FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy("_url",1,0,"address",1,0);
    fm.addNode(fmc);
    return fm;
  }
}
