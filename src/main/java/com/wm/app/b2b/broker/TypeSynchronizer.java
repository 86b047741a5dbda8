/*
 * Debugging helpers for pipeline data. verbose reads a system-property switch once and caches it.
 * log prints a pipeline between a labeled header and a dash footer of equal width. isTypeSync
 * reports whether the pipeline names a publishable document type in the current namespace.
 */
package com.wm.app.b2b.broker;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.StringComposer;

public class TypeSynchronizer{
	private static boolean _verbose 			= false;
	private static boolean _readSystemProperties = false;
	private static final String CONFIG_VERBOSE = "watt.server.typeSynchronizer.verbose";

	public static final int TYPE_INPUT 	= 0;
	public static final int TYPE_OUTPUT 	= 1;

	public static final boolean verbose(){
		if(!_readSystemProperties){
			// Boolean parsing yields true only for the text true in any letter case, and an unset
			// property gives false. Once the flag is cached, later changes to the property are
			// ignored.
			_verbose = new Boolean(System.getProperty(CONFIG_VERBOSE)).booleanValue();
			_readSystemProperties = true;
		}
		return _verbose;
	}

	public static final void log(IData pipeline, String service, int type){
		// The header length sizes the footer. For example, service a:b with TYPE_INPUT prints
		// ----- a:b (INPUT) -----, which is 23 characters, and the footer is then 23 dashes.
		int size = TypeSynchronizer.logHeader(service, type);

		System.out.println(StringComposer.toString(pipeline));

		TypeSynchronizer.logFooter(size);
	}

	public static final boolean isTypeSync(IData pipeline){
		IDataCursor pc = pipeline.getCursor();
		String name = null;
		if(pc.first("node_nsName")){
			name  = (String)pc.getValue();
		}else if(pc.first("source")){
			name  = (String)pc.getValue();
		}
		if(name == null) return false;

		NSName.create(name);
		Namespace ns = Namespace.current();
		NSNode node = ns.getNode(name);
		if(node != null && node.getNodeTypeObj().equals(NSRecord.TYPE)){
			return ((NSRecord)node).isPublishable();
		}
		else{
			return false;
		}
	}


	private static final int logHeader(String service, int type){
		String strType = "INPUT";
		if(type == TYPE_OUTPUT)
			strType = "OUTPUT";

		String header = "----- "+service + " (" + strType + ") -----";
		System.out.println(header);
		return header.length();
	}

	private static final void logFooter(int size){
		char[] footer = new char[size];
		for(int i = 0; i < size; i++){
			footer[i] = '-';
		}

		System.out.println(new String(footer));
	}

}
