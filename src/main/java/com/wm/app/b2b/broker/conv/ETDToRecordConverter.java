package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerUnknownEventTypeException;

import com.wm.app.b2b.broker.BrokerUtil;
import com.wm.app.b2b.broker.resources.ConverterExceptionBundle;
import com.wm.app.b2b.broker.sync.SyncException;
import com.wm.app.b2b.broker.sync.SyncState;
import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;
import com.wm.util.LocalizedException;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.IOException;
import java.util.Vector;

/**
 * Class to build NSRecords from Broker definitions.
 */
public class ETDToRecordConverter extends Converter
{
	/**
	 * Every generated publishable record gets an optional envelope field under this name,
	 * referencing the record below.
	 */
	static final String	ENV_FIELD_NAME	       = "_env";
	static final NSName	ENV_NSNAME		       = NSName.create("pub.publish:envelope");
	static final String	SCHEMA			       = "schema";
	static final String	RECORD			       = "record";
	static final String	WMPRIVATE		       = "WmPrivate";   

	public IData convert(String EventTypeName, Namespace ns, String pkgName, String interfaceName, String name,
			boolean overwrite) throws TypeCoderException, SyncException
	{
		return convert(EventTypeName, ns, pkgName, interfaceName, name, overwrite, null);
	}	
	
    public IData convert(String EventTypeName, Namespace ns, String pkgName, String interfaceName, String name,
			boolean overwrite, String originURI) throws TypeCoderException, SyncException
	{
		BrokerAdminClient client = getClient();
        
		return convert(client, EventTypeName, ns, pkgName, interfaceName, name, overwrite, originURI);
	} // convert()   
	
	public static IData convert(BrokerAdminClient client, String EventTypeName, Namespace ns, String pkgName, String interfaceName, String name,
			boolean overwrite) throws TypeCoderException
	{
		return convert(client, EventTypeName, ns, pkgName, interfaceName, name, overwrite, null);
	} // convert()

