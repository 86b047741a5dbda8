/*
 * Lists and rewrites the references a service holds through its specification or through its input
 * and output signature records. getReferencedRecords uses RecordRef to collect references from
 * each signature record and re-roots their paths under the service's signature, so the paths can
 * later be resolved against the service itself. changeSigReferences takes such paths and resolves
 * each one against the service with ServicePathInfo. It then edits the matching node, reports
 * search Items for the paths it handles and nulls each path it rewrites.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.search.FlowBody;
import com.wm.lang.ns.search.Info;
import com.wm.lang.ns.search.Input;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.Output;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SimpleType;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.Collection;

/**
 * Helper Class to manage NSService and NSServiceRef.
 */
public class ServiceRef
{        
    // get references
    public static NSReference[] getReferencedRecords(NSService svc)
    {
        // with a spec, only ref is to spec
        if ( svc.getSpecification() != null )
        {
            // A service with a specification reports only that specification, at the signature
            // path built with index -1, and its signature records are not walked.
            NSReference[] refs = new NSReference[1];
            refs[0] = new NSReference(svc.getSpecification(),ServicePathInfo.current().createPath("signature",-1,null));
            return refs;
        }

        NSSignature sig = svc.getSignature();
        if ( sig == null )
            return NSReference.REFERENCE_NONE;

        NSReference[] in  = NSReference.REFERENCE_NONE;
        NSReference[] out = NSReference.REFERENCE_NONE;

        if ( sig.getInput() != null )
            in = RecordRef.getReferencedRecords(sig.getInput());

        if ( sig.getOutput() != null )
            out = RecordRef.getReferencedRecords(sig.getOutput());

        // input references come first, then output references

        NSReference[] refs = new NSReference[in.length+out.length];

        for ( int i=0; i<in.length; ++i )
        {        	
        	// Record-relative paths are re-rooted under signature index 1 for input and index 2
        	// for output. For example, with two input references and one output reference the
        	// result has length 3, and the output reference sits at index 2.
        	String path = ServicePathInfo.current().createPath("signature",1,in[i].getPath());
            refs[i] = new NSReference(in[i].getReference(),path);
        }

        for ( int i=0; i<out.length; ++i )
        {        	
        	String path = ServicePathInfo.current().createPath("signature",2,out[i].getPath());
            refs[in.length+i] = new NSReference(out[i].getReference(),path);

        }

        return refs;
    }

    // change references
    static boolean changeSigReferences (NSService svc , String[] paths , NSName oldRef, NSName newRef,Collection<Item> items)
    {
        boolean changed = false;

        for ( int i=0; i<paths.length; ++i )
        {
        	String path = paths[i];
        	// The first segment of each path picks the Item kind: signature index 1 gives Input,
        	// any other signature index gives Output, and invoke gives FlowBody. If parsing
        	// throws, the method returns false at once, and paths handled earlier keep their edits
        	// and their null slots.
        	Object node =  ServicePathInfo.current ().get (svc, path);
        	Item item = null;
        	if(node != null) {
        		try {
					ServicePathInfo.ServicePathItem[] servicePathItems = ServicePathInfo.current().parsePath(path);
					String type = servicePathItems[0].getType();
					int index = servicePathItems[0].getIndex();					
					if("signature".equals(type)) {
						if(1 == index)
		        			item = new Item(new Input(),path);
		        		else
		        			item = new Item(new Output(),path);
					} else if ("invoke".equals(type)) {						
						item = new Item(new FlowBody(),path);					 
					}
				} catch (Exception e) {
					return false;
				}
        	}	

            // Branch order matters: a node that is an NSRecordRef is handled only by this branch,
            // never as an NSRecord or an NSField.
            if ( node instanceof NSRecordRef )
            {
            	
                NSRecordRef recordref = (NSRecordRef)node;
                // A target name match wins. Otherwise the record reference's own field name is
                // compared with the old full name.
                if ( ((Object)oldRef).equals(recordref.getTargetName()) )
                {
                    recordref.setTargetName(newRef);
                    changed = true;
                    item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
            		items.add(item);                    
                    paths[i] = null;
                }
                else if ( oldRef.getFullName().equals(recordref.getName()) )
                {
                    recordref.setName(newRef.getFullName());
                    changed = true;
                    item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
            		items.add(item);                    
                    paths[i] = null;
                } 
                else
                {
                	item.addItemInfo(new Info(Info.InfoCode.NOT_REFACTORED));
                	items.add(item);
                }
            }
            else if ( node instanceof NSRecord )
            {
                // A plain signature record is renamed when its name equals the old full name.
                NSRecord record = (NSRecord)node;
                if ( oldRef.getFullName().equals(record.getName()) )
                {
                    record.setName(newRef.getFullName()); 
                    changed = true;                    
                    item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
                    items.add(item);                    
                    paths[i] = null;
                } 
                else
                {
                	item.addItemInfo(new Info(Info.InfoCode.NOT_REFACTORED));
                	items.add(item);
                }  
                
            }
            else if ( node instanceof NSField )
            {            	
                NSField field = (NSField)node;
               if ( oldRef.getFullName().equals(field.getName()) ) // signature fields can hold the referenced NSName as their name
                {
                	field.setName(newRef.getFullName());
                	item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
                	items.add(item);                  
                	paths[i] = null;
                	changed = true;
                }
               else{
               	item.addItemInfo(new Info(Info.InfoCode.NOT_REFACTORED));
            	items.add(item);
               }
                
                // Handle content type also
	           	ContentType cType = field.getContentType();
	            // For a proxy simple type whose schema type name has no namespace, the owner is
	            // set to newRef without comparing it to oldRef. Changed is set even when the
	            // field's name did not match.
	            if ( cType != null && cType.getType() == 1 && ((SimpleType)cType).isProxy()){
	        	      QName qname = field.getSchemaTypeName();
	        	      if(qname != null) {
	        	    	  Name name = qname.getNamespaceName();
	        	    	  if(name == null) {
	                          ((SimpleType)cType).setTargetOwnerName(newRef);
	                          changed = true;
	        	    	  }
	        	      }
	            }
            }
            else if ( node instanceof NSName )
            {            	
            	// A path that resolves to an NSName replaces the service's specification with
            	// newRef without comparing it to oldRef, and adds no Item.
            	svc.setSpecification(newRef);
            	changed = true;
            	     	
                paths[i] = null;
            }
            
        }

        return changed;
    }
}
