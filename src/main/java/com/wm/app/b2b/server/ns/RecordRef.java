/*
 * Walks a document type's field tree to list the other namespace nodes it refers to, and rewrites
 * those references when a referenced node is renamed. getReferencedRecords drives the recursive
 * collectRecordRef, which turns record references, field references, derived-type *doctype options
 * and proxy schema simple types into NSReference entries, each a target name plus a field path.
 * changeRecordReferences takes the paths from such entries and resolves each one with
 * ServicePathInfo. It then edits the matching node in place, logs a search Item for the path and
 * nulls each path it rewrites.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSFieldRef;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.search.DocBody;
import com.wm.lang.ns.search.Info;
import com.wm.lang.ns.search.Item;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.SimpleType;
import com.wm.util.List;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.Collection;

/**
 * Helper Class to manage NSRecord and NSRecordRef.
 */
public class RecordRef
{
    /**
     * Returns the shared NSReference.REFERENCE_NONE when nothing is found. Otherwise it returns a
     * new array in the order the depth-first walk met the references.
     */
    public static NSReference[] getReferencedRecords(NSRecord record)
    {
        List collector = new List();
        collectRecordRef(record, collector);
        if ( collector.size() == 0 )
            return NSReference.REFERENCE_NONE;
        NSReference[] refs = new NSReference[collector.size()];
        collector.copyInto(refs);
        return refs;
    }

    /**
     * A record that is itself an NSRecordRef yields one reference, and its fields are not walked.
     * Otherwise each field is dispatched on its type code, and nested records recurse with the
     * same collector.
     */
    private static void collectRecordRef(NSRecord record, List collector)
    {
        if ( record instanceof NSRecordRef )
        {
            NSRecordRef recordref = (NSRecordRef)record;
            collector.addElement(new NSReference(recordref.getTargetName(),recordref.getPath()));
        }
        else {
            NSField[] fields = record.getFieldNodes();
            if(fields == null) return;
            for ( int i=0; i<fields.length; ++i )
            {
                // Fields with type code 4 are handled as NSRecordRef, and the reference's target
                // name is paired with the field's own path.
                if ( fields[i].getType() == 4 )
                {
                    // Side effect: when the field's grandparent is a record reference, the field's
                    // parent record is detached from it (its parent is set to null) before the
                    // path is read, so this walk is not read-only.
                    if(fields[i].getParentRecord().getParentRecord() instanceof NSRecordRef) {
                        fields[i].getParentRecord().setParent(null);
                    }
                    String path = fields[i].getPath();
                    NSName targetName = ((NSRecordRef)fields[i]).getTargetName();
                    collector.addElement(new NSReference(targetName,path));
                }
                else if ( fields[i].getType() == 2 )
                {
                    // Fields with type code 2 are handled as nested records and walked
                    // recursively.
                    collectRecordRef((NSRecord)fields[i],collector);
                }
                else if ( fields[i].getType() == 5 )
                {
                    // Fields with type code 5 are field references. Besides their target, their
                    // content type may add a schema reference at the same path, so one field can
                    // yield two entries.
                    NSFieldRef nsFieldRef = (NSFieldRef)(Object)fields[i];
                    String path = nsFieldRef.getPath();
                    NSName targetName = nsFieldRef.getTargetName();
                    collector.addElement(new NSReference(targetName, path));
                    collectSchemaRef(fields[i], collector);
                }
                else
                {
                	//a derived document type lists its references as *doctype options,
                	//so no schema reference is collected for that field
                	if(collectedDerivedRefs(record, fields[i], collector))
                    	continue;
                    collectSchemaRef(fields[i], collector);
                }
            }
        }
    }
    
    /**
     * Returns true, after adding one reference per option, only for a non-array field named
     * *doctype with type code 1 and non-null string options, in a schema-registered parent. Any
     * failed check returns false with nothing added. For example, options {"a:X","a:Y"} add two
     * references, both at that field's path. An empty options array still returns true but adds
     * nothing.
     */
    static boolean collectedDerivedRefs(NSRecord parent, NSField field, List collector) {
    	
    	//if parent is clearly not a DocumentType then you know it was not a derived type
    	if(!parent.isSchemaRegistered()) {
    		return false;
    	}
    	if(!field.getName().equals("*doctype")) {
    		return false;
    	}
    	if(!(field.getType() == 1)) {
    		return false;
    	}
    	if(!(field.getDimensions() == 0))  {
    		return false;     
		}
    	String[] opts = field.getStringOptions();
    	if(opts == null) {
    		return false;
    	}
    	for (int i = 0; i < opts.length; i++) {
    		String nsname = opts[i]; 
			NSName nsn = NSName.create(nsname);
			collector.addElement(new NSReference(nsn, field.getPath()));
		}
    	return true;
    }