	/**
	 * Prefers the infoset stored on the event type; only when none can be read is the record
	 * rebuilt from the type definition.
	 */
	public static IData convert(BrokerAdminClient client, String EventTypeName, Namespace ns, String pkgName, String interfaceName, String name,
			boolean overwrite, String originURI) throws TypeCoderException
	{
		RecordContext context = new RecordContext(); 

		// make sure the event type is in the local broker's
		// CanPublish and CanSubscribe lists
		try
		{
			// Registration in both lists happens before the definition lookup, so it still takes
			// effect if that lookup later fails.
			BrokerUtil.addToCanPublishList(EventTypeName);
			BrokerUtil.addToCanSubscribeList(EventTypeName);
		}
		catch (Exception spe)
		{
			throw new TypeCoderException(spe);
		} 
		
		BrokerAdminTypeDef def;
		int timeToLive;
		int storgeType;
		String comment;

		// get the event type definition and the event type 
		// description attributes for the source event type
		try
		{
			def = client.getEventAdminTypeDef(EventTypeName);

			timeToLive = def.getTimeToLive();
			// map the broker storage type to the event description storage type
			storgeType = (def.getStorageType() == 1) ? 0 : 1;
			comment = def.getDescription();
		}
		catch (BrokerUnknownEventTypeException bue)
		{
			// When the event type no longer exists, any cached sync state for the target node is
			// discarded before failing.
			NSName nsname = NSName.create(interfaceName, name);
			SyncState state = SyncStateManager.current().getSyncState(nsname);

			if (state != null)
			{
				state.destroy();
			}

			context.setUnsuccesful();
			throw new TypeCoderException(bue);
		}
		catch (BrokerException e)
		{
			context.setUnsuccesful();
			throw new TypeCoderException(e);
		}

		// we already have the def if we get this far so try to get the infoset definition 
		// to add to the overwrite process. If it is there than we'll use it else nevermind
		// we already have the def
		try
		{
			// A BrokerException here is ignored on purpose so the definition-based path below is
			// used instead.
			BrokerEvent infoSet = client.getEventTypeInfoset(EventTypeName, "is");
			if (infoSet != null)
			{
				return creatNodeFromDef(infoSet, ns, pkgName, interfaceName, name, context, timeToLive, storgeType,
						overwrite, originURI);
			}
		}
		catch (BrokerException e)
		{
			// do nothing; 
		}

		Name evdName = Name.create(EventTypeName);
		EventDescription evd = EventDescription.create(evdName, timeToLive, storgeType);

		// find the last colon
		int index = EventTypeName.lastIndexOf(':');
		// An explicit name wins; otherwise the text after the last colon is used, e.g. "a:b:Order"
		// gives "Order", and a name without a colon is kept whole.
		EventTypeName = (name != null) ? name : EventTypeName.substring(index + 1);

		String pathName = Strings.cat(interfaceName, ":", EventTypeName);
		NSName nsName = NSName.create(pathName);
		NSRecord record = new NSRecord(ns, EventTypeName, 0);
		record.setNSName(nsName);

		if (comment != null)
		{
			record.setComment(comment);
		}

		NSRecordUtil.transform(record, evd);
		record = RecordFieldBuilder.build(ns, record, def, context, "", true);

		try
		{
			NSRecord envelope = (NSRecord)ns.getNode(ENV_NSNAME);
			NSRecordRef envRef = new NSRecordRef(ns, ENV_FIELD_NAME, envelope, 0);
			// Optional is set on the reference itself, after it wraps the envelope record.
			envRef.setOptional(true); // set optional after wrapping in NSRecordRef
			// An existing field with the envelope name is an error rather than being replaced.
			if (record.getFieldByName(ENV_FIELD_NAME) != null)
			{
				throw new TypeCoderException(ConverterExceptionBundle.class, ConverterExceptionBundle.ENV_FIELD_ALREADY_EXISTS, null, nsName.toString());
			}

			record.addField(envRef);
		}
		catch (Exception nse)
		{
			throw new TypeCoderException(nse);
		}

		// set the package name of the node before put into the corresponding ns &
		// created it in the filesystem.
		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(pkgName);
		record.setPackage(pkg);

		try
		{
			record.setOriginURI(originURI);
			// Records with an origin URI are marked not modifiable.
			if (originURI != null)
			{
				record.setModifiable(false);
			}
			
			// Only when registration is refused is the node put directly and written to node.ndf
			// in the package store.
			if (!ns.registerRecord(record))
			{
				ns.putNode(record);
				Values val = new Values();

				// Create the values object for the field
				val.put(RECORD, record.getValues());
				pkg.getStore().addToNode(nsName, "node.ndf", val);
			}

			SyncStateManager.current().getSyncState(nsName).reset();

			// lock the record node
			try
			{
				// Lock failure is ignored; the record is already stored at this point.
				NSLockManager.lockNode(nsName.toString());
			}
			catch (Exception e)
			{
				// do nothing. We should probably warn here but we don't have a warning yet
			}
		}
		catch (Exception e)
		{
			throw new TypeCoderException(e);
		}

		return context.packageResult();
	} // convert()

