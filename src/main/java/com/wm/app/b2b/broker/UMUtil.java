package com.wm.app.b2b.broker;

import com.wm.app.b2b.broker.conv.EventTypeDefContext;
import com.wm.app.b2b.broker.conv.RecordContext;
import com.wm.app.b2b.broker.conv.Transformer;
import com.wm.app.b2b.broker.conv.TypeCoderException;
import com.wm.app.b2b.broker.resources.ConverterExceptionBundle;
import com.wm.app.b2b.broker.sync.SyncException;
import com.wm.app.b2b.broker.sync.SyncState;
import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.broker.sync.resources.SyncBundle;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.ProtobufUtil;

import java.io.IOException;
import java.util.ArrayList;

public class UMUtil {

    /**
     * regenerate the type definition for this registry alias
     */
    public static IData submit(NSRecord nsrec, boolean debugFlag, UMConnectionAlias alias) throws SyncException, TypeCoderException {
      	// nsrec is dereferenced unconditionally after this debug print, so a null record throws
      	// here even though the print handles null.
      	if(debugFlag){
      		System.out.println("*** UMUtil.submit " + (nsrec!=null?nsrec.getNSName().getFullName():"null"));
      	}
        EventTypeDefContext context = new EventTypeDefContext();
        ArrayList<NSRecord> visited = new ArrayList<NSRecord>();
         // Stays null when the record is not publishable, and that null is what gets returned.
         IData data = null;
        if(nsrec.isPublishable()){
        	String nsName = nsrec.getNSName().getFullName();
    		// The Protobuf name checks only produce warnings. They never stop the type definition
    		// from being sent.
    		if(!nsrec.isDisableProtoBuf()){// check field names for Protobuf compatibility
				NSField[] fields = nsrec.getFields();
				for (NSField field : fields) {
					if (!ProtobufUtil.isValidPbName(field.getName())) {
						String[] names = new String[]{field.getName(), nsName};
						context.addWarning("typeCoder002", new LocalizedMessage(ConverterExceptionBundle.class, ConverterExceptionBundle.INVALID_FIELD_NAME_UM, null, names));
					} else {
						if(ProtobufUtil.isDuplicateField(nsrec, field.getName())) {
							String[] names = new String[]{field.getName(), nsName};
							context.addWarning("typeCoder001", new LocalizedMessage(ConverterExceptionBundle.class, ConverterExceptionBundle.FOUND_DUP_RECORD_NAME_UM, null, names));
						}
					}
					// Nested record fields are checked recursively, with each warning tagged by a
					// colon-joined path such as "a:b".
					if (field instanceof NSRecord) {
						validateInternal(context, nsName + ":" + field.getName(), (NSRecord)field, visited);
						// Adds the top-level record to visited after each nested descent, so the
						// record may appear more than once.
						visited.add(nsrec) ;
					}
				}
    		}
            // When the alias is disconnected, the result lists the document in "unsuccessfulPDTs"
            // and no channel is created.
            if(!alias.isConnected()){
            	data = reportNotConnect(nsName);
            }else{
				data = setTypeDef(nsrec, alias);
				// Sync state is reset only after setTypeDef succeeds. If it fails, a SyncException
				// propagates and the state is left as it was.
				SyncStateManager.current().getSyncState(nsrec.getNSName()).reset();
				IDataCursor idc = data.getCursor();
				IDataUtil.put(idc, "successfulPDTs", new String[]{nsName});
				TriggerManager.getDefault().reregisterAssociatedTriggers(nsrec.getNSName().getFullName());
            }
	        // Warnings are attached on both the connected and disconnected paths.
	        IDataCursor idc = data.getCursor();
	        idc.last();
	        IDataUtil.put(idc, "warnings", context.getWarnings());
        }
        return data;
    }

