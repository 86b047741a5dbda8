/*
 * Models an Integration Server flow service and the services it invokes. The constructor reads the
 * StepMappingService hint to decide whether the flow is a process step wrapper, which changes both
 * the JAXR classification and the asset type. It then walks the flow tree to collect every invoked
 * service. Those collected services become Uses references in doExtraction and Uses beans in
 * setBean.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.beans.IS_Service;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.Collection;

/**
 * FlowServiceAsset represents an IS flow service.
 */
public class FlowServiceAsset extends BaseServiceAsset {
	
	/////////////
	// Fields
	/////////////
	
	private final Collection<NSServiceAsset> _services;
	/**
	 * True only when the string form of the StepMappingService hint is exactly "true". A value of
	 * "TRUE", or a missing hint, gives false.
	 */
	private final boolean _isProcessWrapper;
	
	/////////////////
	// Constructors
	/////////////////

	/**
	 * Create the flow service definition.
	 * 
	 * @param flow
	 *            the flow definition.
	 * @param pkg
	 *            the package definition.
	 */
	public FlowServiceAsset(FlowSvcImpl flow, Package pkg) {
		super(flow, pkg);
		IData hints = flow.getHints();
		if (hints != null){
			IDataMap hintsMap = new IDataMap(hints);
			Object val = hintsMap.get("StepMappingService");
			_isProcessWrapper = ((val != null) && "true".equals(val.toString()));
		} else {
			_isProcessWrapper = false;
		}
		
		// The list must exist before the walk below, because the walk adds to it. The service is
		// initialised before its flow root is read.
		_services = new ArrayList<NSServiceAsset>();
		flow.initializeService();
		FlowRoot flowRoot = flow.getFlowRoot();
		extractFlowNodes(flowRoot);
	}

	/**
	 * Collects the services invoked by the given flow element and its
	 * child elements.
	 */
	public final void extractFlowNodes(FlowElement elmt) {
		// Walks the tree depth-first in document order and keeps duplicates, so a service invoked
		// in two steps appears twice. An invoked service whose node is not in the current
		// namespace still gets an entry, with a null package.
		if (elmt instanceof FlowInvoke) {
			FlowInvoke invoke = (FlowInvoke) elmt;
			NSName svcName = invoke.getService();
			NSNode svcNode = Namespace.current().getNode(svcName);
			if (svcName != null) {
				_services.add(new NSServiceAsset(svcName,
						(svcNode == null) ? null : (Package) svcNode
								.getPackage()));
			}
		}
		FlowElement[] flowNodes = elmt.getNodes();
		if (flowNodes != null) {
			for (FlowElement fe : flowNodes) {
				extractFlowNodes(fe);
			}
		}
	}

	///////////////
	// Accessors
	///////////////

	public boolean isProcessWrapper(){
		return _isProcessWrapper;
	}
	
	public Collection<NSServiceAsset> getServices() {
		return _services;
	}

	///////////////
	// AbstractAsset
	///////////////

	@Override
	public void doExtraction(IExtraction extraction) throws APException {
		super.doExtraction(extraction);
		// One Uses reference is added for each collected entry, duplicates included.
		for (NSServiceAsset svc : getServices()) {
			extraction.addReference(this, "Uses", svc, false);
		}
	}
	
	///////////////
	// IAsset
	///////////////

	@Override
	public String getJAXRClassification() {
		if (isProcessWrapper()) {
			return "ESBProcessStepMapServiceAsset";
		} else {
			return "ESBFlowServiceAsset";
		}
	}
	
	@Override
	public AssetType getType() {
		return (isProcessWrapper()) ? AssetType.PROCESS_STEP_WRAPPER_SERVICE : AssetType.FLOW_SERVICE;
	}
	
	@Override
	public void setBean(BeanExtraction beanExtr, IS_Service svcBean) throws BeanExtractionException {
		super.setBean(beanExtr, svcBean);
		Collection<RegistryBean> uses = new ArrayList<RegistryBean>();
		for (NSServiceAsset svc : getServices()){
			// Only services that already have a bean are linked. The rest are left out of the Uses
			// list instead of being created here.
			RegistryBean usesBean = beanExtr.getExistingBean(svc);
			if (usesBean != null) {
				uses.add(usesBean);
			}
		}
		svcBean.setUses(uses);
	}
}