	/**
	 * Index 0 of the built nodes is the publishable record and is written last; indexes 1 and up
	 * are its dependent records and schemas.
	 */
	static IData creatNodeFromDef(BrokerEvent infoSet, Namespace ns, String pkgName, String ifcName, String name,
			RecordContext context, int timeToLive, int storgeType, boolean overwrite, String originURI) throws TypeCoderException
	{
		NSNode[] records = BrokerUtil.creatNodeFromDef(ns, infoSet, pkgName, ifcName, name);
		com.wm.app.b2b.server.Package pkg = null;
		Vector newRefs = new Vector(4);
		int len = records.length;
		Vector history = new Vector(4);
		Vector overwriteNodes = new Vector(4);
		NSName nsName;
		NSNode currentNode;
		String nsNameStr;
		// Read before the null check below, so a null array fails here rather than being skipped.
		NSName pubRecName = records[0].getNSName();
		IDataCursor idc;
		NSType nsType = null;
		String[] ra;
		String nsTypeName = RECORD;
		if(records != null)
		{
			for(int i = 0; i < len; i++)
			{
				if(records[i] != null)
				{
					nsName = records[i].getNSName();
					
					// Write access to the interface is only checked for nodes that do not yet
					// exist; the first failure stops everything with an error result.
					if(ns.getNode(nsName) == null)
					{
						// new node, so don't require write permission on existing node.						
						if(!ACLManager.writeAcl(nsName.getInterfaceName().toString()))
						{
							String user = null;
							
							if(InvokeState.getCurrentUser() != null)
								user = InvokeState.getCurrentUser().toString();
							
							String[] args = { nsName.toString(), user, nsName.getInterfaceName().toString() };
							context.addError(new LocalizedMessage(ConverterExceptionBundle.class, ConverterExceptionBundle.COULD_NOT_CREATE_NODE, null, args));
					        return context.packageResult();
						}	                
					}
				}
			}
		}	
		// check locks and ACLs when overwriting, otherwise make sure none of the nodes exist yet
		if(overwrite)
		{
			// When overwriting, private nodes come back nulled out and are skipped; a null array
			// means a lock failed and the error is already in the context.
			records = checkLocksNAcls(ns, records, context);
			if(records == null)
				return context.packageResult();
		}
		else
		{
			// Without overwrite, any existing dependent node aborts before anything is written;
			// index 0 is not checked here.
			for(int i = 1; i < len; i++)
			{
				nsName = records[i].getNSName();
				
				if (ns.getNode(nsName) != null)
				{
					context.addError(new LocalizedMessage(ConverterExceptionBundle.class, ConverterExceptionBundle.RECORD_ALREADY_EXIST, null, nsName.toString()));
					return context.packageResult();
				}
			}
		}
		
		try
		{
			for(int i = 1; i < len; i++)
			{
				if(records[i] != null)
				{
					nsName = records[i].getNSName();
					nsNameStr = nsName.toString();
					currentNode = ns.getNode(nsName);
	
					// The existing node is read before putNode replaces it so that its owning
					// package can be used.
					ns.putNode(records[i]);
	
					Values val = new Values();
					nsType = records[i].getNodeTypeObj();
									
					if(nsType.equals(com.wm.lang.ns.NSSchema.TYPE))
					{
						nsTypeName = SCHEMA;
						if(records[i] instanceof NSSchema)
						{							
							if(originURI != null)
							{
								((NSSchema)records[i]).setOriginURI(originURI);
								((NSSchema)records[i]).setModifiable(false);
							}
						}							
					}
					else
					{
						nsTypeName = RECORD;
						if(records[i] instanceof NSRecord)
						{							
							if(originURI != null)
							{
								((NSRecord)records[i]).setOriginURI(originURI);
								((NSRecord)records[i]).setModifiable(false);
							}
						}							
					}	
					
					// Create the values object for the field
					val.put(nsTypeName, records[i].getValues());
	
					try
					{
						if (currentNode != null)
						{
							String owpkgName = currentNode.getPackage().getName();
	
							pkg = PackageManager.getPackage(owpkgName);
	
							// Overwritten nodes are written back into the package that already
							// owned them and reported as "package/name".
							overwriteNodes.addElement(owpkgName + "/" + nsNameStr);
						}
						else
						{
							pkg = (com.wm.app.b2b.server.Package)records[i].getPackage(); //get the corresponding pkg from
															// the node
						}
						pkg.getStore().addToNode(nsName,
							"node.ndf", val);
	
						if (currentNode == null)
						{
							// Only newly created nodes are remembered, so a rollback deletes those
							// and never the overwritten ones.
							history.addElement(records[i]);// save for undo if failed to
															// update the parent.
							newRefs.addElement(nsNameStr);
						}
	
						// Releases the lock taken in checkLocksNAcls now that this node has been
						// written.
						if (NSLockManager.isLocked(nsNameStr))
						{
							NSLockManager.unLock(nsNameStr);
						}
					}
					catch (IOException e)
					{
						throw new NSException(e);
					}
				}
			}
			
			NSRecord pubRec = (NSRecord)records[0];

			if (originURI != null)
			{
				pubRec.setOriginURI(originURI);
				pubRec.setModifiable(false);
			}
			
			EventDescription ed = null;
			
			try
			{
				if(pubRec.getFieldByName(ENV_FIELD_NAME) == null)
				{
					NSRecord envelope = (NSRecord)ns.getNode(ENV_NSNAME);
					NSRecordRef envRef = new NSRecordRef(ns, ENV_FIELD_NAME, envelope, 0);
					envRef.setOptional(true); // set optional after wrapping in NSRecordRef
					
					pubRec.addField(envRef);
				}
			
				ed = pubRec.getEventDescription();
	
				// Storage type and time to live from the current definition replace those carried
				// by the infoset.
				if(ed != null)
				{
					ed.setStorageType(storgeType);
					ed.setTimeToLive(timeToLive);
				}            
			}
			catch (Exception nse)
			{
				throw new TypeCoderException(nse);
			}
	
			ns.putNode(pubRec);
	
			pkg = (com.wm.app.b2b.server.Package)pubRec.getPackage(); //get the corresponding pkg from the node

			Values value = new Values();

			// Create the values object for the field
			value.put(RECORD, pubRec.getValues());
	
			try
			{
				pkg.getStore().addToNode(pubRecName, "node.ndf", value);
				
				if(ed != null)
				{
					SyncStateManager.current().getSyncState(pubRec.getNSName()).reset();
				}
	
				// lock the publishable record node
				try
				{
					NSLockManager.lockNode(pubRecName.toString());
				}
				catch (Exception e)
				{
					// do nothing. We should probably warn here but we don't have
					// a warning yet
				}
			}
			catch (IOException ioe)
			{
				throw new NSException(ioe);
			}
		}
		catch(Exception e)
		{
			// delete all the new created records if failed to udpate parent.
			try
			{
				// On any failure, newly created nodes are deleted and their sync state is cleared;
				// delete errors are swallowed so the original cause is rethrown.
				for(int j = 0; j < history.size(); j++)
				{
					NSNode dnode = (NSNode)history.elementAt(j);
	
					ns.deleteNode(dnode);
	
					BrokerUtil.clearSyncState(dnode);// clear the cache
				}
			}
			catch(NSException nse)
			{}
			throw new TypeCoderException(e);
		}
		IData result = context.packageResult();
		idc = result.getCursor();
		// Adds the new node names and overwritten node names to the result for the caller.
		ra = new String[newRefs.size()];        
		newRefs.copyInto(ra);
	
		IDataUtil.put(idc, "newRefNodes", ra);
	
		ra = new String[overwriteNodes.size()];
		overwriteNodes.copyInto(ra);
	
		IDataUtil.put(idc, "overwriteNodes", ra);
		idc.destroy();    
		return result;
	} // creatNodeFromDef()

