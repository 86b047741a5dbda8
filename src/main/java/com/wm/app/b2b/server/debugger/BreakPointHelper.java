/*
 * Static helpers for the flow debugger that read breakpoint and call-stack lists from a Values
 * input, build BreakPoint objects for a flow element, and decide whether stepping into an element
 * is allowed. Stepping is allowed only into an invoke of a flow service the caller may list, read
 * and execute, or into a MAP step that has child nodes. While the top call-stack entry is a map,
 * MAP steps are excluded. Type checks compare the element's flow type string.
 */
package com.wm.app.b2b.server.debugger;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMapInvoke;
import com.wm.lang.flow.FlowPathInfo;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class BreakPointHelper {
	/**
	 * Returns an empty, mutable list when the input has no "$breakpoints" entry, so callers never
	 * receive null.
	 */
	public static final List<BreakPoint> getBreakPoints(Values in) {
		List<BreakPoint> bps = new ArrayList<BreakPoint>();
		Values breakPointsValues = in.getValues("$breakpoints");
		if (breakPointsValues != null) {
			bps = BreakPoint.getBreakPoints(breakPointsValues);
		}
		return bps;
	}
	
	public static final IData getIDataFromBreakPoints(List<BreakPoint> bps) {
		return BreakPoint.getIData(bps);
	}
	
	/**
	 * Same pattern as getBreakPoints, but reads "$callStack" and returns an empty list when that
	 * key is absent.
	 */
	public static final List<BreakPointIData> getCallStack(Values in) {
		List<BreakPointIData> bps = new ArrayList<BreakPointIData>();
		Values breakPointsValues = in.getValues("$callStack");
		if (breakPointsValues != null) {
			bps = BreakPointIData.getBreakPointsIData(breakPointsValues);
		}
		return bps;
	}

	/**
	 * Returns null for any element that is not a FlowInvoke, such as a MAP step.
	 */
	public static String getInvokeServiceName( FlowElement element) {
		String serviceName = null;
		if(element instanceof FlowInvoke){
			FlowInvoke invoke = (FlowInvoke)element;
			serviceName = invoke.getService().getFullName();
		}
		
		return serviceName;
	}
	
	/**
	 * The path comes from the current FlowPathInfo. If the element's flow root is not a FlowRoot,
	 * a path containing "-1" is returned unchanged.
	 */
	public static String createFlowPath( FlowElement element) {
		FlowPathInfo flowPathInfo = FlowPathInfo.current();
		String path = flowPathInfo.createPath(element);
		// A "-1" in the path means the element was not located; resolve it again through the flow root
		if(path.contains("-1")){
			FlowElement rootElement = element.getFlowRoot();
			if(rootElement instanceof FlowRoot){
				FlowRoot flowRoot = (FlowRoot)rootElement;
				FlowElement nodeFromRoot = flowRoot.getNode(element.getPath());
				path = flowPathInfo.createPath(nodeFromRoot);
			}
		}
		return path;
	}
	
	/**
	 * The breakpoint records whether the element is a MAP step, and canStepInto later reads that
	 * flag from the top of the call stack.
	 */
	public static BreakPoint createBreakPoint( BreakPointClientData clientData, FlowElement element) {
		String serviceName = element.getNSName();
		String path = createFlowPath(element);
		return new BreakPoint(clientData.getHostName(), clientData.getPort(), serviceName, path, isFlowSingleMap(element));
	}
	
	/**
	 * A null paths returns the map element itself, and a String is a node path resolved under the
	 * flow root. A String array holds a node path in its first slot and, when that node is a
	 * MAPINVOKE, an output node name in its second. A second slot on any other node is ignored.
	 */
	public static FlowElement getElementUnderMap(FlowElement mapElement, Object paths) {
		FlowElement returnElement = null;
		if(paths == null){
			returnElement = mapElement;
		}else if(paths instanceof String){
			returnElement = ((FlowRoot)mapElement.getFlowRoot()).getNode((String)paths);
		}else{
			String[] node = (String[])paths;
			returnElement = ((FlowRoot)mapElement.getFlowRoot()).getNode(node[0]);
			if(node.length > 1 && returnElement instanceof FlowMapInvoke){
				returnElement = ((FlowMapInvoke)returnElement).getOutputNode(node[1]);
			}
		}
		
		return returnElement;
	}
	
	
	
	/**
	 * Assumes the session call stack has at least one entry. When that entry was made on a MAP
	 * step, nested MAP steps are refused.
	 */
	public static boolean canStepInto( FlowElement element, BreakPointSession bpSession) {
		BreakPoint bpStack = bpSession.getCallStack().peek();
		if(bpStack.isMap()){
			return !isFlowSingleMap(element) && canStepInto(element);
		}else{
			return canStepInto(element);
		}
	}
	
	/**
	 * True for an invoke that isInvokingFlow accepts, or for a MAP step with at least one child
	 * node; false otherwise.
	 */
	public static boolean canStepInto( FlowElement element) {
		
		if(!isInvokingFlow(element) && !( isFlowSingleMap(element) && element.getNodeCount() > 0)){
			return false;
		}
		
		return true;
	}
	
	public static boolean isFlowMapElement( FlowElement flowElement){
		if(flowElement == null){
			return false;
		}
		String type = flowElement.getFlowType();
		boolean isFlowMapElement = "MAPCOPY".equals(type)
									|| "MAPDELETE".equals(type)
									|| "MAPSET".equals(type)
									|| "MAPINVOKE".equals(type);
		return isFlowMapElement;
	}
	
	public static boolean isFlowMapInvoke( FlowElement flowElement){
		if(flowElement == null){
			return false;
		}
		return "MAPINVOKE".equals(flowElement.getFlowType());
	}
	
	public static boolean isFlowMapFamily( FlowElement flowElement){
		if(flowElement == null){
			return false;
		}
		boolean isFlowMapFamily = isFlowMapInvoke(flowElement)
									|| isFlowMapElement(flowElement)
									|| isFlowSingleMap(flowElement);
		return isFlowMapFamily; 
	}
	
	public static boolean isFlowSingleMap( FlowElement flowElement) {
		if(flowElement == null){
			return false;
		}
		String type = flowElement.getFlowType();
		return "MAP".equals(type);
	}
	
	public static boolean isInvokingFlow( FlowElement flowElement) {
		boolean isFlowInvoke = flowElement != null &&
								("INVOKE".equals(flowElement.getFlowType()) ||
								"MAPINVOKE".equals(flowElement.getFlowType()))
								;
		boolean result = false;
		if(isFlowInvoke){
			FlowInvoke invoke = (FlowInvoke)flowElement;
			String serviceName = invoke.getService().getFullName();
			
			// All three ACL checks must pass; failing any one hides the service from step-into
			// rather than raising an error.
			boolean isListable = ACLManager.browseAcl(serviceName);
			boolean isReadable = ACLManager.readAcl(serviceName);
			boolean isExecutable = ACLManager.executeAcl(serviceName);
			
			if(!isListable || !isReadable ||!isExecutable){
				return false;
			}
			
			NSName ns = NSName.create(serviceName);
            
            if (ns != null) {
                NSNode nsNode = Namespace.current().getNode(ns);
                
                if (nsNode instanceof NSService)
                {
                    NSService nsService = (NSService)nsNode;
    
                    if (nsService != null && nsService.getServiceType().isFlowService()) {
                    	// A flow service with no nodes has nothing to step through.
                    	if(((FlowSvcImpl)nsService).getFlowRoot().getNodes() == null ){
                    		return false;
                    	}
                    	
                        if(nsService.getPackage() == null){
                        	return false;
                        }
                        
                        // Services in the WmRoot package, compared without regard to case, are
                        // never stepped into, even with full access.
                        if("WmRoot".equalsIgnoreCase(nsService.getPackage().getName())){
                        	result = false;
                        } else {
                        	result = true;
                        }
                    }
                }
            }
		}
		
		return result;
	}
}
