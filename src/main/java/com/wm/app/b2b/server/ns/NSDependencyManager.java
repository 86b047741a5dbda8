/*
 * Maps namespace nodes, DSP file paths and their NSName references onto the dependency framework
 * inherited from DependencyManager. getNode and getReference convert between NSName keys and the
 * objects they name, getName and getType label those objects, and getReferenceInfo collects what
 * each kind of node points to. When a referenced name changes, changeReference rewrites the
 * matching reference paths inside services, records, DSP files, descriptors and triggers. Each
 * changed node is then saved to its package store and registered again. Most protected hooks
 * return null or do nothing while the manager is disabled, and the nested NSFilter narrows the
 * reported nodes using Perl5 regular expressions read from an IData filter structure.
 */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.DependencyResolverMaster;
import com.wm.app.b2b.server.FlowManager;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowPathInfo;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSBrokerLocalTrigger;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.lang.ns.search.Item;
import com.wm.util.Config;
import com.wm.util.List;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class NSDependencyManager extends DependencyManager {
	
	/**
	 * Protected constructor; enablement comes from watt.server.ns.dependencyManager.
	 */
	protected NSDependencyManager() {
		// new Boolean(String) yields true only for the text "true" in any letter case, so any
		// other configured value leaves the manager disabled.
		Boolean b = new Boolean(Config.getProperty("true", "watt.server.ns.dependencyManager"));
		setEnabled(b.booleanValue());
	}

	/**
	 * current
	 * Return the shared instance, created lazily on first use.
	 * @return dependencyManager
	 */
	public static DependencyManager current() {
		// The first caller constructs the instance, which reads the enablement property at that
		// point; later calls return the same object, so later changes to the property have no
		// effect on it.
		if (_instance == null) {
			_instance = new NSDependencyManager();
		}
		return _instance;
	}
	
	/**
	 * An NSName is resolved through the current namespace. Any other object, such as a DSP file
	 * path string, is treated as its own node. When the manager is disabled, null is returned.
	 */
	protected Object getNode(Object reference) {
		if (!isEnabled()) {
            return null;
        }
		if (reference instanceof NSName) {
			return Namespace.current().getNode((NSName)reference);
		}
		else {
			return reference;
		}
	}
	
	
	/**
	 * Inverse of getNode: a namespace node is keyed by its NSName, while any other object serves
	 * as its own reference.
	 */
	protected Object getReference(Object node) {
		if (!isEnabled()) {
            return null;
        }
		if (node instanceof NSNode) {
			return ((NSNode)node).getNSName();
		}
		else {
			return node;
		}
	}
	
	/**
	 * Builds package/name for an NSName whose node is loaded and has a package; e.g. NSName
	 * a.b:svc in package Foo gives "Foo/a.b:svc". Otherwise toString is used, and null gives an
	 * empty string. Unlike the other hooks, this one does not check isEnabled.
	 */
	protected String getName(Object reference) {
		if (reference == null) {
			return  "";
		}
		if (reference instanceof NSName) {
			NSNode node = Namespace.current().getNode((NSName)reference);
			if (node != null && node.getPackage() != null) {
				return node.getPackage().getName() + "/" + reference.toString();
			}
			else {
				return reference.toString();
			}
		}
		else {
			return reference.toString();
		}
	}
	
	/**
	 * Services report their service type and triggers their trigger type; other nodes report their
	 * node type. An NSName that does not resolve gets a type built from its own text, and any
	 * non-NSName reference is labelled DSP.
	 */
	protected NSType getType(Object reference) {
		if (!isEnabled()) {
            return null;
        }
		if (reference == null) {
			return NSType.create("");
		}
		if (reference instanceof NSName) {
			NSNode node = Namespace.current().getNode((NSName)reference);
			if (node != null) {
				if (node instanceof NSService) {
					return ((NSService) node).getServiceType();
				}
				else if (node instanceof NSTrigger) {
					return ((NSTrigger) node).getTriggerType();
				}
				else {
					return node.getNodeTypeObj();
				}
			}
			else {
				return NSType.create(reference.toString());
			}
		}
		else {
			return NSType.create("DSP");
		}
	}
	
	/**
	 * The name is expected in the package/name form built by getName, and the text after the first
	 * slash is parsed back into an NSName. With no slash, indexOf gives -1 and the whole string is
	 * used. Non-record types and unresolved names give false.
	 */
	protected boolean isPublishable(String name, NSType type) {
		if (type != null && type.equals(NSRecord.TYPE)) {
			NSName nodeName = NSName.create(name.substring(name.indexOf('/') + 1));
			NSRecord rec = (NSRecord)Namespace.current().getNode(nodeName);
			if (rec != null) {
				return rec.isPublishable();
			}
		}
		return false;
	}
	
	
	/**
	 * Uses the same name parsing as isPublishable; true only for a loaded record that reports
	 * itself as XML.
	 */
	protected boolean isXmlRecord(String name, NSType type) {
		if (type != null && type.equals(NSRecord.TYPE)) {
			NSName nodeName = NSName.create(name.substring(name.indexOf('/') + 1));
			NSRecord rec = (NSRecord)Namespace.current().getNode(nodeName);
			if (rec != null) {
				return rec.isXml();
			}
		}
		return false;
	}
	
	
	/**
	 * A record counts as a notification when its hints hold any string under NotificationDocument;
	 * the value itself is not inspected.
	 */
	protected boolean isNotification(String name, NSType type) {
		if (type != null && type.equals(NSRecord.TYPE)) {
			NSName nodeName = NSName.create(name.substring(name.indexOf('/') + 1));
			NSRecord rec = (NSRecord)Namespace.current().getNode(nodeName);
			if (rec != null) {
				IData hints = rec.getHints();
				if (hints != null) {
					String hint = ValuesEmulator.getString(hints, "NotificationDocument");
					if (hint != null) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Registers every DSP file found directly in the given directory.
	 * @param pubFile
	 */
	public final void register(File pubFile) {
		if (!isEnabled()) {
            return;
        }
		// Null or non-directory arguments are ignored silently, and a SecurityException while
		// listing also ends the scan, so callers never see an error here.
		if (pubFile == null || !pubFile.isDirectory()) {
			return;
		}
		String[] list = null;
		try {
			list = pubFile.list();
		}
		catch(SecurityException se) {
			return;
		}
		if (list == null || list.length == 0) {
			return;
		}
		String parentDir = pubFile.getPath();
		for (int i = 0; i < list.length; i++) {
			// Only entries directly inside this directory that DSPRef accepts are registered, each
			// under its full path; subdirectories are not descended into.
			if (DSPRef.isDSP(list[i])) {
				register(parentDir + System.getProperty("file.separator") + list[i]);
			}
		}
	}
	
		
	
	/**
	 * 
	 * @param node
	 * @return
	 */
	protected NSReference[] getReferenceInfo(Object node) {
		if (!isEnabled()) {
            return null;
        }
		// A service's references combine three groups: records named in its signature, body
		// references chosen by service type, and at most one PARENT_WSD entry for a flow that
		// names a parent descriptor.
		if (node instanceof NSService) {
			NSService svc = (NSService) node;
			NSReference[] sigRefs = ServiceRef.getReferencedRecords(svc);
			NSReference[] refs = NSReference.REFERENCE_NONE;
			NSReference[] wsdRefs = NSReference.REFERENCE_NONE;
			if (svc.getServiceType().isJavaService()) {
				// Java service bodies contribute nothing here, because the helper returns the
				// shared empty array.
				refs = getReferencedServices((JavaService) node);
			}
			else if (svc.getServiceType().isFlowService()) {
				FlowRoot flow = ((FlowSvcImpl)svc).getFlowRoot();
				// A flow service whose root is not loaded yields null rather than its signature
				// references alone.
				if (flow == null) {
                    return null;
                }
				refs = FlowRef.getReferencedServices(flow);
				String parentWSDName = ((FlowSvcImpl)svc).getParentWSD();
				if (parentWSDName != null) {
						wsdRefs = new NSReference[1];
						// The PARENT_WSD path marks this entry so that changeReference can
						// recognise it and rewrite the parent descriptor name.
						wsdRefs[0] = new NSReference(NSName.create(parentWSDName), "PARENT_WSD");
				}
			}
			else if (svc.getServiceType().isSpecService()) {
				refs = NSReference.REFERENCE_NONE;
			}
			else {
				refs = svc.getDependencies();
			}
			// The groups are laid out in order. For example, 2 signature refs, 3 flow refs and a
			// parent descriptor give 6 entries: signature refs at 0-1, body refs at 2-4 and the
			// descriptor ref at 5.
			NSReference[] results = new NSReference[sigRefs.length + refs.length + wsdRefs.length];
			for (int i = 0; i < sigRefs.length; i++) {
				results[i] = sigRefs[i];
			}
			for (int i = 0; i < refs.length; i++) {
				results[sigRefs.length + i] = refs[i];
			}
			for (int i = 0; i < wsdRefs.length; i++) {
				results[sigRefs.length + refs.length + i] = wsdRefs[i];
			}
			NSServiceType nsSvcType = svc.getServiceType();
			NSReference[] finalResult = results;
			if (nsSvcType != null) {
				// A resolver registered for this service type and subtype gets the combined list
				// and may return a different one. Without a resolver, the list is returned as
				// built.
				DependencyResolver resolver = DependencyResolverMaster.getResolver(nsSvcType.getType(),nsSvcType.getSubtype());
				if(resolver != null) {			
					finalResult = resolver.getReferenceInfo(node, results);
				}
			}
			return finalResult;
		}
		else if (node instanceof NSRecord) {
			((NSRecord)node).setParent(null);
			return RecordRef.getReferencedRecords((NSRecord)node);
		}else if (node instanceof NSSchema) {
			return getReferencedSchema((NSSchema)node);
		}else if (node instanceof NSWSDescriptor ) {
			 return WSDescriptorRef.getDependencies((NSWSDescriptor) node);
		}
		else if (node instanceof String && DSPRef.isDSP((String)node)) {
			return DSPRef.getReferencedServices(new File((String)node));
		}
		else if (node instanceof NSRESTDescriptor ) {
			return RESTDescriptorRef.getReferencedElements((NSRESTDescriptor)node);
		}
		else if (node instanceof NSNode) {
			return ((NSNode)node).getDependencies();
		}
		else {
			return null;
		}
	}
	
	
	/**
	 * Both helpers return the shared empty array, so Java services and schemas report no
	 * references of their own.
	 */
	private NSReference[] getReferencedServices(JavaService javaSvc) {
		return NSReference.REFERENCE_NONE;
	}
	
	private NSReference[] getReferencedSchema(NSSchema node) {
		return NSReference.REFERENCE_NONE;
	}
	
	
	/**
	 * Delegates with excludeDSP false, so DSP files are updated too.
	 */
	protected void changeReference(Object node, NSReference[] refs, Object oldRef, Object newRef) throws Exception {
		changeReference(node, refs, oldRef, newRef, false);
	}

	/**
	 * Only references whose target equals oldRef are acted on. Their paths are collected and
	 * passed to node-specific helpers, which may append an Item for each change to the returned
	 * collection. oldRef and newRef must both be NSNames, or the casts fail. isRefactor is
	 * accepted but not read here.
	 */
	protected Collection<Item> changeReference(Object node, NSReference[] refs, Object oldRef, Object newRef, boolean excludeDSP, boolean isRefactor) throws Exception {
		Collection<Item> items = new LinkedList<Item>();
		if (!isEnabled()) {
            return items;
        }
		List found = new List();
		NSName oldName = (NSName)oldRef;
		NSName refName = null;
		for (int i = 0; i < refs.length; i++) {
			refName = refs[i].getReference();
			if (refName != null && refName.equals((Object)oldName)) {
                found.addElement(refs[i].getPath());
            }
		}
		// With no matching reference, nothing is edited or saved, and the empty collection is
		// returned.
		if (found.size() == 0) {
        	return items;
        }
		String[] paths = new String[found.size()];
		found.copyInto(paths);
		NSName newName = (NSName)newRef;
		if (node instanceof BaseService) {
			BaseService svc = (BaseService)node;
			// change service signature first
			boolean sigChanged = ServiceRef.changeSigReferences(svc, paths, oldName, newName, items);
			boolean bodyChanged = false;
			if (svc.getServiceType().isJavaService()) {
				bodyChanged = false;
			}
			else if (svc.getServiceType().isFlowService()) {
				FlowRoot flow = ((FlowSvcImpl)svc).getFlowRoot();
				// The flow is saved once before its references are edited, and again afterwards
				// only if the body changed.
				FlowManager.saveFlow(svc);
				bodyChanged = FlowRef.changeFlowReferences(flow, paths, oldName, newName, items);
				String parentWSDName = ((FlowSvcImpl)svc).getParentWSD();
				if(parentWSDName != null){
					// The PARENT_WSD entry from getReferenceInfo is handled here rather than by
					// FlowRef. Its slot is nulled and the loop stops, and setting sigChanged makes
					// the service info get stored and registered below.
					for(int i = 0 ; i< paths.length;i++){
						String path = paths[i];
						if(path != null && path.equals("PARENT_WSD")){
							((FlowSvcImpl)svc).setParentWSD(newName.getFullName());
							paths[i] = null;
							bodyChanged = true;
							sigChanged = true;
							break;
						}
					}
				}
				if (bodyChanged) {
					FlowManager.saveFlow(svc);
				}
			}
			else if (svc.getServiceType().isSpecService()) {
				bodyChanged = false;
			}
			else {
				// Other service types rewrite themselves through nodeChanged. If both this and the
				// signature changed, the service info is stored and registered twice.
				bodyChanged = svc.nodeChanged(oldName, newName);
				if (bodyChanged) {
					Package pkg = (Package)svc.getPackage();
					pkg.setServiceInfo(svc.getNSName(), svc);
					register(svc);
				}
			}
			// A signature change from any service type is written to the package's service info,
			// and the service is registered again with its new references.
			if (sigChanged) {
				Package pkg = (Package)svc.getPackage();
				pkg.setServiceInfo(svc.getNSName(), svc);
				register(svc);
			}
		}
		else if (node instanceof NSRecord) {
			NSRecord record = (NSRecord)node;
			boolean changed = false;
			Values recVal = new Values();
			// always update the record in the registry
			recVal.put("record", record.getValues());
			// The record is written to node.ndf and registered before its references are edited.
			// If RecordRef reports a change, it is written and registered a second time.
			Package pkg = (Package)record.getPackage();
			NSName name = record.getNSName();
			pkg.getStore().addToNode(name, "node.ndf", recVal);
			register(record);
			// change record references
			changed = RecordRef.changeRecordReferences(record, paths, oldName, newName, items);
			if (changed) {
				// update the record object in the registry again
				recVal = new Values();
				recVal.put("record",record.getValues());
				pkg.getStore().addToNode(name, "node.ndf", recVal);
				register(record);
			}
		}
		// callers can pass excludeDSP to skip updating DSP files here
		else if (node instanceof String && DSPRef.isDSP((String)node) && !excludeDSP) {
			// DSP files are rewritten in place and add no Items, so the returned collection stays
			// empty for them.
			DSPRef.changeSvcReferences((String)node, paths, oldName, newName);
			return items;
		}
		else if (node instanceof NSWSDescriptor ) {
			NSWSDescriptor wsd = (NSWSDescriptor)node;
			WSDescriptorRef.changeReferences(wsd, paths, oldName, newName);
			IData wsdData = wsd.getAsData();
			// The updated descriptor is passed to the wm.server.ns putNode service only when the
			// namespace currently holds a node under its name; registration happens either way.
			NSNode wsdNode = Namespace.current().getNode(wsd.getNSName());
			if (wsdNode != null) {
				Service.doInvoke("wm.server.ns", "putNode", wsdData);
			}
			register(wsd);
			return items;
		}
		else if (node instanceof NSRESTDescriptor) {
			NSRESTDescriptor rsd = (NSRESTDescriptor) node;
			// REST descriptors and local broker triggers are saved to node.ndf and registered only
			// when their helper reports a change; only the trigger helper also receives the Item
			// collection.
			if(RESTDescriptorRef.changeReferences(rsd, paths, oldName, newName)) {
				Package pkg = (Package)rsd.getPackage();
				pkg.getStore().addToNode(rsd.getNSName(), "node.ndf", rsd.getValues());
				register(rsd);
			}
		}else if (node instanceof NSBrokerLocalTrigger) {
			NSBrokerLocalTrigger nsBrokerLocalTrigger = (NSBrokerLocalTrigger) node;
			if(TriggerRef.changeReferences(nsBrokerLocalTrigger, paths, oldName, newName, items)) {
				Package pkg = (Package)nsBrokerLocalTrigger.getPackage();
				pkg.getStore().addToNode(nsBrokerLocalTrigger.getNSName(), "node.ndf", nsBrokerLocalTrigger.getValues());
				register(nsBrokerLocalTrigger);
			}
		}
		else if (node instanceof NSNode) {
			// Any other namespace node updates itself through nodeChanged and is persisted only
			// when that returns true.
			NSNode plugin = (NSNode)node;
			if (plugin.nodeChanged(oldName, newName)) {
				Package pkg = (Package)plugin.getPackage();
				pkg.getStore().addToNode(plugin.getNSName(), "node.ndf", plugin.getValues());
				register(plugin);
			}
			return items;
		}
		return items;
	}

	protected void changeReference(Object node, NSReference[] refs, Object oldRef, Object newRef, boolean excludeDSP) throws Exception {
		changeReference(node, refs, oldRef, newRef, excludeDSP, false);
	}
	/**
	 * Removes references to the given node from the given dependent nodes.
	 * 
	 * @param node
	 * @param dependentNodes
	 * @throws Exception
	 */
	public void deleteReference(NSNode node, String[] dependentNodes) throws Exception {
		//A null implies that there no dependents for this node
		if (dependentNodes != null) {
			// Only dependents that resolve to REST descriptors are edited; other kinds of
			// dependents are left untouched. Each descriptor that lost a reference is saved to
			// node.ndf and registered again.
			for(String dependentNode : dependentNodes) {
				//Retrieve node from 'dependentNode'
				NSNode nsNode = Namespace.current().getNode(dependentNode);
				if(nsNode instanceof NSRESTDescriptor) {
					final NSRESTDescriptor rsd = (NSRESTDescriptor) nsNode;
					if(RESTDescriptorRef.deleteReference(rsd, node)) {
						final Package pkg = (Package)rsd.getPackage();
						pkg.getStore().addToNode(rsd.getNSName(), "node.ndf", rsd.getValues());
						register(rsd);
					}					
				}
			}
		}		
	}
	
	/**
	 * Looks up the dependent nodes of the given node and removes references to it from them.
	 * @param node
	 * @throws Exception
	 */
	public void deleteReference(NSNode node) throws Exception {
		// Dependents come from the inherited getDependentNodes, called with null for its two other
		// arguments, and are then passed to the two-argument overload.
		String [] dependentNodes = getDependentNodes(node, null, null);
		deleteReference(node, dependentNodes);
	}
	
	/**
	 * Only a flow service checked against a record is examined, and FlowRef computes which of the
	 * given paths are invalid for that record. Every other combination, including an unresolved
	 * name, returns null.
	 */
	protected String[] getInvalidPaths(String nsname, String[] paths, Object node){
		NSName name = NSName.create(nsname);
		NSNode o = Namespace.current().getNode(name);
		if(o instanceof FlowSvcImpl && node instanceof NSRecord){
			FlowRoot root = ((FlowSvcImpl)o).getFlowRoot();
			return FlowRef.getInvalidFlowMapPaths(root, paths, (NSRecord)node);
		}
		return null;
	}
	
	/**
	 * Path lookup is chosen by node kind: flow services use FlowPathInfo on their root, and
	 * records use ServicePathInfo. Any other object, or a null argument, gives null.
	 */
	public Object[] getPathNodes(Object node, String path) {
		if(node == null || path == null)
			return null;
		if(node instanceof FlowSvcImpl) {
			FlowSvcImpl flowService = (FlowSvcImpl) node;
			FlowRoot root = flowService.getFlowRoot();
			return FlowPathInfo.current().getPathNodes(root, path);
		} else if(node instanceof NSRecord) {
			return ServicePathInfo.current().getPathNodes((NSRecord) node, path);
		}
		return null;
	}
	
		
	/**
	 * Run time filter for trimming down slices.
	 */
	
	public static class NSFilter implements DependencyManager.Filter {		
		/**
		 * Keys read from the inner filter IData by create. Each holds a string except nsnames,
		 * which holds a string array.
		 */
		public static final String KEY_FILTER = "filter";
		public static final String KEY_PACKAGE = "package";
		public static final String KEY_INTERFACE = "interface";
		public static final String KEY_SERVICE = "service";
		public static final String KEY_NSNAME = "nsname";
		public static final String KEY_TYPE = "type";
		public static final String KEY_COMMENT = "comment";
		public static final String KEY_NSNAMES = "nsnames";

		/**
		 * Accepted values of the type key, compared exactly in typeFilter.
		 */
		public static final String TYPE_SERVICE = "service";
		public static final String TYPE_FLOW = "service_flow";
		public static final String TYPE_JAVA = "service_java";
		public static final String TYPE_RECORD = "record";
		public static final String TYPE_SPEC = "specification";

		/**
		 * One matcher per filter instance, shared by every call to filter on that instance.
		 */
		PatternMatcher matcher = new Perl5Matcher();
		Pattern pkgPattern;
		Pattern ifcPattern;
		Pattern svcPattern;
		Pattern nsPattern;
		Pattern[] nsPatterns;
		Pattern comPattern;
		String type;
		
		/**
		 * When true, DSP file paths are rejected regardless of patterns; it is set only through
		 * setFilterOutDSP.
		 */
		boolean filterOutDSP = false;

		NSFilter(Pattern pkgPattern, Pattern ifcPattern, Pattern svcPattern, Pattern nsPattern, Pattern comPattern, String type) {
			this.pkgPattern = pkgPattern;
			this.ifcPattern = ifcPattern;
			this.svcPattern = svcPattern;
			this.nsPattern = nsPattern;
			this.comPattern = comPattern;
			this.type = type;
			nsPatterns = null;
		}
		
		NSFilter(Pattern pkgPattern, Pattern ifcPattern, Pattern svcPattern, Pattern nsPattern, Pattern[] nsPatterns, Pattern comPattern, String type) {
			this.pkgPattern = pkgPattern;
			this.ifcPattern = ifcPattern;
			this.svcPattern = svcPattern;
			this.nsPatterns = nsPatterns;
			this.nsPattern = nsPattern;
			this.comPattern = comPattern;
			this.type = type;
		}

		/**
		 * Input must hold a filter entry whose value is an IData; otherwise null is returned,
		 * meaning no filter. Missing or empty strings yield no pattern. If no criterion remains at
		 * all, null is returned instead of a filter that would pass everything.
		 */
		public static NSFilter create(IData input) throws Exception {
			if (input == null) {
                return null;
            }
			
			IDataCursor c = input.getCursor();

			/* ==Input==
			   #R0 filter
				#R1 package (array,string,scalar)
				#R1 interface (array,string,scalar)
				#R1 service (array,string,scalar)
				#R1 nsname (array,string,scalar)
				#R1 type (array,string,scalar)
				#R1 comment (array,string,scalar)
				#R1 nsnames (array,string,scalar)
			*/
			
			if (!c.first(KEY_FILTER)) {
                c.destroy();
				return null;
            }

			Object pars = c.getValue();
			c.destroy();

			if( pars == null || !(pars instanceof IData)) {
                return null;
            }

			// get filter parameters
			c = ((IData)pars).getCursor();
			
			// Each cast assumes the stored value has the declared type, so a value of another type
			// under one of these keys raises ClassCastException.
			String pkgName = c.first(KEY_PACKAGE) ? (String)c.getValue() : null;
			String ifcName = c.first(KEY_INTERFACE) ? (String)c.getValue() : null;
			String svcName = c.first(KEY_SERVICE) ? (String)c.getValue() : null;
			String nsName = c.first(KEY_NSNAME) ? (String)c.getValue() : null;
			String[] nsNames = c.first(KEY_NSNAMES) ? (String[])c.getValue() : null;
			String comment = c.first(KEY_COMMENT) ? (String)c.getValue() : null;
			String type = c.first(KEY_TYPE) ? (String)c.getValue() : null;
			c.destroy();

			PatternCompiler compiler = new Perl5Compiler();
			
			Pattern pkgPattern = createPattern(pkgName, compiler);
			Pattern ifcPattern = createPattern(ifcName, compiler);
			Pattern svcPattern = createPattern(svcName, compiler);
			Pattern nsPattern = createPattern(nsName, compiler);
			Pattern comPattern = createPattern(comment, compiler);
			ArrayList<Pattern> nsPatterns = new ArrayList<Pattern>();
			// Blank entries of nsnames are skipped; e.g. {"", "a.*"} yields one pattern. If every
			// entry is blank, the array stays null and the criterion is not applied.
			if (nsNames != null && nsNames.length > 0) {
				for(int i = 0; i < nsNames.length; i++) {
					Pattern nsNamePattern = createPattern(nsNames[i], compiler);
					if (nsNamePattern != null)  {
						nsPatterns.add(nsNamePattern);
					}
				}
			}
			Pattern[] nsPatternsList = null;
			if (nsPatterns.size() > 0) {
				nsPatternsList = nsPatterns.toArray(new Pattern[nsPatterns.size()]);
			}

			if (pkgPattern == null && ifcPattern == null && svcPattern == null && nsPattern == null && nsPatternsList == null && comPattern == null && type == null) {
				return null;
			}
			
			return new NSFilter(pkgPattern, ifcPattern, svcPattern, nsPattern, nsPatternsList, comPattern, type);
		}
		
		// this returns an "identity" filter that does nothing
		public static NSFilter create() {
			// Unlike create(IData), this never returns null. With every criterion null, filter
			// passes each node through, except DSP paths once setFilterOutDSP(true) is called.
			return new NSFilter(null, null, null, (Pattern)null, null, null);
		}

		public void setFilterOutDSP(boolean b) {
			filterOutDSP = b;
		}
		
		private static Pattern createPattern(String name, PatternCompiler compiler) throws Exception {
			// Null or empty text gives no pattern, so that criterion is skipped. An expression the
			// Perl5 compiler rejects becomes an NSException NOT_WELL_FORMED carrying the text.
			if (name == null || name.length() <= 0) {
                return null;
            }
			try {
				return compiler.compile(name);
			}
			catch (MalformedPatternException mpe) {
				throw new NSException(NSExceptionBundle.class, NSExceptionBundle.NOT_WELL_FORMED, "", name);
			}
		}

		/**
		 * All criteria must hold, and any failing one rejects the node by returning null. Package
		 * and nsnames patterns must match the whole string, while interface, service, nsname and
		 * comment patterns only need to occur somewhere in it. For example, service pattern "get"
		 * accepts node getOrder, but package pattern "Wm" rejects package WmRoot.
		 */
		public Object filter(Object node) {
			// First filter by type
			if (typeFilter(node) == null) {
                return null;
            }
			// Only NSNode instances and DSP files are filtered; nodes deeper
			// in flow and services are not.
			if (node instanceof NSNode) {
				NSNode nsNode = (NSNode)node;
					
				if (pkgPattern != null) {
					// package
					String pkgName = nsNode.getPackage().getName();
					if (!matcher.matches(pkgName, pkgPattern)) {
                        return null;
                    }	
				}

				if (ifcPattern != null) {
					String ifcName = nsNode.getNSName().getInterfaceName().toString();
					if (!matcher.contains(ifcName, ifcPattern)) {
                        return null;
                    }
				}
				
				if (svcPattern != null) {
					String svcName = nsNode.getNSName().getNodeName().toString();
					if (!matcher.contains(svcName, svcPattern)) {
                        return null;
                    }
				}
				
				if (nsPattern != null) {
					String nsName = nsNode.getNSName().toString();
					if (!matcher.contains(nsName, nsPattern)) {
                        return null;
                    }
				}
				
				if (nsPatterns != null && nsPatterns.length > 0) {
					String nsName = nsNode.getNSName().toString();
					boolean found = false;
					// The loop keeps scanning after a hit; a match from any one pattern in the
					// list is enough to accept the node.
					for (int i = 0; i < nsPatterns.length; i++) {
						if (matcher.matches(nsName, nsPatterns[i])) {
							found = true;
						}
					}
					if (!found) return null;
				}
				
				if (comPattern != null) {
					String comment = nsNode.getComment();
					if (!matcher.contains(comment, comPattern)) {
                        return null;
                    }
				}
			}
			else if (node instanceof String && DSPRef.isDSP((String)node)) {
				if (filterOutDSP) {
                    return null;
                }
				// For a DSP path, the package pattern only needs to occur somewhere in the path,
				// and no other pattern is applied.
				if (pkgPattern != null) {
					if (!matcher.contains((String)node, pkgPattern)) {
                        return null;
                    }
				}
			}

			return node;
		}

		/**
		 * Rejects every node from the WmRoot package. Other objects, including DSP paths, pass
		 * unchanged.
		 */
		public Object securityFilter(Object node) {
			if (node instanceof NSNode) {
				NSNode nsNode = (NSNode)node;
				String pkgName = nsNode.getPackage().getName();
				if ("WmRoot".equals(pkgName)) return null;	
			}		
				
			return node;
		}

		/**
		 * Filters on TYPE. Returns the node if "node" is instance of this type and
		 *   null otherwise.
		 */
		private Object typeFilter(Object node) {
			// when type is null there is nothing to filter here
			if (type == null) {
                return node;
            }
			
			// Type "service" accepts every service, while the flow, java and specification types
			// require the matching service kind. Records pass only for "record". Every other
			// object passes whatever the type, so type "record" still lets DSP paths through.
			if (node instanceof NSService) {
				if (TYPE_SERVICE.equals(type)) {
                    return node;
                }
				
				NSService svc = (NSService)node;
				if (TYPE_FLOW.equals(type) && svc.getServiceType().isFlowService()) {
                    return node;
                }
				if (TYPE_JAVA.equals(type) && svc.getServiceType().isJavaService()) {
                    return node;
                }
				if (TYPE_SPEC.equals(type) && svc.getServiceType().isSpecService()) {
                    return node;
                }
				
				return null;
			}
			else if (node instanceof NSRecord) {
				if (TYPE_RECORD.equals(type)) {
                    return node;
                }
				return null;
			}
			
			return node;
		}
	}
	
	/**
	 * True only when the last node on the stack is a flow service and the reference path leads to
	 * a flow element that is disabled. An empty stack, a non-flow node, a null path or a path that
	 * resolves to no FlowElement gives false.
	 */
	protected boolean isFlowServiceDisabled(NSReference refInfo, List stack){
		if( stack.size() != 0)
		{
			Object node = stack.elementAt(stack.size() - 1);
			if(node instanceof FlowSvcImpl) {
				FlowRoot flowRoot = ((FlowSvcImpl)node).getFlowRoot();
				FlowPathInfo flowPathInfo = FlowPathInfo.current();
				if(refInfo.getPath() != null) {
					Object o = flowPathInfo.get(flowRoot, refInfo.getPath());
					if (o instanceof FlowElement && !((FlowElement)o).isEnabled()) {
						return true;
					}
				}
			}
		}	
		return false;
		
	}

}