	/**
	 * Locks every existing dependent node except those whose write ACL group is WmPrivate, which
	 * are nulled out instead. On the first lock failure all locks taken so far are released and
	 * null is returned.
	 */
	private static NSNode[] checkLocksNAcls(Namespace ns, NSNode[] nodeArray, RecordContext context)
	{
		NSName nsname;
		String nsNameStr = null;
		Vector lockedNodes = new Vector();

		for(int i = 1; i < nodeArray.length; i++)
		{
			if (nodeArray[i] != null)
			{
				nsname = nodeArray[i].getNSName();
				nsNameStr = nsname.toString();

				if(ns.getNode(nsname) != null)
				{
					// only lock nodes whose write ACL group is not private
					if (!ACLManager.getWriteAclGroup(nsNameStr).equals(WMPRIVATE))
					{
						try
						{
							// if i can lock this record, add it to the list of locked ones
							// and continue. If i can't, unlock the ones already locked.
							if (NSLockManager.lockNode(nsNameStr))
							{
								lockedNodes.addElement(nsNameStr);
							}
							else
							{
								unLockNodes(lockedNodes);

								context.addError(new LocalizedMessage(ConverterExceptionBundle.class, ConverterExceptionBundle.COULD_NOT_LOCK_NODE, null, nsNameStr));
								return null;
							}
						}
						catch (LocalizedException le)
						{
							unLockNodes(lockedNodes);

							// The lock exception text is appended only when present, prefixed with
							// ": ".
							String leMsg = (le.getLocalizedMessage() != null) ? ": " + le.getLocalizedMessage() : "";
							String[] errMsg = { nsNameStr, leMsg };
							
							context.addError(new LocalizedMessage(ConverterExceptionBundle.class, ConverterExceptionBundle.COULD_NOT_LOCK_NODE, null, errMsg));
							return null;
						}
					}
					else
					{
						// if we have a private node, we don't want to create a new copy or attempt
						// the lock so just null out the entry in the array
						nodeArray[i] = null;
					}
				}
			}
		}

		return nodeArray;
	} // checkLocksNAcls()

	/**
	 * Releases locks in the order they were taken.
	 */
	private static void unLockNodes(Vector lockedNodes)
	{
		String nsName;

		// go through vector and unlock nodes
		for (int i = 0; i < lockedNodes.size(); i++)
		{
			nsName = (String)lockedNodes.elementAt(i);
			NSLockManager.unLock(nsName);
		}
	} // unLockNodes()
}
