/*
 * Turns document type records (NSRecord) into event types kept in a type repository, and converts
 * pipeline IData to and from events of those types. createType walks a record's fields and maps
 * each field kind, wrapper kind and dimension to a type descriptor. It recurses into inline and
 * referenced records, so every nested type comes before the type that uses it in the returned
 * array, which putType then stores in that order, skipping types whose variant key already
 * matches. encode looks up the type (caching it on the record), and _encode copies matching IData
 * entries into an event builder and bin-codes everything else into the "_isData" bytes field;
 * decode reverses this against the record's fields, restoring wrapper classes and merging leftover
 * entries back in. Both service trackers must hold their services when a method runs, and the
 * static debug flag is refreshed at the start of each public conversion method so the private
 * helpers log at the level last checked.
 */
package com.wm.app.b2b.server.digital.event.services;

import com.zallador.events.Event;
import com.zallador.events.EventBuilder;
import com.zallador.events.common.EventException;
import com.zallador.events.type.ArrayDescriptor;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeBuilder;
import com.zallador.events.type.EventTypeDescriptor;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.FieldDefinitionBuilder;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeDescriptorFactory;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.annotation.AnnotationType;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.info.EventTypeInfoBuilder;
import com.zallador.events.type.info.EventTypeInfoLike;
import com.zallador.events.type.repository.AnnotationTypeRepository;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.RepositoryFileCorruptedException;
import com.zallador.events.type.repository.TypeRepository;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.digital.event.services.resources.DigitalEventMessageBundle;
import com.wm.data.BasicData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.JavaWrapperType;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.ServerException;
import com.wm.util.coder.DefaultReferenceManager;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.ReferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.osgi.util.tracker.ServiceTracker;

/**
 * The utility class to manage the type definitions in the repository
 * The util provisions a TypeRepositories service for accessing the
 * repository and a TypeFactory service for creating the various
 * underlying objects
 * @see org.osgi.util.tracker.ServiceTracker
 * @see com.zallador.events.type.TypeFactory
 * @see Repositories
 **/
public final class DESUtil {

	/*
	 * Debug level used for the general debug messages of this class.
	 */
	private static final int debuglevel = 1;
	
	/*
	 * Level used for the detailed per-field trace messages.
	 */
	private static final int tracelevel = 5;
	
    /**
     * Static and shared by every instance: createType, putType, encode and decode each reassign it
     * on entry, and the private helpers only read it, so their trace output follows whichever
     * public call ran last.
     */
    static boolean debug = isDebug(); 
    
	/**
	 * Default event-id field name, used when the record's event description names no id path:
	 * createType points the EventId annotation at it and adds a string field with this name, and
	 * encode fills it from "_env.uuid". It is not final, so it can be reassigned.
	 */
	public static String GUID_KEY = "_guid";
	/**
	 * Name of the bytes field that createType adds to every type, inline ones included; _encode
	 * stores the bin-coded entries that matched no usable field definition under it, and decode
	 * unpacks them again.
	 */
	public static String ISDATA_KEY = "_isData";
    
    public static final String WARNING = "warnings";
	public static final String WARNING_MSG = "warningMessage";
	public static final String WARNING_CODE = "warningCode";
	    
    /**
     * Set to true only by the constructor; createType and putType throw if it is false.
     */
    private boolean initialized;
    /**
     * Trackers are only read here: getService is called on every use, so a service that is missing
     * at call time gives a ServerException in createType and putType, or a RuntimeException in
     * encode.
     */
    private ServiceTracker typeFactoryTracker;
    private ServiceTracker repositoriesTracker;
    /**
     * One reference manager shared by every IDataBinCoder this instance creates, both when
     * bin-coding unknown entries and bytes-typed values and when decoding them.
     */
    private ReferenceManager gRefMgr = new DefaultReferenceManager();
    
    /** Class loader handed to the IDataBinCoder; not set by this class.
     */
    private ClassLoader priorityClassLoader = null;

    /**
     * Creates instance of DESUtil
     * @param typeFactoryTracker ServiceTracker for TypeFactory
     * @param repositoriesTracker ServiceTracker for Repositories
     */
    public DESUtil(ServiceTracker typeFactoryTracker, ServiceTracker repositoriesTracker) {
    	super();    	
    	// The trackers are stored as given; nothing here opens them or fetches a service yet.
    	this.typeFactoryTracker = typeFactoryTracker;    	
    	this.repositoriesTracker = repositoriesTracker;
    	this.initialized = true;
    }
    
    private static boolean isDebug() {
    	// Asks the journal logger whether debug output at debuglevel is enabled for the facility
    	// that every log call in this class writes to.
    	return JournalLogger.isLogEnabledDebugPlus(debuglevel,debuglevel,159);
    }
    
