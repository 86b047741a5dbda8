/*
 * Builds the flow pieces a generated SOAP client uses to handle a response. A branch on
 * /soapStatus picks either the binding's success sequence or the failure sequence built here.
 * Invokes of getBodyEntries and xmlNodeToDocument get their input and output maps, and a final map
 * copies output parameters and deletes working variables. The SOAP protocol read from the binding
 * chooses between 1.1 and 1.2 field names and the envelope namespace, and the descriptor version
 * chooses between SOAP-FAULT mapping (before 8.2) and a plain fault field. Fault namespace
 * declarations are kept on the shared FlowModel.
 */
package com.wm.app.b2b.ws.wsdl.flowgen;

import com.wm.app.b2b.ws.codegen.FlowGenUtil;
import com.wm.app.b2b.ws.wsdl.FlowModel;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowBranch;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowSequence;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.Signature;
import com.wm.soap.coder.SoapConstants;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class SoapBindingUtil implements FlowGenKeys {

  /**
   * Binding source: it supplies the flow model and the success sequence, and, only when it is a
   * BindingBuilder, the SOAP protocol.
   */
  SoapBindingIFC _sb;
  FlowModel      _fm;
  ResourceBundle _wsdlResources;
  /**
   * Compared by ordinal against _8_2 to decide whether faults are mapped into SOAP-FAULT or into a
   * top-level fault document.
   */
  NSWSDescriptor.Version _wsdVersion;
   

  /**
   * The flow model is read from sb once here, so sb must already be able to return it.
   */
  public SoapBindingUtil(SoapBindingIFC sb, ResourceBundle wsdlResources, NSWSDescriptor.Version wsdVersion) throws Exception {
    _sb = sb;
    _fm = sb.getFlowModel();
    _wsdlResources = wsdlResources;
    _wsdVersion = wsdVersion;
  }
  
  /**
   * The no-fault sequence from the binding is added first, and the failure sequence, labelled
   * $default, follows it as the branch's default case.
   */
  public FlowBranch bldStatusBranch() throws Exception {
    FlowBranch fb = FlowGenUtil.getFlowBranch("/soapStatus");
    fb.addNode(_sb.bldNoFaultSeq());
    fb.addNode(bldFaultSeq());
    return fb;
  }

  public FlowElement bldFaultSeq() throws Exception {
    FlowSequence fs = FlowGenUtil.getFlowSequence("FAILURE"); 
    fs.setName("$default");
    fs.setComment(_wsdlResources.getString("1"));
    // Called with no signature, record or label, so this map copies no parameters; it only deletes
    // working variables and, before 8.2, sets SOAP-FAULT/soapProtocol.
    FlowMap fm = bldOutSoapMsgFinalMap(null,null,null,false);
    fs.addNode(fm) ;
    
    // Before 8.2, response/SOAP-ENV:Fault is copied into SOAP-FAULT/Fault_1_2 for a SOAP 1.2
    // binding, or into Fault_1_1 otherwise, and then the source is deleted. Both nodes are
    // appended after the final map's own deletions.
    if (_wsdVersion.ordinal() < NSWSDescriptor.Version._8_2.ordinal()) {
      String [] toNames = null;
      String soapprotocol = getSOAPProtocol();
      if ("http://schemas.xmlsoap.org/wsdl/soap12/".equals(soapprotocol)){
        toNames= new String[] {"SOAP-FAULT","Fault_1_2"};
      } else {
        toNames= new String[] {"SOAP-FAULT","Fault_1_1"};
      } 
      FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy(new String[] {"response","SOAP-ENV:Fault"}, new int[] {2,2},new int[] {0,0},toNames,new int[] {2,2},new int[] {0,0});
      fm.addNode(fmc);
      
      FlowMapDelete fmDelete=FlowGenUtil.getFlowMapDelete(new String[] {"response","SOAP-ENV:Fault"}, new int[] {2,2}, new int[] {0,0});
      fm.addNode(fmDelete);
    } else {
      // From 8.2 on, response/fault is copied to a top-level fault document and the original is
      // removed.
      FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy(new String[] {"response","fault"}, new int[] {2,2},new int[] {0,0},new String[] {"fault"},new int[] {2},new int[] {0});
      fm.addNode(fmc);
      
      FlowMapDelete fmDelete=FlowGenUtil.getFlowMapDelete(new String[] {"response","fault"}, new int[] {2,2}, new int[] {0,0});
      fm.addNode(fmDelete);
    }      
       
    return fs;
  }
  /**
   * Return the soap protocol from the binding.
   * 
   * @return Name of soap protocol such as:
   * 
   * <p><code>http://schemas.xmlsoap.org/wsdl/soap/</code></p>
   * <p><code>http://schemas.xmlsoap.org/wsdl/soap12/</code></p>
   * 
   * NULL if unable to determine the soap protocol issued by binding.
   */
  private String getSOAPProtocol () {
    // Stays null for any SoapBindingIFC that is not a BindingBuilder, and callers then fall back
    // to the SOAP 1.1 names.
    String soapprotocol = null;
    if (_sb instanceof BindingBuilder) { 
      soapprotocol = ((BindingBuilder)_sb).getBinding().getSOAPProtocolVersion();
    } 

    return soapprotocol;
  }
   
  public FlowInvoke bldGetBodyEntriesInvk() throws Exception {
	// The two maps below feed soapResponseData in as soapData and then drop address and soapData
	// afterwards.
	FlowInvoke fi = FlowGenUtil.getFlowInvoke("pub.soap.utils:getBodyEntries");
	fi.setInputMap(getGetBodyEntriesInputFM());
	fi.setOutputMap(getGetBodyEntriesOutputFM());
	return fi;
  }

  /*
   * FlowInvoke - pub.xml:xmlNodeToDocument
   **/ 
  public FlowInvoke bldDocToRecInvk() throws Exception {
	   FlowInvoke fi = FlowGenUtil.getFlowInvoke("pub.xml:xmlNodeToDocument");
	   fi.setInputMap(getDocToRecInputFM());
	   fi.setOutputMap(getDocToRecOutputFM());
	   return fi;
	}

  public FlowMap getGetBodyEntriesInputFM() throws Exception {
	FlowMap fm = FlowGenUtil.getFlowMap();
	// Copies the type 3 soapResponseData scalar into the service's soapData input.
	FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy("soapResponseData", 3, 0, "soapData",3,0);
	fm.addNode(fmc);
	return fm;
  }
	
  public FlowMap getGetBodyEntriesOutputFM() throws Exception {
	FlowMap fm = FlowGenUtil.getFlowMap();
	FlowMapDelete fmd0 = FlowGenUtil.getFlowMapDelete("address",1,0);
	FlowMapDelete fmd1 = FlowGenUtil.getFlowMapDelete("soapData",3,0);
	fm.addNode(fmd0);
	fm.addNode(fmd1);
	return fm;
  }
	  
  public FlowMap getDocToRecInputFM() throws Exception {
	FlowMap fm = FlowGenUtil.getFlowMap();
	//if nsDecls is null in the flow model, create an NSDecls node with 
	//SOAP-ENV ns decl
	IData nsDecls=_fm.getFaultNSDecls();
	// Creates the fault namespace declarations on the shared FlowModel on first use, so later
	// calls reuse and update the same IData.
	if(nsDecls==null){
	  _fm.setFaultNSDecls(IDataFactory.create());
	  nsDecls=_fm.getFaultNSDecls();
	}
	IDataCursor nsDeclsCursor=nsDecls.getCursor();
	String soapNS= "http://schemas.xmlsoap.org/soap/envelope/"; //SOAP 1.1
	
	String soapProtocol = getSOAPProtocol();
	
	// A SOAP 1.2 binding binds SOAP-ENV to the 1.2 envelope namespace; a SOAP 1.1 or unknown
	// (null) protocol keeps the 1.1 namespace.
	if ("http://schemas.xmlsoap.org/wsdl/soap12/".equals(soapProtocol)) {
		soapNS = "http://www.w3.org/2003/05/soap-envelope";
	} 	
	// The declarations are written by key, so repeated calls leave one SOAP-ENV entry for the
	// latest protocol.
	IDataUtil.put(nsDeclsCursor,"SOAP-ENV",soapNS);
	IDataUtil.put(nsDeclsCursor,SoapConstants.WEBM_DEFAULT_PREFIX_STRING,SoapConstants.WEBM_SOAP_NS);
	FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy("bodyEntries",3,1,"node",3,0);
	// The map-from path selects only the first element of the bodyEntries list as the node input.
	fmc.setMapFrom("/bodyEntries[0];3;1");
	fm.addNode(fmc);
	
	nsDeclsCursor.destroy();
	if (nsDecls!= null){
	  // The whole declaration document becomes the nsDecls input of xmlNodeToDocument.
	  FlowMapSet ms=FlowGenUtil.getFlowMapSet("nsDecls",2,0,nsDecls);
	  fm.addNode(ms);
	}
	return fm;   
  }
  //This method creates the output map of the xmlNodeToDocument invoke
  public FlowMap getDocToRecOutputFM() throws Exception {
	FlowMap fm = FlowGenUtil.getFlowMap();
	String [] toNames = null;
    String soapprotocol = getSOAPProtocol();
    if ("http://schemas.xmlsoap.org/wsdl/soap12/".equals(soapprotocol)){
      toNames= new String[] {"SOAP-FAULT","Fault_1_2"};
    } else {
      toNames= new String[] {"SOAP-FAULT","Fault_1_1"};
    } 
	// The converted document goes into SOAP-FAULT/Fault_1_2 or Fault_1_1 by protocol. The copy is
	// added before the deletions, so document is read before it is removed along with node, body,
	// bodyEntries and nsDecls.
	FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy(new String[] {"document"},new int[] {2},new int[] {0},toNames,new int[] {2,2},new int[] {0,0});
	FlowMapDelete fmd0 = FlowGenUtil.getFlowMapDelete("node",3,0);
	FlowMapDelete fmd1 = FlowGenUtil.getFlowMapDelete("body",3,0);
	FlowMapDelete fmd2 = FlowGenUtil.getFlowMapDelete("document",2,0);
	FlowMapDelete fmd3 = FlowGenUtil.getFlowMapDelete("bodyEntries",3,1);
    FlowMapDelete fmd4 = FlowGenUtil.getFlowMapDelete("nsDecls",2,0);
	fm.addNode(fmc);
	fm.addNode(fmd0);
	fm.addNode(fmd1);
	fm.addNode(fmd2);
	fm.addNode(fmd3);
	fm.addNode(fmd4);
	return fm;
  }
  //creates the final map in the success/failure branch of soap msg
  public FlowMap bldOutSoapMsgFinalMap(Signature sig, NSRecord record, String _label, boolean fault) throws Exception {
    FlowMap fm = FlowGenUtil.getFlowMap();

    //get the op name to find the output record
    String recordname = "";
    // The message QName's local part names the output record; it stays empty if the signature,
    // message, QName or local name is null. It is used as the fault detail child and as the parent
    // of the auth field to delete.
    if (sig != null) {
      Message msg = sig.getMessage();
      if (msg != null) {
        QName qn = msg.getQName();
        if (qn != null) {
            Name localname = qn.getLocalName();
          if (localname != null) {
          	recordname = localname.toString();
          }
        }
      }
    }
    
    if(record!=null){
      NSField[] outSigFields = record.getFieldNodes();
      for(int i=0;i<outSigFields.length;i++){
    	FlowMapCopy fmc = null;
    	// For faults, when the record's only field is itself a record, the field list is replaced
    	// by that record's children so its members get mapped.
    	if (fault){ //get the embedded record fields if it's a fault
    		if ((outSigFields.length==1) 
    		    	&& (outSigFields[0] instanceof NSRecord)){
    		    	outSigFields = ((NSRecord)outSigFields[0]).getFieldNodes();
    		 }
    		if(outSigFields!=null && outSigFields.length > 0){
				fmc = getFaultParamFMC(outSigFields[i], recordname);
    		}
    	}else{
    		// A non-fault field is copied from soapBody into a top-level field of the same name.
    		fmc = getRespParamFMC(outSigFields[i]);
    	}
		if(fmc != null){
			fm.addNode(fmc);
		}
      }
    }

    // Before 8.2, SOAP-FAULT/soapProtocol is set to "SOAP 1.2 Protocol" for a 1.2 binding and to
    // "SOAP 1.1 Protocol" in every other case, including an unknown protocol.
    if (_wsdVersion.ordinal() < NSWSDescriptor.Version._8_2.ordinal()) {
      FlowMapSet soapProtocolSet=null;
      String soapprotocol = getSOAPProtocol();
      // Set SOAP Protocol according to the binding
      if ("http://schemas.xmlsoap.org/wsdl/soap12/".equals(soapprotocol)){
        soapProtocolSet = FlowGenUtil.getFlowMapSet(new String [] {"SOAP-FAULT","soapProtocol"},
          new int[] {2,1},new int[] {0,0}, "SOAP 1.2 Protocol");
      } else {
        soapProtocolSet = FlowGenUtil.getFlowMapSet(new String [] {"SOAP-FAULT","soapProtocol"},
          new int[] {2,1},new int[] {0,0}, "SOAP 1.1 Protocol");
      } 
      fm.addNode(soapProtocolSet);
    }
    // Deletes the transport and descriptor working variables so that only the mapped outputs
    // remain in the pipeline.
    FlowMapDelete fmd0 = FlowGenUtil.getFlowMapDelete("soapBody",2,0);
    FlowMapDelete fmd1 = FlowGenUtil.getFlowMapDelete("address",1,0);
    FlowMapDelete fmd3 = FlowGenUtil.getFlowMapDelete("soapStatus",1,0);
    FlowMapDelete fmd4 = FlowGenUtil.getFlowMapDelete("soapData",3,0);
    FlowMapDelete fmd6 = FlowGenUtil.getFlowMapDelete("soapAction",1,0);
    FlowMapDelete fmd8 = FlowGenUtil.getFlowMapDelete(new String [] {recordname,"auth"},new int[] {2,2},new int [] {0,0});
    
    FlowMapDelete fmd9 = FlowGenUtil.getFlowMapDelete("soapResponseData",3,0);
    FlowMapDelete fmd10 = FlowGenUtil.getFlowMapDelete("wsdName",1,0);
    FlowMapDelete fmd11 = FlowGenUtil.getFlowMapDelete("wsdOperationName",1,0);
    FlowMapDelete fmd12 = FlowGenUtil.getFlowMapDelete("wsdBinderName",1,0);
    fm.addNode(fmd0);
    fm.addNode(fmd1);
    fm.addNode(fmd3);
    fm.addNode(fmd4);
    fm.addNode(fmd6);
    fm.addNode(fmd8);
    fm.addNode(fmd9);
    fm.addNode(fmd10);
    fm.addNode(fmd11);
    fm.addNode(fmd12);
    // The label may be null, as it is when the map is built for the failure sequence.
    fm.setName(_label);
    return fm;
  }
  
  
  /*
   * Create a MapCopy for any public interface output param except
   * fault type. 
   */
  public FlowMapCopy  	getRespParamFMC(NSField output) throws Exception {
    // Example: a scalar string field "result" gives a copy from soapBody/result (soapBody typed 2,
    // dimension 0) to result, with the field's own type and dimensions on both sides.
    String param = output.getName();
    int    type  = output.getType();
    int    dim   = output.getDimensions();
    String [] fromNames = new String [] {"soapBody",param};
    int[]     fromTypes = new int [] {2,type};
    int[]     fromDims  = new int [] {0,dim};
    String [] toNames = new String [] {param}; 
    int[]     toTypes  = new int []   {type};
    int[]     toDims   = new int []   {dim};
    return FlowGenUtil.getFlowMapCopy(fromNames,fromTypes,fromDims,toNames,toTypes,toDims);
  }
  
  /*
   * Create a MapCopy for any public interface output param that is in 
   * the fault detail of a soap body.
   */
  public FlowMapCopy  	getFaultParamFMC(NSField output, String recordname) 
  														throws Exception {
    String param = output.getName();
    int    type  = output.getType();
    int    dim   = output.getDimensions();
	String soapprotocol = getSOAPProtocol();
	String [] fromNames=null;
	FlowMapSet mapset =null;
	// Example: a 1.1 binding, record "getQuoteFault" and field "msg" give
	// SOAP-FAULT/Fault_1_1/detail/getQuoteFault/msg, copied to getQuoteFault/msg.
	if ("http://schemas.xmlsoap.org/wsdl/soap12/".equals(soapprotocol)){
	  //For SOAP 1.2 the fromFields are: 	SOAP-FAULT/Fault_1_2/SOAP-ENV:Detail/<record>/param
	  //For SOAP 1.1 the fromFields are:	SOAP-FAULT/Fault_1_1/detail/<record>/param
      fromNames = new String [] {"SOAP-FAULT","Fault_1_2","SOAP-ENV:Detail",recordname,param};
	  } else {
		fromNames = new String [] {"SOAP-FAULT","Fault_1_1","detail",recordname,param};
	  } 
    int[]     fromTypes = new int []  {2,2,2,2,type};
    int[]     fromDims  = new int []  {0,0,0,0,dim};
    // The target keeps the record as a top-level document (type 2, dimension 0) and places the
    // parameter inside it.
    String [] toNames = new String [] {recordname,param}; 
    int[]     toTypes  = new int []   {2,type};
    int[]     toDims   = new int []   {0,dim};
    FlowMapCopy fmc = FlowGenUtil.getFlowMapCopy(fromNames,fromTypes,fromDims,toNames,toTypes,toDims);
    fmc.addNode(mapset);
  	return fmc;
  }
  
  /**
   * Starts with an empty visited list; returns true as soon as a non-record field is found at any
   * depth of nesting.
   */
  public static boolean fieldsExist(NSField [] fields){
  	return fieldsExist(fields, new ArrayList());
  }
  
  private static boolean fieldsExist(NSField [] fields, List<NSField> alreadyVisitedRecordNames){
  	for(int i = 0; i < fields.length; i++){
		if(!(fields[i] instanceof NSRecord) && !(fields[i] instanceof NSRecordRef)){
			return true;
		}else{
				NSRecord record = null;
				if(fields[i] instanceof NSRecordRef){
					record = ((NSRecordRef)fields[i]).getNSRecord();
				}else{
					record = (NSRecord)fields[i];
				}
				// Records are tracked by list membership, so a record reached again, for example
				// through a self-referencing record reference, is not descended into again and the
				// recursion ends.
				if(!alreadyVisitedRecordNames.contains(record)){
					alreadyVisitedRecordNames.add(record);
					if(fieldsExist(record.getFieldNodes(), alreadyVisitedRecordNames)){
						return true;
					}
				}
		}
	}
  	// Returns false for an empty array, or when every nested record holds only records or records
  	// already visited.
  	return false;
  }
  


}