    /**
     * Internal method to check for Protobuf compatibility
     *
     * @param context   EventTypeDefContext.class object used to set the warnings.
     * @param nsname    (parent NSRecord name)
     * @param nsr       NSRecord.class object to validate the fields
     * @param visited   ArrayList.class object containing the visited NSRecord objects.
     */
    private static void validateInternal(EventTypeDefContext context, String nsname, NSRecord nsr, ArrayList<NSRecord> visited) {
    	// The visited list breaks cycles in self-referencing or mutually referencing records.
    	// Without it this recursion would not terminate.
    	if (visited.contains(nsr)) return;
    	visited.add(nsr);
    	// For a record reference, the check also stops if the referenced target was already seen.
    	if (nsr instanceof NSRecordRef) {
    		NSRecord nsrRef = ((NSRecordRef)nsr).getNSRecord();
    		if (visited.contains(nsrRef)) return;
    		visited.add(nsr);
    	}

    	NSField[] fields = nsr.getFields();
		for (NSField field : fields) {
			if (!ProtobufUtil.isValidPbName(field.getName())) {
				String[] names = new String[]{field.getName(), nsname};
				context.addWarning("typeCoder002", new LocalizedMessage(ConverterExceptionBundle.class, ConverterExceptionBundle.INVALID_FIELD_NAME_UM, null, names));
			} else {
				if(ProtobufUtil.isDuplicateField(nsr, field.getName())) {
					String[] names = new String[]{field.getName(), nsname};
					context.addWarning("typeCoder001", new LocalizedMessage(ConverterExceptionBundle.class, ConverterExceptionBundle.FOUND_DUP_RECORD_NAME_UM, null, names));
				}
			}
			if (field instanceof NSRecord) {
				validateInternal(context, nsname + ":" + field.getName(), (NSRecord)field, visited);
			}
		}
	}

    /**
     * Aligns the provider name with the document type name and creates the channel.
     *
     * @param nsrec	The document type node
     * @param alias	ConnectionAlias object representing the UM alias
     * @return the packaged result of the type definition
     * @throws SyncException if the channel could not be created
     */
   private static IData setTypeDef(NSRecord nsrec, UMConnectionAlias alias) throws SyncException {

       // Fetched before the try block so that putNode can persist any renamed record into the
       // current namespace.
       Namespace ns = Namespace.current();

	   try {
           EventDescription ed = nsrec.getEventDescription();
           Name name = ed.getBrokerEventTypeName();

           // Names using the offline prefix are mapped to the wm::is:: prefix
           boolean nameChanged = false;
           String name_string = name.toString();
           // A name with the offline prefix is rewritten to use wm::is:: in its place.
           // substring(13) drops exactly the 13 characters of "wm::offline::", so "wm::offline::x"
           // becomes "wm::is::x".
           if (name_string.startsWith("wm::offline::")) {
              name_string = Strings.cat("wm::is::", name_string.substring(13));
              nameChanged = true;
           }
           // Make sure provider name is consistent with namespace document type name.
           String recName = nsrec.getNSName().getFullName();
           String formattedRecName = Transformer.genEventTypeName(recName, true, true).toString();
           // The name derived from the document type always wins. A rename caused by the prefix
           // rewrite is replaced if the two names disagree.
           if (!name_string.equals(formattedRecName)) {
              name_string = formattedRecName;
              nameChanged = true;
              JournalLogger.logInfo(998, 153, "Renaming provider definition for document type " + recName +
                       ". Note: the document type name and its provider definition must match when connecting to UM.");

           }

           // Update resources
           if (nameChanged) {
              EventTypeRegistry.current().unregister(nsrec);
              name = Name.create(name_string);
              ed.setBrokerEventTypeName(name);
              putNode(ns,nsrec);
           }

           alias.createChannel(ed);
           reregisterTriggers(nsrec);

           RecordContext context = new RecordContext();
           return context.packageResult();
	   }catch(Exception ex){
		   throw new SyncException(ex);
	   }
   }