    /**
     * Builds and returns an array of EventTypes.
     * Also processes any inline/nested types
     * @param nsName NSName of the DocumentType
     * @param nsr NSRecord
     * @param inLine true when building an inline type
     * @param warnings Array of warning IData
     * @return collection of EventTypes
     * @throws ServerException when an exception occurs
     * @see Repositories
     * @see TypeRepository
     * @see EventType
     */
    public EventType[] createType(String nsName, NSRecord nsr, boolean inLine, ArrayList<IData> warnings) 
    throws ServerException {
    	
    	// Refreshed here so this call and the helpers it reaches log according to the current
    	// logging configuration.
    	debug = isDebug();           
            
        ArrayList<EventType> eventList = new ArrayList<EventType>();
        // Nested inline types get a leading "_" on their node name, so they cannot clash with a
        // top-level type of the same name; see encodeEventName.
        String typeName = encodeEventName(nsName, inLine);
        String userGuid = null;
        String userTime = null;
        
        // Indexed by the wrapper type number only to name the Java class in the warning raised for
        // wrapper type 13.
        Class[] JWTClasses = JavaWrapperType.getClasses();
        
        // A null record is rejected first because every later step reads it.
        if(nsr == null) {
 		   throw new ServerException(DigitalEventMessageBundle.class, "9004", "", nsName);
 		 }
        
        // Recursive records are rejected before any recursion below, because expanding their
        // nested records would never end.
        if(nsr.isRecursive()) {
  		   throw new ServerException(DigitalEventMessageBundle.class, "9003", "", nsName);
  		 }
        
        if(!initialized) {
          	throw new ServerException(DigitalEventMessageBundle.class, "9005", "", nsName);        	
      	}
        
        // Each missing service or repository failure in this preamble is reported with the same
        // message key, carrying the document name.
        TypeFactory typeFactory = (TypeFactory) typeFactoryTracker.getService();
    	if (typeFactory==null) {
          	throw new ServerException(DigitalEventMessageBundle.class, "9005", "", nsName);
    	}
        
    	Repositories repositories = (Repositories) repositoriesTracker.getService();
    	if (repositories==null) {
          	throw new ServerException(DigitalEventMessageBundle.class, "9005", "", nsName);
    	}
    	
    	TypeRepository typeRepo;
    	AnnotationTypeRepository annotationRepo;
    	
    	try { 
    		typeRepo = repositories.getTypeRepository();
    		annotationRepo = repositories.getAnnotationTypeRepository();
    	} catch (RepositoryException ex) { 
    		// The repository exception is logged here because the ServerException thrown next does
    		// not carry it as a cause.
    		Server.logError(ex);
          	throw new ServerException(DigitalEventMessageBundle.class, "9005", "", nsName);
    	}
    	
    	if(debug) {
    		JournalLogger.logDebugPlus(debuglevel,9999, 159,
    				"createType called for:"+typeName);
    	}
        
        try {
		    EventTypeBuilder eventTypebuilder = typeFactory.getEventTypeBuilder();
		    
		    if(debug) {
	    		JournalLogger.logDebugPlus(debuglevel,9999, 159,
	    				"Got a builder");
		    }
		    
		    if(eventTypebuilder !=null && debug) {
	    		JournalLogger.logDebugPlus(debuglevel,9999, 159,
	    				"Got EventTypeBuilder");
		    } 
		    
		    // Get the necessary annotation for this unique type
		    // That specifies where to look for the guid in this instance.
		    
		    if(debug) {
	    		JournalLogger.logDebugPlus(debuglevel,9999, 159,
	    				"create unique annotation");
		    } 		   		   
		    		   
		    // One field-definition builder is reused for every field of this type; each branch
		    // that builds a definition resets it afterwards so the name, type and annotations of
		    // one field are not carried into the next.
		    FieldDefinitionBuilder fd = typeFactory.getFieldDefinitionBuilder();
		    
		    if(fd!=null && debug) {
	    		JournalLogger.logDebugPlus(debuglevel,9999, 159,
	    				"Got FieldDefinitionBuilder");
		    } 		    
			
			// Annotation types are looked up by name; a result can be null, and it is only
			// dereferenced in the branch that needs it (inline, publishable, or Date-wrapper
			// field).
			AnnotationType eventIdType = annotationRepo.getAnnotationType("EventId");
			if(eventIdType !=null && debug) {
	    		JournalLogger.logDebugPlus(debuglevel,9999, 159,
	    				"Got EventIdType");
		    } 		   			
			
			AnnotationType eventTimeType = annotationRepo.getAnnotationType("EventTime");
			if(eventTimeType !=null && debug) {
	    		JournalLogger.logDebugPlus(debuglevel,9999, 159,
	    				"Got EventTimeType");
		    } 		   	
			
			AnnotationType isInlineType = annotationRepo.getAnnotationType("is.Inline");
			if(isInlineType !=null && debug) {
	    		JournalLogger.logDebugPlus(debuglevel,9999, 159,
	    				"Got isInlineType");
		    } 		   	
			
			AnnotationType timestampType = annotationRepo.getAnnotationType("Timestamp");
			if(timestampType !=null && debug) {
	    		JournalLogger.logDebugPlus(debuglevel,9999, 159,
	    				"Got TimestampType");
		    } 		   	
						
			// Factory for the field type descriptors (string, int32, array, eventType and so on)
			// used by every case of the field switch below.
			TypeDescriptorFactory td = typeFactory.getTypeDescriptorFactory();
			if(td != null && debug) {
				JournalLogger.logDebugPlus(debuglevel,9999, 159,
						"Got TypeDescriptorFactory");
			}		    
			
			// Types without stable storage (storage type 1) get best effort delivery.
			EventTypeInfoBuilder etib = typeFactory.getEventTypeInfoBuilder();	
			// The info gets the same qualified name that is later set on the builder, so both
			// describe the same repository entry.
			etib.setQualifiedName(typeName);
			EventDescription ed = nsr.getEventDescription();
			// A record with no event description is also treated as best effort, because the
			// storage type cannot be read.
			if(ed == null || (ed.getStorageType() != 1) ) {
				etib.setDeliveryQoS(EventTypeInfoLike.DeliveryQoS.BEST_EFFORT);
			}		    	    
			
		    EventTypeInfo eti = etib.build();
		    // The info is written to the repository before any field is processed and before the
		    // type itself is built.
		    typeRepo.setEventTypeInfo(eti);
		    eventTypebuilder.setEventTypeInfo(eti);
			
		    // Annotation rules: an inline type gets only the is.Inline annotation; a top-level
		    // publishable record gets EventTime when a time path is named and always gets EventId;
		    // any other record gets neither.
		    if(inLine) {
		    	eventTypebuilder.addAnnotation(isInlineType.createAnnotationBuilder().build());
		    } else if (nsr.isPublishable()){
		    	
			    if (ed!=null) {
			    	// Paths are converted so "/" becomes "."; for example an event id path of
			    	// "header/id" becomes "header.id". A null or empty path is returned unchanged.
			    	userGuid = encodeTimeFieldName(ed.getEventId());
			    	userTime = encodeTimeFieldName(ed.getEventTime());
			    } 
			    
			    if (userTime != null) {
			    	eventTypebuilder.addAnnotation(eventTimeType.createAnnotationBuilder().setValue("path", userTime).build());
			    } 
			    
			    // This default must match the string field named GUID_KEY that is added after the
			    // field loop under the same publishable condition, and encode fills it from the
			    // pipeline envelope.
			    if (userGuid == null) {
			    	 // No GuidKey Specified. Setting the 
			    	 // default "/_guid" field
			    	eventTypebuilder.addAnnotation(eventIdType.createAnnotationBuilder().setValue("path", GUID_KEY).build());
			    } else {
			    	// setting user specified field
			    	eventTypebuilder.addAnnotation(eventIdType.createAnnotationBuilder().setValue("path", userGuid).build());
			    }
		    }
		    
		    eventTypebuilder.setQualifiedName(typeName); 
	
		    // Each field is examined in record order, so the definitions are added to the type in
		    // that order.
		    NSField[] fields = nsr.getFields();
		    
		    if(debug) {
			    JournalLogger.logDebugPlus(debuglevel,9999, 159,
					    "DigitalEventManager:CreateType - Generate fields:"+fields.length);
		    }
		    
            // generate any nested type first and then add the event type reference

		    for (NSField field : fields) {
            	

            	// All later checks and the definition itself use the encoded name; for example
            	// "a:b" becomes "a_b" and "_x" becomes "__x".
            	String fieldName = encodeFieldName(field.getName());
            	
            	if(debug) {
			    	JournalLogger.logDebugPlus(tracelevel,9999, 159,
			        	"DigitalEventManager:CreateType - GenerateField:"+fieldName);
            	}
            	
            	// The envelope field is never part of the type; decode rebuilds "_env" for
            	// publishable records from the event id.
            	if("_env".equals(fieldName)) {
            		continue;
            	}
            	
            	// A field with an invalid name gets warning 9 and no definition, so at encode time
            	// its value finds no field and is carried in the "_isData" bytes instead.
            	if(!isValidDeName(fieldName)) {
            		IData warning = addWarning(warnings, 9, new String[] {fieldName} );
            		if(debug) {
   				    	JournalLogger.logDebugPlus(tracelevel,9999, 159,
   				    			warning.toString());
            		}
            		continue;
            	}
            	
            	// The duplicate check counts the record fields whose encoded names collide, so
            	// when "a:b" and "a_b" both encode to "a_b", every one of them is skipped with
            	// warning 8, not only the second.
            	if(isDuplicateField(nsr, fieldName)) {
            		IData warning = addWarning(warnings, 8, new String[] {fieldName} );
            		if(debug) {
   				    	JournalLogger.logDebugPlus(tracelevel,9999, 159,
   				    			warning.toString());
            		}
            		continue;
            	}
     
               	// The string case handles dimensions 0 to 2, and the other cases handle 0 and 1;
               	// for other dimensions nothing is added, but the builder is still reset.
               	int dim =  field.getDimensions();
            	
                switch(field.getType()) { 
                
                   case 1: // string field
                	   if(dim == 0) {
                           eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.string()).build());
                	   }
                	   else if(dim == 1) { 
                		   eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.string(), 1)).build());
                	   }
                	   else if(dim == 2) { 
                		   eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.string(), 2)).build());
                	   } 
                	   fd.reset();
                	   break;
                   case 2: // inline record field
                	   // Type inline name = type name + "_" + field name
                	   String pkg = null;
                	   String eventName = null;
                	   // The inline record name is formed as parent + ":" + node name + "_" +
                	   // field name; for a parent "a.b", a node "Doc" and a field "x", that gives
                	   // "a.b:Doc_x".
                	   NSName nsn = NSName.create(typeName);
                	   if(nsn.isInterface()){
                		   pkg = (nsn.getParent()!=null?nsn.getParent().toString():null);
                	   }
                	   eventName = nsn.getNodeName().toString();
                	   // Strip off the "_" we set in encodeEventName if is.Inline.
                	   if(inLine && '_' == eventName.charAt(0) && eventName.length() > 1) {
                		   eventName = eventName.substring(1);
                		}
                	   // The recursive call returns its own nested types first and the inline type
                	   // itself last; all of them go into eventList ahead of the current type, so
                	   // putType stores dependencies first.
                	   EventType[] inlineTypes = createType(pkg + ":" + eventName + "_" + fieldName,(NSRecord)field,true, warnings);
                	   for (EventType inlined : inlineTypes){
                		   eventList.add(inlined);
                		   // The identity test picks the last returned element, which is the
                		   // inline type itself, to use as this field's event type; the earlier
                		   // elements are only collected.
                		   if(inlined == inlineTypes[inlineTypes.length - 1]) {
	                		   if(dim == 0) {
	                		       eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.eventType(inlined)).build());
	                	       }
	                		   else if(dim == 1) { 
	                		       eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.eventType(inlined), 1)).build());
	                	       }        			   
                		   }
                	   }     		      
                       fd.reset();
                	   break;
                case 3: // java wrapper field
                	// Wrapper codes: 1 Boolean, 2 Byte, 3 Character, 4 Double, 5 Float, 6 Integer,
                	// 7 Long, 8 Short, 9 Date, 10 byte[], 11 BigDecimal, 12 BigInteger; 13 and any
                	// other value produce warning 7.
                	int jwt = field.getJavaWrapperType();
                	switch(jwt) {
                	case 1: // Boolean
                		   if(dim == 0) {
                               eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.bool()).build());
                    	   } 
                		   else if(dim == 1) { 
                    		   eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.bool(), 1)).build());
                    	   } 
                		   fd.reset();
                		   break;
                		   
                	// Byte, Integer and Short all become int32; decode narrows back to Byte or
                	// Short by reading the record's wrapper type, and a stored value outside
                	// -128..127 for a Byte field makes decode fail.
                	case 2: // Byte
					case 6: // Integer
					case 8: // Short
                		   if(dim == 0) {
                               eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.int32()).build());
                    	   } 
                		   else if(dim == 1) { 
                    		   eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.int32(), 1)).build());
                    	   } 
                		   fd.reset();
                		   break;
                		   
                	// A Character is carried as a string: _encode turns it into a one-character
                	// string, and decode takes the first character, so an empty string comes back
                	// as null.
                	case 3: // Character
                		   if(dim == 0) {
                               eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.string()).build());
                    	   } 
                		   else if(dim == 1) { 
                    		   eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.string(), 1)).build());
                    	   } 
                		   fd.reset();
                		   break;
                		   
                	case 4: // Double
                		   if(dim == 0) {
                               eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.float64()).build());
                    	   } 
                		   else if(dim == 1) { 
                    		   eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.float64(), 1)).build());
                    	   } 
                		   fd.reset();
                		   break;
                		   
                	case 5: // Float
                		   if(dim == 0) {
                               eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.float32()).build());
                    	   } 
                		   else if(dim == 1) { 
                    		   eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.float32(), 1)).build());
                    	   } 
                		   fd.reset();
                		   break;
                		   
                	case 7: // Long
                		   if(dim == 0) {
                               eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.int64()).build());
                    	   } 
                		   else if(dim == 1) { 
                    		   eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.int64(), 1)).build());
                    	   } 
                		   fd.reset();
                		   break;
                		   
                	// The long holds epoch milliseconds: _encode stores Date.getTime(), and decode
                	// rebuilds a Date when the record's wrapper type is Date.
                	case 9: // Date, stored as a timestamp annotated long
                		   if(dim == 0) {
                               eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.int64())
                            		   .addAnnotation(timestampType.createAnnotationBuilder().build()).build());
                    	   } 
                		   else if(dim == 1) { 
                    		   eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.int64(), 1))
                    				   .addAnnotation(timestampType.createAnnotationBuilder().build()).build());
                    	   } 
                		   fd.reset();
                		   break;
                		   
                	case 10: // byte[]
                		// Here the dimension is not checked: a byte[] wrapper field always becomes
                		// a single bytes field.
                		eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.bytes()).build());
                		fd.reset();
                		break;
                		
                	case 11: // BigDecimal
                	case 12: // BigInteger
                		// no field definition is added for these types
                		fd.reset();
                		// With no definition for these fields, _encode finds no field for their
                		// values and packs them into "_isData", and decode restores them from
                		// there.
                		break;
                		
                	case 13: {
                		// The warning names the Java class by indexing the wrapper class table
                		// with the wrapper code 13.
                		IData warning = addWarning(warnings, 7, new String[] {fieldName, JWTClasses[jwt].getName()} );
                		if(debug) {
                			JournalLogger.logDebugPlus(tracelevel,9999, 159,
                					warning.toString());
                		}
                		fd.reset();
                		break;
                	}
                	default: {
                		IData warning = addWarning(warnings, 7, new String[] {fieldName, "UNKNOWN"} );
                		if(debug) {
                			JournalLogger.logDebugPlus(tracelevel,9999, 159,
                					warning.toString());
                		}
                		fd.reset();
                	}
                	}
                break;
        
                case 4: // record reference field
                	// A referenced record is built as a normal top-level type (inLine false), so
                	// it gets its own plain name and, if publishable, its own id annotations; it
                	// is only built when the reference target exists.
                	NSRecord ref = ((NSRecordRef)field).getNSRecord();
                	if(((NSRecordRef)field).targetExists()) {
                		EventType[] nestedTypes = createType(
                				((NSRecordRef)field).getTargetName().getFullName(),ref,false, warnings);
                		for (EventType inlined : nestedTypes){
                        	eventList.add(inlined);
                        	// As in the inline case, only the last returned type (the referenced
                        	// record's own type) is used as the field type; for dimensions other
                        	// than 0 and 1 the field is left out.
                        	if(inlined == nestedTypes[nestedTypes.length - 1]) {
                        		if(dim == 0) {
                        			eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.eventType(inlined)).build());
                        		}   			
                        		else if(dim == 1) { 
                        			eventTypebuilder.addFieldDefinition(fd.setName(fieldName).setType(td.array(td.eventType(inlined), 1)).build());
                        		}        			 
                        	}
                        }
                		fd.reset();
                	}else {
                		// A dangling reference gets warning 12, naming both the field and its
                		// missing target, and adds no definition.
                		IData warning = addWarning(warnings, 12, new String[] {fieldName,
                				((NSRecordRef)field).getTargetName().getFullName()} );
                		if(debug) {
                			JournalLogger.logDebugPlus(tracelevel,9999, 159,
                					warning.toString());
                		}
                	}
                	break;
                	
                default:                       
                	// Any other field type gets warning 6, with the numeric field type as text.
                	IData warning = addWarning(warnings, 6, new String[] {fieldName,field.getType()+""} );
                	if(debug) {
               			JournalLogger.logDebugPlus(tracelevel,9999, 159,
               					warning.toString());
               		}
                	break;                       
                }   
            }
		    
		    if(nsr.isPublishable()) {      
			    if (userGuid == null){
			    	// No GuidKey Specified. Setting the 
			    	// default "/_guid" field
			    	eventTypebuilder.addFieldDefinition(fd.setName(GUID_KEY).setType(td.string()).build());
			    	fd.reset();
			    }		        
		    }
		    	    
		    // add unknown fields bytes field.
		    eventTypebuilder.addFieldDefinition(fd.setName(ISDATA_KEY).setType(td.bytes()).build());
		    fd.reset();
		    
		    // Repository and event-library failures during the build are rethrown as
		    // ServerExceptions with distinct message keys, carrying the document name and the
		    // original message.
		    EventType eventType = eventTypebuilder.build();
		    eventList.add(eventType);
	        
		} catch(RepositoryException rex) {
			throw new ServerException(DigitalEventMessageBundle.class, "9010",
	                "", rex, new Object[] {nsName,rex.getLocalizedMessage()});
		} catch(EventException eex) {
			throw new ServerException(DigitalEventMessageBundle.class, "9011",
	                "", eex, new Object[] {nsName,eex.getLocalizedMessage()});
		}
        
        if(debug) {
        	JournalLogger.logDebugPlus(debuglevel,9999, 159,
    		"createType completed for:"+typeName);
        } 	
       
	    // The outermost type is always the last element; callers such as putType rely on the
	    // nested types coming earlier.
	    return eventList.toArray(new EventType[0]);
    }
    
    /**
     * Stores an array of EventTypes into repository
     * @param eventTypes
     * @throws ServerException when an exception occurs
     * @see EventType
     * @see Repositories
     * @see TypeRepository
     */
    public void putType(EventType[] eventTypes) 
    throws Exception {
    	
    	// putType has no debug helpers of its own, but refreshes the flag for its corruption and
    	// progress logging.
    	debug = isDebug();     	
    	
    	if(!initialized) {
          	throw new ServerException(DigitalEventMessageBundle.class, "159.2", "");   
    	}
    	
    	// Unlike createType, failures here use a message key without the document name.
    	Repositories repositories = (Repositories) repositoriesTracker.getService();
    	if (repositories==null) {
          	throw new ServerException(DigitalEventMessageBundle.class, "159.2", "");
    	}
    	
    	TypeRepository typeRepo;
    	
    	try {
    		typeRepo = repositories.getTypeRepository();
    	} catch (RepositoryException ex) { 
    		Server.logError(ex);
          	throw new ServerException(DigitalEventMessageBundle.class, "159.2", "");
    	}
    	
    	// Types are stored one by one in array order; a repository failure on one type stops the
    	// loop, and any types before it stay stored.
    	for(EventType eventType : eventTypes) {     
	    	try {
	    		String typeName = eventType.getFullyQualifiedName();
	    		EventType repoType = null;
	    		try {
	    			// A corrupted repository file on read is logged (with the cause's stack trace
	    			// when debugging) and treated like a missing type, so the type is written over
	    			// it below.
	    			repoType = typeRepo.getUniqueEventType(typeName);
	    		} catch(RepositoryFileCorruptedException rex) { 
	    			if(debug) {
	    				String trace = null;
	    				if(rex.getCause() == null) {
	    					trace = "";
	    				} else {
	    					StringWriter sw = new StringWriter(1024);
	    					PrintWriter pw = new PrintWriter(sw);
	    					rex.getCause().printStackTrace(pw);
	    					pw.flush();
	    					trace = sw.toString();
	    				}
               		   JournalLogger.logDebugPlus(debuglevel,9999, 159,
     		 		    		"putType.read - Repo Corruption:"+rex.toString()+"\n"+trace);
	    			}
	    		} // ignore a corrupted repository and overwrite
	    		// A stored type with an equal variant key is left alone; a different variant, or
	    		// no stored type at all, is written with putEventType.
	    		if(repoType != null && repoType.getVariantKey().equals(eventType.getVariantKey())) {
	    			// matching type already exists in repo            		   
	    			if(debug) {
	    				JournalLogger.logDebugPlus(debuglevel,9999, 159,
	    						"putType - Matching Type already exists in Repo for:"+typeName);
	    			}
	    		} else {
	    			// register type.
	    			typeRepo.putEventType(eventType);            		   
	    		}            		
	    		
	    		if(debug) {
	    			JournalLogger.logDebugPlus(debuglevel,9999, 159,
	    					"putType completed for:"+typeName);
	    		}            		
	    	} catch(RepositoryException ex) {
	    		if(debug) {
	    			String trace = null;
	    			if(ex.getCause() == null) {
	    				trace = "";
	    			} else {
	    				StringWriter sw = new StringWriter(1024);
	    				PrintWriter pw = new PrintWriter(sw);
	    				ex.getCause().printStackTrace(pw);
	    				pw.flush();
	    				trace = sw.toString();
	    			}
	    			JournalLogger.logDebugPlus(debuglevel,9999, 159,
	    					"putType.put - Repo Corruption:"+ex.toString()+"\n"+trace);
	    		}
	    		// Only the exception itself is wrapped; the stack trace of its cause was already
	    		// logged above when debugging.
	    		throw new ServerException(ex);
	    	}
    	}    	
    }
    
    /**
     * Builds a warning IData with the numeric code and a message from the message bundle under the
     * code's string, filled with the substitutions in the default locale. It is appended to the
     * list and also returned for logging; when the list passed in is null, the warning goes to a
     * new local list, so only the returned IData carries it.
     */
    static IData addWarning(ArrayList<IData> warnings, int warningCode, Object[] substitutions) {    	
    	if(warnings == null) {
    		warnings = new ArrayList<IData>();
    	}
    	LocalizedMessage msg = new LocalizedMessage(DigitalEventMessageBundle.class.getName(),
                   ""+warningCode,
                    substitutions, DigitalEventMessageBundle.class.getClassLoader());
    	IData warning = IDataFactory.create();
	    IDataCursor idc = warning.getCursor();
	    IDataUtil.put(idc, WARNING_CODE, warningCode);
	    IDataUtil.put(idc, WARNING_MSG, msg.getLocalizedMessage(Locale.getDefault()));
	    idc.destroy();    	
    	warnings.add(warning);
    	return warning;
    }
    
	/**
	 * Flattens a namespace name into a dotted type name: each interface element and then the node
	 * name are joined with ".", and when not inline, any element starting with "_" gets an extra
	 * "_". For example "pub.a:_Doc" gives "pub.a.__Doc", and "pub.a:Doc_x" with inLine true gives
	 * "pub.a._Doc_x". Null or empty text is returned unchanged.
	 */
	public static String encodeEventName(String text, boolean inLine) {		
		if(text == null || text.length() < 1) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		NSName nsn = NSName.create(text);
		String eventName = nsn.getNodeName().toString();
		Name[] ifcpath = nsn.getInterfacePath();
		for(Name ifcName : ifcpath) {
			if('_' == ifcName.toString().charAt(0)
					&&
				!inLine) {
				// Add _ prefix for D.E. file system to handle
				// node names starting with _
				sb.append("_");
			}
			sb.append(ifcName);
			sb.append(".");
		}
		// The node name is assumed to be non-empty, because its first character is read directly.
		if('_' == eventName.charAt(0)
				&&
			!inLine) {
			// Add _ prefix for D.E. file system to handle
			// node names starting with _
			sb.append("_");
		}
		// For inline types a single "_" is always added, even when the node name already starts
		// with "_", since the "_" doubling above is skipped for them.
		if(inLine) {
			// special nested/inline type first letter prefix
			sb.append("_");
		}
		sb.append(eventName);
		return sb.toString();
	}

	/**
	 * Converts a slash path into a dotted path, for example "a/b/c" becomes "a.b.c". Null or empty
	 * text comes back unchanged, which createType and encode read as "no path named, use
	 * GUID_KEY".
	 */
	public static String encodeTimeFieldName(String text) {
		if(text == null || text.length() < 1) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		char[] charArr = text.toCharArray();;
		for(int i = 0; i < charArr.length; i++) {
			if(charArr[i] == '/') {
				sb.append("."); // replace "/" with "." b/c "/" means "array" in DE.
			} else {
				sb.append(text.charAt(i));			
			}
		}
		return sb.toString();
	}
	
	/*
	 * Prefixes names starting with '_' with another '_' and replaces ':' with '_'.
	 */
	public static String encodeFieldName(String text) {		
		if(text == null || text.length() < 1) {
			return text;
		}    
		
		// "_env" must come back as it is, not as "__env", so createType can recognise and skip the
		// envelope field by comparing encoded names.
		if("_env".equals(text)) {
			return text; // allow _env field.
		}
		StringBuilder sb = new StringBuilder();
		char[] charArr = text.toCharArray();;
		// For example "_a:b" becomes "__a_b": the leading "_" is doubled first, then every ":" is
		// replaced.
		if('_' == text.charAt(0)) {
			// Add _ prefix for D.E. file system to handle
			// node names starting with _
			sb.append("_");
		}
		for(int i = 0; i < charArr.length; i++) {
			if(charArr[i] == ':') {
				sb.append("_"); // replace ":" with "_"
			} else {
				sb.append(text.charAt(i));			
			}
		}
		return sb.toString();
	}
	
	/**
	 * For example "ab_1" and "_x" pass, while "1ab", "a-b", "a b" and "é" fail: the last because
	 * the character needs two bytes in UTF-8.
	 */
	public static boolean isValidDeName(String text) {
		/* Valid names are not blank, do not start with a digit and contain
		   only underscores and letters or digits that encode to a single
		   UTF-8 byte.
		 */
		if(text == null || text.trim().length() < 1) {
			return false;
		}
		
		if(Character.isDigit(text.charAt(0))) {
			// names must not start with a digit
			return false;
		}
		char[] charArr = text.toCharArray();
		for(int i = 0; i < charArr.length; i++) {
			if(charArr[i] == '_') {
				continue; // accept underscore
			}			
			// Surrogate halves of characters outside the basic plane are not letters or digits on
			// their own, so such names are rejected here.
			if(!Character.isLetterOrDigit(charArr[i])) {
				return false;
			} else {
				// reject characters that take more than one byte in UTF-8
				try{
					String c_string = java.lang.Character.toString(charArr[i]);
					byte[] c_byte_array = c_string.getBytes("UTF-8");
					if(c_byte_array.length > 1){
						return false;
					}
				}catch(UnsupportedEncodingException e){
					//If we hit an exception here then you've already got bigger problems
				}

			}
		}
		return true;
	}
	
	/**
	 * Counts the record's fields whose encoded names equal fieldName, the field itself included,
	 * so any count above one means a collision. Each call scans every field, so createType does
	 * work that grows with the square of the field count.
	 */
	public static boolean isDuplicateField(NSRecord doctype, String fieldName) {
		if(doctype == null || fieldName == null) {
			return false;
		}
		NSField[] allFields = doctype.getFields();
		int dupes = 0;
		for(NSField theField : allFields ) {
			if (fieldName.equals(encodeFieldName(theField.getName()))) {
				dupes++;
			}
		}
		if (dupes > 1) {
			return true;
		}
		return false;
	}

    /** Given the NSRecord and an IData, builds and returns an event.    
    * @param nsr The NSRecord for the event
    * @param data The IData of the Event
    * @return The Event
    * @see Repositories
    * @see TypeRepository
    * @see EventType
    */    
    public Event encode(NSRecord nsr, IData data) {
    	
    	// Refreshed so _encode, which has no refresh of its own, logs according to the current
    	// configuration.
    	debug = isDebug();    	
    	
        // The type is cached on the record after the first lookup, so the repository is only asked
        // when the cache is empty.
        EventType eventType = (EventType)nsr.getCachedDESEvent();
    	Event desEvent = null;
    	
    	if(debug) {
    		JournalLogger.logDebugPlus(debuglevel,9999, 159,
				    "DESUtils:encode - BEGIN NSRecord:"+nsr.getNSName());
 		 }
    	
        TypeRepository typeRepo = null;
     	if(eventType == null) {     		
	    	Repositories repositories = (Repositories) repositoriesTracker.getService();
	    	if (repositories==null) {
	          	// encode declares no checked exceptions, so setup failures are wrapped in
	          	// RuntimeExceptions; a missing repository service keeps the ServerException as the
	          	// cause.
	          	throw new RuntimeException(new ServerException(DigitalEventMessageBundle.class, "9005", "", nsr.getNSName().toString())); 
	    	}            	            	     	
	    	try { 
	    		typeRepo = repositories.getTypeRepository();
	    	} catch (RepositoryException ex) {
	    		Server.logError(ex);
	          	throw new RuntimeException(ex);
	    	}      		
     	}
     	// Uses the non-inline encoding, the same name that createType gives a top-level type.
     	String typeName = encodeEventName(nsr.getNSName().getFullName(),false);
		try {
	         if(eventType == null) {
	        	 eventType = typeRepo.getUniqueEventType(typeName);
	        	 // A null result is cached too, so the next call looks it up again; this call then
	        	 // fails just below.
	        	 nsr.setCachedDESEvent(eventType);
	         }
	         
	         if(eventType == null)  {
	        	 throw new RuntimeException("No digital event type found with name " + typeName +
 	            		". The publishable document type may not be in sync with the repository."); 
	         }
	         
	         EventBuilder eventBuilder =  eventType.createEventBuilder();
	         // The record's fields are not consulted while encoding; entries are matched by name
	         // against the type's field definitions.
	         _encode(eventBuilder, eventType,data);
	         EventDescription ed = nsr.getEventDescription();
	         // The id is filled only when the record has an event description and there is
	         // pipeline data; when an id path is named, that field arrives through _encode like
	         // any other entry and nothing more happens here.
	         if (ed!=null && data != null) {  
		    	String userGuid = encodeTimeFieldName(ed.getEventId());
		    	
			    if (userGuid == null) {
			    	// No GuidKey Specified. Setting the 
			    	// default "/_guid" field from
			    	// the pipeline data _env.uuid.
			    	
			    	IDataCursor idc = data.getCursor();
			    	// The default id comes from "_env.uuid"; if "_env" or "uuid" is absent, or the
			    	// uuid is null, the GUID_KEY field is left unset.
			    	if(idc.first("_env")) { 
			    		IData env = IDataUtil.getIData(idc);
			    		// get the uuid if it exists.
				    	IDataCursor idcEnv = env.getCursor();
	    				if(idcEnv.first("uuid")) {
	    					String guid = IDataUtil.getString(idcEnv);
	    					if(guid != null) {
		    					try {
		    						eventBuilder.setValue(GUID_KEY, guid);
		    					}catch(IllegalArgumentException ie) {
		    						throw new RuntimeException("IllegalArgument in DESUtil:_encode");
		    				    }catch(EventException eex) {
		    						throw new RuntimeException("EventException in DESUtil:_encode");
		    				}			    						    						
	    					}
	    				}
			    	}
			    }
			} 

			// Repository and event-library failures become RuntimeExceptions that carry only the
			// message text.
			desEvent = eventBuilder.build();

		} catch(RepositoryException rex) {
			throw new RuntimeException(rex.getMessage());
        } catch(EventException eex) {
        	throw new RuntimeException(eex.getMessage());
        }
        
        return desEvent;
    }

    /** Given the NSRecord and an Event, returns an IData corresponding to the NSRecord.
    * @param desEvent The Event
    * @param nsr The NSRecord for the event
    * @return The IData
    */   
    public IData decode(Event desEvent,  NSRecord nsr) {
    	
    	debug = isDebug();    		
    	
    	  	
    	// Entries are appended in the order of the record's fields, with leftover unknown entries
    	// merged afterwards.
    	IData ret = IDataFactory.create();
        IDataCursor idc = ret.getCursor();
    	
        if(debug) {
    		JournalLogger.logDebugPlus(debuglevel,9999, 159,
    				"DESUtil:decode - BEGIN NSRecord:"+(nsr != null ? nsr.getNSName() : null));
 		 }   
    	
        IData unknownFieldSetIData = null;
        IDataCursor ufsCursor = null;
        byte[] dataAsBytes = null;

        try {  
            // The "_isData" bytes are decoded once into an unknown-entry set; entries are deleted
            // from it as record fields claim them, so the final merge adds only those that are
            // left.
            if (desEvent.hasValue(ISDATA_KEY)) {
	        	dataAsBytes = (byte[])desEvent.getValue(ISDATA_KEY);
            }
        	if(dataAsBytes != null){        		
        		if(dataAsBytes != null && dataAsBytes.length > 0) {            		
                 	IDataBinCoder binCoder = new IDataBinCoder(priorityClassLoader, gRefMgr);
                 	unknownFieldSetIData = binCoder.decodeFromBytes(dataAsBytes);
                 	ufsCursor = unknownFieldSetIData.getCursor();
                 	
                 	if(debug) {
                 		JournalLogger.logDebugPlus(debuglevel,9999, 159,
                 				"DESUtil:_decode - Unknown Fields IDataBinCoder decoded - type:"+ISDATA_KEY);
                 	}     		
            	}        		
        	}
        	
        	if(nsr != null) {        		
	        	NSField[] nsfields = nsr.getFields();
	           
	        	for(NSField nsf : nsfields) {
	                String fname = nsf.getName();
	                int fieldType = nsf.getType();
	                int jwt = nsf.getJavaWrapperType();
	                // jwtClass decides the element class of rebuilt arrays and which conversion
	                // transformEventData applies; records, references and strings map to IData or
	                // String, and unknown wrapper codes map to Object.
	                Class jwtClass = IData.class; // init jwtClass to IData on both scalar and nested/inline records
	                
	                if(fieldType == 3) {
	                	// Convert type if necessary
		                switch(jwt) {
		                case 1:
		                	jwtClass = Boolean.class;
		                	break;
		                case 2:
		                	jwtClass = Byte.class;
		                	break;
		                case 3:
		                	jwtClass = Character.class;
		                	break;
		                case 4:
		                	jwtClass = Double.class;
		                	break;
		                case 5:
		                	jwtClass = Float.class;
		                	break;
		                case 6:
		                	jwtClass = Integer.class;
		                	break;
		                case 7:
		                	jwtClass = Long.class;
		                	break;
		                case 8:
		                	jwtClass = Short.class;
		                	break;
		                case 9:
		                	jwtClass = Date.class;
		                	break;
		                case 10:
		                	jwtClass = byte[].class;
		                	break;	                	
		                case 11:
		                	jwtClass = BigDecimal.class;
		                	break;
		                case 12:
		                	jwtClass = BigInteger.class;
		                	break;
		                default:
		                	jwtClass = Object.class;
		                	break;
		                }
	                } else if(fieldType == 1) {
	                	jwtClass = String.class;
	                } else if(fieldType == 2) {
	                	// should be IData for inline/nested
	                	jwtClass = IData.class;
	                } else {
	                	// should be IData for nested
	                	jwtClass = IData.class;
	                }	            		            		
	                	                
	                // Encoded the same way as in createType, so the record field finds its event
	                // field; for example "a:b" is looked up as "a_b".
	                String eventFname = encodeFieldName(fname);
	                EventType type = desEvent.getTypeDefinition();
	                FieldDefinition fdef = type.getField(eventFname);
	                
	                if(fdef != null) {
	                	if(debug) {
	                		JournalLogger.logDebugPlus(tracelevel,9999, 159,
	                				"DESUtil:_decode - Found field:"+fname);
	                	} 
	                	
	                	if(desEvent.hasValue(eventFname)) {          			

	            			Object o = desEvent.getValue(eventFname);
	            			
	            			if(o != null) {
	            				// Arrays are rebuilt element by element into an array of jwtClass,
	            				// for example an int64 array for a Date field becomes a Date[];
	            				// byte[] is one bytes value, and String[][] keeps its
	            				// two-dimensional form.
	            				if(o.getClass().isArray() && 
	            						!(o instanceof byte[]) && 
	            						!(o instanceof String[][])) {
	            					int count = Array.getLength(o);
	            					
	            					Object repeatedObject = Array.newInstance(jwtClass != null ? jwtClass : o.getClass(), count);
	            					for(int i = 0; i < count; i++) {
	            						
	            					    Object obj = transformEventData(fdef, eventFname, jwtClass, Array.get(o, i));
	            						
	            					    /* recurse for inline/nested Events */
	            					    if(obj instanceof Event
	            							&&
	            						nsf instanceof NSRecord) {            						
	            						// An element that is a nested event is decoded recursively
	            						// when the record field is itself an NSRecord, giving
	            						// IData elements for the IData[] array built above.
	            						obj = decode((Event)obj, (NSRecord)nsf);
		            					} 	            						
	            						Array.set(repeatedObject,i,obj);	            					
	            					}
	            					o = repeatedObject;            					
	            				} else {	            					
		            				o = transformEventData(fdef, eventFname, jwtClass, o);
		            				
		            				/* recurse for inline/nested Events */
		            				if(o instanceof Event
		            						&&
		            					nsf instanceof NSRecord) {            						
		            					o = decode((Event)o, (NSRecord)nsf);
		            				}
	            				}
		            			
		            			if(debug) {
		                    		JournalLogger.logDebugPlus(tracelevel,9999, 159,
		                    				"DESUtil:_decode - Insert in IData fname:'"+fname+"'"+" and value:'"+o+"'");
		                    	} 
		            			
		                   		// Each entry is inserted after the cursor, which moves onto the
		                   		// new entry, so the result keeps the record's field order.
		                   		idc.insertAfter(fname,o);	            		
	            			}
	                	} else { 
	                		// Field has no value in the event.
	                		// Check if field is in bytes IDataBinCoder on backend.
	                		if(ufsCursor != null) {
	                			if(ufsCursor.first(fname)) {
				            		idc.insertAfter(fname,ufsCursor.getValue());	
				            		
				            		if(debug) {
			                    		JournalLogger.logDebugPlus(tracelevel,9999, 159,
			                	        		"DESUtil:_decode - Insert in IData from unknownFieldSet fname:'"+fname+"'"+" and value:'"+ufsCursor.getValue()+"'");
			                    	} 
				            		
			        	    		// Deleting the consumed entry keeps it from being added a
			        	    		// second time by the final merge of unknown entries.
			        	    		ufsCursor.delete();
			        	    	}
	                		}        	    				    			        	    		
	                	}
	                	
	        	    } else { /* Event Field NOT found */
	        	    	// Record fields with no definition in the type include invalid or
	        	    	// duplicate names, BigDecimal and BigInteger fields, unknown wrapper types
	        	    	// and dangling references; their values can only come back from "_isData".
	        	    	if(debug) {
	 	                	JournalLogger.logDebugPlus(tracelevel,9999, 159,
	 	    	    				"DESUtil:_decode - Event Field not found field:"+fname);
	 	                }	        	    	
	        	    	if(ufsCursor != null) {
	        	    		if(ufsCursor.first(fname)) {
			            		idc.insertAfter(fname,ufsCursor.getValue());
			            		if(debug) {
			                		JournalLogger.logDebugPlus(tracelevel,9999, 159,
			                    			"DESUtil:_decode - Insert in IData from _isData:'"+fname+"'"+" and value:'"+ufsCursor.getValue()+"'");
			                	} 
			        	    	ufsCursor.delete();
			        	    }
	        	    	}	        	    	        	    	
	                }    	        	                
	        	}
	        	
	        	/*
	        	 * Ok, merge in all of the "unknown" fields from
	        	 * the unknownFieldSet if any
	        	 */
	        	
	        	if(ufsCursor != null) {
	        		// The leftover entries are those in "_isData" that match no record field; they
	        		// go just before "_env" if it exists, otherwise at the end.
	        		ufsCursor.home();
	        		
	        		// Finding "_env" and stepping back one entry makes the next insertAfter place
	        		// the leftovers immediately ahead of the envelope.
	        		if(idc.first("_env")) {
	        			// insert the unknown fields before _env
	        			idc.previous();
	        		} else {
	        			// _env not found, set pointer at the end of the data.
	        			idc.last();
	        		}
	        		
		    	    // The cursor was reset to before the first entry by home(), so next() visits
		    	    // every remaining entry in order.
		    	    while(ufsCursor.hasMoreData()) {
		    	    	ufsCursor.next();
		        		String key = ufsCursor.getKey();
		        		Object o = ufsCursor.getValue();					
						
		        		if(debug) {
		                	JournalLogger.logDebugPlus(tracelevel,9999, 159,
		    	    				"DESUtil:_decode - Unknown Field:'"+key+"'"+" and value:'"+o+"'");
		                }	
						
		        		idc.insertAfter(key,o);
		        	}
		    	    ufsCursor.destroy();
	        	}
	        	
	        	// For publishable records the envelope's uuid always takes the event id: "_env" is
	        	// created at the end if missing, and an existing uuid is overwritten.
	        	if(nsr.isPublishable()) {
	        		//set uuid value on the "_env" field in the pipeline data
	        		IData envelope = (IData)IDataUtil.get(idc, "_env");
	        		if(envelope == null) {
	        			envelope = IDataFactory.create();
	        			idc.last();
	        			idc.insertAfter("_env",envelope);
	        		}
	        		IDataCursor eCr = envelope.getCursor();
	        		if(eCr.first("uuid")) {
	        			eCr.setValue(desEvent.getEventId());
	        		} else {
	        			eCr.last();
	        			eCr.insertAfter("uuid",desEvent.getEventId());
	        		}
	        		eCr.destroy();
	        	}
        	} else {
        		if(debug) {
                	JournalLogger.logDebugPlus(tracelevel,9999, 159,
	    	    				"DESUtil:_decode - No NSRecord to decode");
     		 	}	
        	}
         }
        catch(EventException ex)
        {	
           	// decode declares no checked exceptions, so event and bin-decoding failures, including
           	// a Byte value out of range, become RuntimeExceptions that carry only the message
           	// text.
           	throw new RuntimeException(ex.getMessage());
        } catch(IOException ioex) {
           	throw new RuntimeException(ioex.getMessage());
        }
        return ret;    	
    }  
    
    /*
     * Only deal with IData class at this level. We'll self recursive for
     * any inline types. Assume only IData instances and IData[] instances 
     * can have "inline" fields.
     */    
    private void _encode(EventBuilder eventBuilder, EventType eventType, IData value) {
    	
    	if(debug) {
    		if(value != null) {
		    	JournalLogger.logDebugPlus(debuglevel,9999, 159,
	    				"DESUtil:_encode - for '"+value+"' class:"+value.getClass().getName());
    		}
    	}
    	
    	// A null nested value leaves the builder untouched, so a nested field given null becomes
    	// an event with no fields set.
    	if(value == null) {
        	if(debug) {
        		JournalLogger.logDebugPlus(debuglevel,9999, 159,
    				"DESUtil:_encode - value:'"+value);
        	}
        	return;
        }
    	// encoded marks an entry as handled by the IData or IData[] branches, so the generic
    	// scalar path at the end is skipped for it.
    	boolean encoded = false;
    	IData unknownFldsData = null;
		IDataCursor unknownFldsIdc = null;
    	if (value instanceof IData) {		
    		
			IData id = value;
			IDataCursor idc = id.getCursor();		
			 
			while(idc.hasMoreData()) 
			{
			   idc.next();		   
			   String key = idc.getKey();            
			   Object data = idc.getValue();   
			   encoded = false; 
			   
			   if(debug) {
				   JournalLogger.logDebugPlus(tracelevel,9999, 159,
						   "DESUtil:_encode - Key:"+key+" data:'"+data+"'");
			   }
			   
			   // An IData entry with no field goes into the unknown set; one whose field is an
			   // event type is encoded recursively with a fresh builder; any other field kind
			   // falls through to the generic path, where it is converted or bin-coded.
			   if (data instanceof IData) {
				   FieldDefinition fieldDef = eventType.getField(encodeFieldName(key));	        
					    	
				   if (fieldDef == null) {
					   if(debug) {
						   JournalLogger.logDebugPlus(tracelevel,9999, 159,
		    		        		   "DESUtil:_encode - Unspecified field:'"+key+"'"+" and data: '"+data+"'");
					   }
					   if(unknownFldsData == null) {
						   unknownFldsData = IDataFactory.create();
						   unknownFldsIdc = unknownFldsData.getCursor();
					   }					   					
					   unknownFldsIdc.insertAfter(key, data);
					   encoded = true;
					   continue;				    
				   } else if (fieldDef.getType().kind() == TypeDescriptor.Kind.EVENTTYPE) {
					   try {
					    	EventTypeDescriptor etd = (EventTypeDescriptor)fieldDef.getType();
					    	EventType nestedType = etd.getEventType();	
				    	    EventBuilder nestedBuilder = nestedType.createEventBuilder();
				    	    /*
				    	     * recurse for inline/nested Events
				    	     */
				    	    _encode(nestedBuilder, nestedType, (IData)data);
		    	    	    eventBuilder.setValue(fieldDef.getName(), nestedBuilder.build());
		    	    	    encoded = true;
		    	    	    continue;
		    	    	} catch(EventException eex) {
		    		        throw new RuntimeException("EventException in DESUtil:_encode");
		    	    	}
				   }
			   } else if (data instanceof IData[]) {
				   // The result array has the input's length, so the positions of null elements
				   // are kept as null events.
				   Event[] nestedEventArray = new Event[((IData[])data).length];
				    	
			    	FieldDefinition fieldDef = eventType.getField(encodeFieldName(key));
				    	
			    	if (fieldDef == null) {
			    		if(debug) {
			    			JournalLogger.logDebugPlus(tracelevel,9999, 159,
			    					"DESUtil:_encode - Unspecified field:'"+key+"'"+" and data: '"+data+"'");
			    		}
			    		if(unknownFldsData == null) {
			    			unknownFldsData = IDataFactory.create();
			    			unknownFldsIdc = unknownFldsData.getCursor();
			    		}
			    		unknownFldsIdc.insertAfter(key, data);
			    		// An IData array with no field is handled here, so the generic path below
			    		// is skipped for it.
			    		encoded = true;				   
			    	} else {   		
			    		TypeDescriptor fdesc = fieldDef.getType();
			    		
			    		if(fdesc.kind() == TypeDescriptor.Kind.ARRAY) {
			    			try {
				    			// For an array field the element descriptor is cast to an event
				    			// type; one nested builder serves all elements.
				    			EventTypeDescriptor etd = (EventTypeDescriptor)((ArrayDescriptor)fdesc).getElementType();
				    	    	EventType nestedType = etd.getEventType();	
				    			EventBuilder nestedBuilder = nestedType.createEventBuilder();
					    	
				    			if(data != null && data.getClass().isArray()) {
				    				int length = Array.getLength(data);
				    				for(int i = 0; i < length; i++) {
				    		    		Object repeatData = Array.get(data, i);
				    		    		
				    		    		if(repeatData != null) {
			    		    	    		/*
			    		    	    		 * recurse for inline/nested Events
			    		    	    		 */
			    		    	    		_encode(nestedBuilder, nestedType, (IData)repeatData);		    		    		
				    		    			nestedEventArray[i] = nestedBuilder.build();
				    		    			// The shared builder must be reset after each build,
				    		    			// or values set for one element would carry over into
				    		    			// the next.
				    		    			nestedBuilder.reset();
				    		    		} else {
				    		    			nestedEventArray[i] = null;
				    		    		}
				    		    	}
				    				eventBuilder.setValue(fieldDef.getName(), nestedEventArray);
			    		    	    encoded = true;
			    		    	    continue;
				    			}
			    			} catch(EventException eex) {
					        	throw new RuntimeException("EventException in DESUtil:_encode");
					    	}
			    		}
			    	}
			    }
			    
			    // Generic path: a defined field with a non-null value is converted and set;
			    // everything else, including null values of defined fields, goes into the unknown
			    // set.
			    if(encoded == false){
			    	FieldDefinition fieldDef = eventType.getField(encodeFieldName(key));
			    	
			    	if (fieldDef != null && data != null) {         		   
			    		   
		            	   try {
		            		   // Conversion failures and values the builder refuses end the whole
		            		   // encode with a RuntimeException, not a warning.
		            		   data = transformDataType(fieldDef,key,data);
		            	   } catch(IOException ioex) {
		            		   throw new RuntimeException("IOException in DESUtil:_encode");
		            	   }
		            	   try {
			            	   eventBuilder.setValue(fieldDef.getName(), data);
			            	   continue;
				            } catch(IllegalArgumentException ie) {
				            	throw new RuntimeException("IllegalArgument in DESUtil:_encode");			            
				            } catch(EventException eex) {
				            	throw new RuntimeException("EventException in DESUtil:_encode");
				            }	            		           	  
		            } else {
		            	if(debug) {
			            	   JournalLogger.logDebugPlus(tracelevel,9999, 159,
	            				   "DESUtil:_encode - Unspecified field:'"+key+"'"+" and data: '"+data+"'");
	            		}	            	   	            	    
		            	if(unknownFldsData == null) {
			    			unknownFldsData = IDataFactory.create();
			    			unknownFldsIdc = unknownFldsData.getCursor();
			    		}
			    		unknownFldsIdc.insertAfter(key, data);
			    		// The "plumbing" is already in place for this one so we might 
			    		// as well use it to store unmatched data instead of creating more SDE metadata.
		            }    
			    }
			}
			
			/*
			 * Now populate the isData fields if the unknownFldsData is non-zero
			 */
			
			if(unknownFldsData != null) { 
				// The unknown entries are bin-coded into one byte array under ISDATA_KEY, which
				// every type from createType defines; decode reads it back with the same reference
				// manager.
				IDataBinCoder binCoder = new IDataBinCoder(priorityClassLoader, gRefMgr);
	          	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	          	try {
	          		binCoder.encode(bos, unknownFldsData);
	          	} catch(IOException ioex) {
	          		throw new RuntimeException("bincoder IOException:"+ioex.getMessage());
	          	}
	          	byte[] bytes = bos.toByteArray();
	          	
	          	try {
	          		eventBuilder.setValue(ISDATA_KEY, bytes);
	          	} catch(EventException eex) {
	          		throw new RuntimeException("bincoder EventException:"+eex.getMessage());
	          	}
				
				if(debug) {
					JournalLogger.logDebugPlus(tracelevel,9999, 159,
							"DESUtil:_encode - setting _isData");
				}
			}
    	} else {
    		if(debug) {
    			JournalLogger.logDebugPlus(debuglevel,9999, 159,
    				"DESUtil:_encode - Not IData class:"+value.getClass().getName());
    		}
    	}
		
    }
    
    /**
     * Undoes the encode-side conversions using the record's wrapper class: long to Date, string to
     * Character, int to Byte or Short, and bin-coded bytes back to the original value. Null values
     * and fields with no definition are returned unchanged.
     */
    private Object transformEventData(FieldDefinition fieldDef, String key, Class jwtClass, Object o) throws IOException {
    	
    	if(o == null || fieldDef == null) {
    		return o;
    	}
    	
   		TypeDescriptor fieldDesc = fieldDef.getType();
   		// An array descriptor is unwrapped so that the same element-level checks apply to scalar
   		// values and to each array element.
   		if(fieldDesc instanceof ArrayDescriptor) {
       		fieldDesc = ((ArrayDescriptor)fieldDesc).getElementType();
       	}
   		if(fieldDesc.kind() == TypeDescriptor.Kind.INT64 
    			&& 
   		   jwtClass == Date.class) { 
   			// Found Date - field has timestamp annotation
   			// convert that long value back into java.util.Date
   			o = new Date(((Long)o).longValue());
   			if(debug) {
    			JournalLogger.logDebugPlus(tracelevel,9999, 159,
        			"DESUtil:_decode - Date fname:'"+key+"'"+" and value:'"+o+"'");
   			}
   		} else if(fieldDesc.kind() == TypeDescriptor.Kind.STRING 
    			&& 
    		  jwtClass == Character.class) {
   			// convert that String value into java.lang.Character wrapper
 		    o = stringToCharacter((String)o);
 		   if(debug) {
   				JournalLogger.logDebugPlus(tracelevel,9999, 159,
       				"DESUtil:_decode - Character fname:'"+key+"'"+" and value:'"+o+"'");
  			}	
   		} else if(fieldDesc.kind() == TypeDescriptor.Kind.INT32 
    			&& 
    		  jwtClass == Byte.class) {
   			// Range check: 200 for a Byte field raises an IOException, while -5 becomes the Byte
   			// -5.
   			if(-128 > (Integer)o || 127 < (Integer)o) {
   				throw new IOException("Byte value overflow:"+o);
   			}
   			// java.lang.Byte wrapper
   			// convert int to Byte
   			o = new Byte(((Integer)o).byteValue());
   			if(debug) {
   				JournalLogger.logDebugPlus(tracelevel,9999, 159,
       				"DESUtil:_decode - Byte fname:'"+key+"'"+" and value:'"+o+"'");
  			}
   		} else if(fieldDesc.kind() == TypeDescriptor.Kind.INT32 
    			&& 
    		  jwtClass == Short.class) {
   			// java.lang.Short wrapper
   			// convert int to Short
   			o = new Short(((Integer)o).shortValue());
   			if(debug) {
   				JournalLogger.logDebugPlus(tracelevel,9999, 159,
       				"DESUtil:_decode - Short fname:'"+key+"'"+" and value:'"+o+"'");
  			}
   		} else if(fieldDesc.kind() == TypeDescriptor.Kind.BYTES 
    			&& 
    		  jwtClass == Byte.class) {
   			// java.lang.Byte wrapper
   			// convert int to Byte
   			o = new Byte(((Integer)o).byteValue());
   			if(debug) {
   				JournalLogger.logDebugPlus(tracelevel,9999, 159,
       				"DESUtil:_decode - Byte fname:'"+key+"'"+" and value:'"+o+"'");
  			}
   		} else if(fieldDesc.kind() == TypeDescriptor.Kind.BYTES 
    			&& 
    		  jwtClass != byte[].class
    		  &&
    		  o != null                         
                  && 
              o instanceof byte[]) { /* bin-coded value of a non byte[] field */
   			// The bytes hold a one-entry IData written by transformScalarDataType; the value is
   			// read back from the entry named key.
   			byte[] dataAsBytes = (byte[])o;
   	        if(dataAsBytes != null && dataAsBytes.length > 0) {            		
   	            IDataBinCoder binCoder = new IDataBinCoder(priorityClassLoader, gRefMgr);
   	            IData idat = binCoder.decodeFromBytes(dataAsBytes);
   	            IDataCursor idc2 = idat.getCursor();
   	            idc2.first(key);
   	            o = idc2.getValue();
   	            idc2.destroy();
   	            if(debug) {
   	               	JournalLogger.logDebugPlus(debuglevel,9999, 159,
   	        				"DESUtil:_decode - Bytes Field IDataBinCoder decoded - fname:'"+key+"'"+" and value:'"+o+"'");
   	            }
   			}
   		}   		
   	return o;
    }
    
    /**
     * Prepares a value for a field: a value whose class already fits the field's kind is returned
     * as it is; an array field gets a new array with each element converted; a scalar is converted
     * by transformScalarDataType. For example a Date[] for an int64 array becomes a Long[] of
     * epoch milliseconds.
     */
    private Object transformDataType(FieldDefinition fieldDef, String key, Object data) throws IOException {
    	
    	if(data == null || fieldDef == null) {
    		return data;
    	}
    	
    	boolean array = false;
    	
    	TypeDescriptor fieldDesc = fieldDef.getType();
    	
    	if(fieldDesc instanceof ArrayDescriptor) {
    		fieldDesc = ((ArrayDescriptor)fieldDesc).getElementType();
    		array = true;
    	}
    	
    	TypeDescriptor.Kind kind = fieldDesc.kind();
    	
    	// Both wrapper and primitive forms are accepted as they are, for example an Integer, int[]
    	// or Integer[] for int32; String[][] also passes for string fields.
    	if(    (kind == TypeDescriptor.Kind.STRING
    			&& 
    			(data instanceof String
    					||
    			 data instanceof String[]
    			 		||
    			 data instanceof String[][]))
    			||
    	   (kind == TypeDescriptor.Kind.BOOLEAN
    				&& 
    			(data.getClass() == boolean.class 
    					||
    			 data instanceof Boolean 
    			 		||
    			 data instanceof Boolean[]
    			 		||
    			 data instanceof boolean[]))
    			||
    	   (kind == TypeDescriptor.Kind.INT32
    				&& 
    			(data.getClass() == int.class
    					||
    			 data instanceof Integer
    					||
    			 data instanceof Integer[]
    					||
    			 data instanceof int[] )) 
                 || 
    	   (kind == TypeDescriptor.Kind.BYTES
    				&& 
       			(data.getClass() == byte[].class
    					||
    			 data instanceof Byte[] )) 
    			||
    	   (kind == TypeDescriptor.Kind.INT64
    				&& 
    			(data.getClass() == long.class
    					||
    			 data instanceof Long
    					||
    			 data instanceof Long[]
    					||
    			 data instanceof long[] ))
    			||
    	   (kind == TypeDescriptor.Kind.FLOAT32
    				&& 
    			(data.getClass() == float.class
    					||
    			 data instanceof Float[]
    					||
    			 data instanceof Float
    					||
    			 data instanceof float[] ))
    			||
    	   (kind == TypeDescriptor.Kind.FLOAT64
    				&& 
    			(data.getClass() == double.class
    					||
    			 data instanceof Double[]
    					||
    			 data instanceof Double
    					||
    			 data instanceof double[] ))
) {
    				
    		return data;
    	} else if(array) {
    		
    		int length = Array.getLength(data);					
			// Kinds not listed here, such as bytes, use byte[] elements, so each element of a
			// bytes array is bin-coded separately.
			Class arrayClass = byte[].class;
			if(kind == TypeDescriptor.Kind.STRING) {
				arrayClass = String.class;
			} else if(kind == TypeDescriptor.Kind.INT32) {
				arrayClass = Integer.class;
			} else if(kind == TypeDescriptor.Kind.INT64) {
				arrayClass = Long.class;
			} else if(kind == TypeDescriptor.Kind.FLOAT32) {
				arrayClass = Float.class;
			} else if(kind == TypeDescriptor.Kind.FLOAT64) {
				arrayClass = Double.class;
			}								
			Object repeatedData = Array.newInstance(arrayClass, length);
			
			for(int i = 0; i < length; i++) {
				Array.set(repeatedData, i,
					transformScalarDataType(fieldDesc,key,Array.get(data, i)));
			}
			
			data = repeatedData;
    	} else {
    		// a simple scalar replacement
    		data = transformScalarDataType(fieldDesc,key,data);	
    	}
    	return data;
    }
    
    /**
     * Converts one value: Date to epoch long, Character to String, Byte or Short to Integer, and
     * any non-Byte[] value for a bytes field to bin-coded bytes. A value that fits none of these
     * comes back unchanged.
     */
    private Object transformScalarDataType(TypeDescriptor fieldDesc, String key, Object data) throws IOException {
    	
    	if(fieldDesc.kind() == TypeDescriptor.Kind.INT64
    			&&
    	   data instanceof Date) { /* java.util.Date -> long*/
			
    		// java date
			data = new Long((((Date)data).getTime()));
			
			if(debug) {
				JournalLogger.logDebugPlus(tracelevel,9999, 159,
					"DESUtil:transformDataType - java.util.Date field:'"+key+"'"+" and data: '"+data+"'");
			}
		} else if(fieldDesc.kind() == TypeDescriptor.Kind.STRING
				&&
			data instanceof Character) { /* wrapper Character -> String*/
			
			// wrapper char
	    	data = characterToString((Character)data);
	    	
	    	if(debug) {
				JournalLogger.logDebugPlus(tracelevel,9999, 159,
					"DESUtil:transformDataType - Character field:'"+key+"'"+" and data: '"+data+"'");
			}
	    	
		} else if(fieldDesc.kind() == TypeDescriptor.Kind.INT32
				&&
			data instanceof Byte) { /* byte -> int */
			// wrapper Byte			
			data = new Integer(((Byte)data).intValue());
			
			if(debug) {
				JournalLogger.logDebugPlus(tracelevel,9999, 159,
					"DESUtil:transformDataType - Byte field:'"+key+"'"+" and data: '"+data+"'");
			}
			
		} else if(fieldDesc.kind() == TypeDescriptor.Kind.INT32
				&&
			data instanceof Short) { /* short -> int */
			// wrapper Short			
			data = new Integer(((Short)data).intValue());
			
			if(debug) {
				JournalLogger.logDebugPlus(tracelevel,9999, 159,
					"DESUtil:transformDataType - Short field:'"+key+"'"+" and data: '"+data+"'");
			}
			
		} else if(fieldDesc.kind() == TypeDescriptor.Kind.BYTES
				&&
			!(data instanceof Byte[])) { 			
			if(debug) {
				JournalLogger.logDebugPlus(tracelevel,9999, 159,
					"IDESUtil:transformDataType - Byte[] field:'"+key+" as IDataBinCoded data");
			}
			// Some other kind of field stored as bytes.
			// Use the IDataBinCoder to bin-code the value
			IData idat = BasicData.create();
        	IDataCursor idc2 = idat.getCursor();
        	idc2.insertAfter(key,data);
        	idc2.destroy();
        	IDataBinCoder binCoder = new IDataBinCoder(priorityClassLoader, gRefMgr);
          	ByteArrayOutputStream bos = new ByteArrayOutputStream();
          	binCoder.encode(bos, idat);
          	data = bos.toByteArray();
		}    	    
    	
    	return data;
    }
    
    /**
     * The inverse of characterToString: null or "" gives null, and "ab" gives 'a', dropping the
     * rest of the string.
     */
    protected Character stringToCharacter(String value) {    	
	    if(value == null) {
	    	return null;
	    }    	
	    if(value.length() < 1) {
	    	return null;
	    }	    
	    return value.charAt(0);
	}
	
	/**
	 * A null Character becomes "", which stringToCharacter turns back into null, so a null
	 * round-trips through the string field.
	 */
	protected String characterToString(Character value) {
		if(value == null) {
			return "";
		}
		return value.toString();
	}
}