    /**
     * Adds references only for fields whose content type has type code 1, is a proxy SimpleType
     * and has a schema type name. Anything else returns without adding.
     */
    private static void collectSchemaRef(NSField field, List collector)
    {
        if ( field == null )
           return;

        ContentType cType = field.getContentType();
        if ( cType == null || cType.getType() != 1 )
           return;

        if ( ! ((SimpleType) cType).isProxy() )
        return;

        QName qname = field.getSchemaTypeName();
        if(qname == null)    return; 
        Name name = qname.getNamespaceName();

        // When the type name has no namespace, the reference goes straight to the simple type's
        // target owner node.
        if(name == null) {                  
	        NSName nsName = ((SimpleType)cType).getTargetOwnerName();
	        String path = field.getPath();
	        collector.addElement(new NSReference(nsName,path));
        } else {
            // The schema domain comes from either DatatypeRef class and stays null for other
            // content types. It is passed to SchemaRegistry.resolve, which yields the candidate
            // schema node names.
            String schemaDomain = null;

            if (cType instanceof com.wm.lang.schema.datatype.DatatypeRef) {
            	schemaDomain = ((com.wm.lang.schema.datatype.DatatypeRef)cType).getSchemaDomain();
            } else if (cType instanceof com.wm.lang.schema.datatypev2.DatatypeRef) {
            	schemaDomain = ((com.wm.lang.schema.datatypev2.DatatypeRef)cType).getSchemaDomain();
            }

            NSName[] nodes = SchemaRegistry.resolve(name.toString(), schemaDomain);
            if(nodes != null) {             	
	        	String path = field.getPath();
	        	for(int i = 0 ; i < nodes.length ; i++) {	        		
	        		// A candidate counts only if it exists in the current Namespace and its
	        		// NSSchema declares the type's local name, so one field can reference several
	        		// schemas or none.
	        		Namespace ns = Namespace.current();
	        		if(ns.nodeExists(nodes[i])) {
	        			NSSchema schema = (NSSchema)ns.getNode(nodes[i]);
	        			
                        if(schema.containsSimpleType(qname.getNCName()))
                            collector.addElement(new NSReference(nodes[i], path));
	        		}

	        	}           	
            }            
        }
    }

    /**
     * Each non-null path is resolved against the record. Matching nodes are retargeted or renamed
     * in place, and their path slot is set to null so a later pass skips it. Returns true if any
     * node changed, and appends Items to items as REFACTORED_OK or NOT_REFACTORED. NSRecordRef and
     * NSFieldRef nodes that do not match add no Item.
     */
    static boolean changeRecordReferences(NSRecord record , String[] paths , NSName oldName, NSName newName, Collection<Item> items)
    {
        boolean changed = false;
        for ( int i=0; i<paths.length; ++i )
        {        	
        	String path = paths[i];
            if (path != null)
            {
            	Object node = ServicePathInfo.current ().get (record, path);
                if ( node instanceof NSRecordRef )
                {
                    NSRecordRef recordref = (NSRecordRef)node;
                    // A target name match wins. Otherwise a record reference whose own field name
                    // equals the old full name is renamed instead.
                    if ( ((Object)oldName).equals(recordref.getTargetName()) )
                    {
                        recordref.setTargetName(newName);
                        changed = true;
                        Item item = new Item(new DocBody(),paths[i]);
                		item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
                		items.add(item);
                        paths[i] = null;
                    }
                    else if ( oldName.getFullName().equals(recordref.getName()) )
                    {                       
                    	recordref.setName(newName.getFullName());
                        changed = true;
                        Item item = new Item(new DocBody(),paths[i]);
                		item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
                		items.add(item);
                        paths[i] = null;
                    }
                }
                else if ( node instanceof NSFieldRef )
                {
                    NSFieldRef fieldref = (NSFieldRef)node;
                    if ( ((Object)oldName).equals(fieldref.getTargetName()) )
                    {
                        fieldref.setTargetName(newName);
                        changed = true;
                        Item item = new Item(new DocBody(),paths[i]);
                		item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
                		items.add(item);
                        paths[i] = null;
                    }
                }
	            else if ( node instanceof NSField )
	            {
	            	// A plain field gets an Item either way. Its name is compared with the old
	            	// full name, and then its content type is checked separately, so a field may
	            	// change by name, by option or by type owner.
	            	NSField field = (NSField)node;
	                if ( oldName.getFullName().equals(field.getName()) )
	                {
	                 	field.setName(newName.getFullName());                    
	                 	Item item = new Item(new DocBody(),paths[i]);
						item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
						items.add(item);
	                    paths[i] = null;
	                    changed = true;
	                }
	                else{
	                	Item item = new Item(new DocBody(),paths[i]);
						item.addItemInfo(new Info(Info.InfoCode.NOT_REFACTORED));
						items.add(item);
	                }
	                
	                ContentType cType = field.getContentType();
                    if ( cType == null )
                    {
	                   // With no content type, a non-array *doctype field with type code 1 has its
	                   // first option equal to the old full name overwritten in the array returned
	                   // by getStringOptions. This sets changed but adds no further Item.
	                   if ( field.getName().equals("*doctype")
	                     && field.getType() == 1
	                     && field.getDimensions() == 0
	                      )
	                   {
	                      String[] opts = field.getStringOptions();
	                      if ( opts != null )
	                      {
		                      for ( int j=0; j<opts.length; ++j )
		                      {
		                          if ( oldName.getFullName().equals(opts[j]) )
		                          {  
		                             opts[j] = newName.getFullName();
		                             changed = true;
		                             break;
		                          }
		                      }
	                      }
	                   }
                    }
                    else if ( cType.getType() == 1
                        && ((SimpleType)cType).isProxy()
                         )
                   {
                      // For a proxy simple type whose schema type name has no namespace, the owner
                      // is set to newName without comparing the current owner with oldName.
                      // Namespaced types are left alone.
                      QName qname = field.getSchemaTypeName();
                      if(qname != null) {
                    	  Name name = qname.getNamespaceName();
                    	  if(name == null) {
		                      ((SimpleType)cType).setTargetOwnerName(newName);
		                      changed = true;
                    	  }
                      }
	                }
	            }
	            else
            	{
            		// Nodes of any other kind, including null, are reported as NOT_REFACTORED and
            		// left unchanged.
            		Item item = new Item(new DocBody(),paths[i]);
					item.addItemInfo(new Info(Info.InfoCode.NOT_REFACTORED));
					items.add(item);	  
            	}
            }
            
        }

        return changed;
    }
}