   /**
    * sets the node to a namespace and persists it in the store.
    * @param ns
    * @param record
    * @throws TypeCoderException
    */
   public static void putNode(Namespace ns, NSRecord record) throws TypeCoderException {
        // get record to be saved
        ns.putNode(record);
        // The namespace is updated first. If the store write below fails, the in-memory node and
        // node.ndf on disk can disagree.
        NSName nsName = record.getNSName();
        // update node in package store
        com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)record.getPackage();
        // build Values for node to be saved to store
        Values val = new Values();
        val.put("record", record.getValues());
        // save namespace node to package store, node.ndf file
        try {
     		// Writes the record into the package store's node.ndf for this node.
     		pkg.getStore().addToNode(nsName, "node.ndf", val);
        } catch (IOException e){
     		throw new TypeCoderException(e);
        }
   }

   /**
    * Does nothing, so the call in setTypeDef has no effect.
    */
   private static void reregisterTriggers(NSRecord record){}

   /**
     * Reports that the service is not connected to the UM instance.
     *
     * @param nsName  The name of the ns node
     */
    private static IData reportNotConnect(String nsName){
    	IData badResult = IDataFactory.create();
		String[] badNode = {nsName};
		IDataCursor bdc = badResult.getCursor();
		IDataUtil.put(bdc, "unsuccessfulPDTs", badNode);
        LocalizedMessage msg = new LocalizedMessage(SyncBundle.class,"16", null);

        IData errorMsg = IDataFactory.create();
        IDataCursor idc = errorMsg.getCursor();
        // Sets isSuccessful on the error entry, not on the top-level result, because idc belongs
        // to errorMsg.
        IDataUtil.put(idc, "errorMessage", msg.getLocalizedMessage(InvokeState.getCurrentLocale()));

        IData[] ierrors = new IData[]{errorMsg};
        IDataUtil.put(bdc, "errors", ierrors);
        IDataUtil.put(idc, "isSuccessful", "false");

        return badResult;
    }

    /**
     * delete channel or type definition
     * @param record
     * @param alias
     */
    public static void deleteOnProvider(NSRecord record, UMConnectionAlias alias){
        EventDescription ed = record.getEventDescription();
        SyncState syncStatus = SyncStateManager.current().getSyncState(record.getNSName());

        deleteOnProvider(ed,syncStatus,alias);
    }

    /**
     * delete channel or type definition
     * @param ed
     * @param syncStatus
     * @param alias
     */
    public static void deleteOnProvider(EventDescription ed, SyncState syncStatus, UMConnectionAlias alias){
        // A value of -1 means no sync state was found, and that case proceeds to deletion.
        int status = -1;
        //determine the sync status before the node was deleted
        if(syncStatus != null){
        	status = syncStatus.getStatus();
        	// The sync state is destroyed even when the channel is kept or the deletion fails.
        	syncStatus.destroy();
        }

        //verify that node must be deleted
        if(status == 5){
        	return;
        }
        // With a shared client prefix other clients may rely on the channel, so it is only logged
        // and never deleted.
        if(alias.isClientPrefixShared()){
    		//Shared client prefix: the channel is not deleted
            JournalLogger.logInfo(107,
                    153);
		}else if(alias.isConnected()){
			try{
				if(alias.deleteChannel(ed)){
					JournalLogger.logInfo(100,
							153,
							new String[]{alias.formatChannelName(ed.getBrokerEventTypeName().toString()),
										 alias.getName()});

				}else{
						JournalLogger.logWarning(103,
								153,
								new String[]{alias.formatChannelName(ed.getBrokerEventTypeName().toString()),
											 alias.getName()});
				}
			}catch(MessagingSubsystemException e){
				Server.logError(e);
				JournalLogger.logWarning(101,
										 153,
										 new String[]{alias.formatChannelName(ed.getBrokerEventTypeName().toString()),
												 	  alias.getName(),
													  e.toString()});
			}
       }else{
    	   // When the alias is disconnected, nothing is deleted and the skip is logged.
    	   JournalLogger.logInfo(102,
    							 153,
    							 new String[]{alias.formatChannelName(ed.getBrokerEventTypeName().toString()),
    									 	      alias.getName()});
       }
    }
}
