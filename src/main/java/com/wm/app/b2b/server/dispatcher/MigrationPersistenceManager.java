package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.store.IConsumer;
import com.wm.app.store.IEndPoint;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.ITSFactory;
import com.wm.app.store.TSException;
import com.wm.app.store.TransientStoreFactory;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.driver.data.fs.FSData;
import com.wm.util.JournalLogger;

import java.util.Properties;

/**
 * The Migration Persistence Manager copies the messages found in the trigger
 * store into a separate migration store ("601to61MigrationStore"). From there
 * the messages are loaded into SimpleQueues (the same SimpleQueues used by the
 * system in normal processing).
 *
 * Once all migration stores are empty, they are deleted together with their
 * files and the migration is marked complete.
 *
 * This Manager is only engaged when Exactly Once processing is supported.
 */
public class MigrationPersistenceManager {

    private static final boolean _debug = false;

    static private ITSFactory migFactory = null;
    static private IConsumer migConsumer = null;
    
    static private Properties props = null;
    
    public static void migrate() throws PersistenceException
    {
        // if engine not configured for migration, return
        if (!Configurator.isExactlyOnceSupported())
            return;

        // if migration is known complete, return
        if (Configurator.getMigratingState() == 3)
            return;

        // if state of migration is unknown, return
        if (Configurator.getMigratingState() == 0)
            return;

        try {
            // create the message store properties
            setMigStoreProperties();
            // Order matters here. The factory is built from props, and the consumer is looked up
            // through the factory.
            setMigFactory();
            setMigConsumer();

            // At this point, we have a Consumer. If we're in the state of
            // just completed the registration of the Consumer, and haven't yet
            // copied any messages, do the copy.
            if ( Configurator.getMigratingState()==1 )
            {
                copyStores();
                // The state moves to 2 only after every store has been copied. If copyStores
                // throws, the state stays 1 and the next call repeats the copy into the existing
                // migration stores.
                Configurator.setMigratingState(2);
            }

            // at this point, all stores should have been copied;
            // walk each store and verify that there's nothing left;
            // destroy any and all that are empty
            IMessageStore[] stores = migConsumer.getMessageStores();
            // Only empty stores are stopped, closed and deleted. Stores that still hold messages
            // stay, and a later call deletes them once they are empty.
            for ( int i=0; stores!=null && i<stores.length; i++ ) {
                if ( stores[i].isEmpty() ) {
                    stores[i].stop();
                    stores[i].close();
                    migConsumer.deleteMessageStore( stores[i].getId() );
                }
            }

            // if there are no stores left, the migration is complete
            stores = migConsumer.getMessageStores();
            // Both null and zero length mean no migration stores remain. Only then is the factory
            // shut down and the migration marked complete.
            if ( stores==null || stores.length==0 ) {
                migConsumer.close();
                migFactory.stop();
                migFactory.close();

                // Now destroy the files created for the migration.
                FSData.delete(props);

                // Clearing these makes copyToQueues throw and makes getInfo skip store details
                // after completion.
                migFactory = null;
                migConsumer = null;

                Configurator.setMigratingState(3);
                JournalLogger.logInfo(97, 98);
            }
        }
        catch ( Exception e ) {
            Server.logError(e);
            // Any failure is logged and rethrown wrapped. The migration state keeps its last
            // stored value, so the next call resumes from there.
            throw new PersistenceException(e);
        }
    }
    
    static void copyStores() throws TSException
    {
        JournalLogger.logDebugPlus(2, 98, 98);

        // get the current trigger consumer
        IConsumer tconsumer = PersistenceManager.getTriggerConsumer();

        // get the list of messagestore names
        String[] tlist = tconsumer.getMessageStoreList();
        for ( int i=0; i<tlist.length; i++ ) {
            // variables for tracking message transfer
            boolean done;
            IMessageStore out;
            IMessageStore in;
            int count;
            String storeName = tlist[i];
            in = null;
            if ( tconsumer.messageStoreExists(storeName) ) {
                // get access to the inbound message store
                in = tconsumer.getMessageStore(storeName);

                if ( !in.isEmpty() ) {
                    // only copy messages if there are any
                    out = null;
                    // An earlier run may have already created this migration store before failing.
                    // Reusing it keeps the messages copied by that run.
                    if ( migConsumer.messageStoreExists(storeName) ) {
                        // we've created an outbound (migration) store for the
                        // inbound, so get access to it
                        out = migConsumer.getMessageStore(storeName);
                    }
                    else {
                        // create an outbound (migration) store for the inbound
                        // and get access to it
                        out = migConsumer.createMessageStore(storeName, (byte) 2);
                    }

                    done = false;
                    count = 0;
                    while ( !done ) {
                        // pick up next message
                        Object[] msgs = in.getMessages(1);
                        if ( msgs==null || msgs.length==0 ) {
                            // if no more messages, we're done
                            done = true;
                        }
                        else {
                            // for a found message, copy it to the outbound
                            // (migration) store
                            count++;
                            DispatcherMessage dm = (DispatcherMessage)msgs[0];
                            String msgId = dm.getMsgID();
                            // The message is persisted to the migration store before it is acked
                            // in the trigger store. A failure between the two steps leaves the
                            // message in both stores, so it can be duplicated but is not lost.
                            // Reversing the order could lose it.
                            out.persist(msgId, 0L, dm);

                            // now ack it in the inbound store (so next time
                            // we won't get it)
                            in.ackMessage(msgId);
                        }
                    }
    
                    if ( count>0 ) {
                        Object parms[] = new Object[2];
                        parms[0] = storeName;
                        parms[1] = new Integer(count);
                        JournalLogger.logInfo(92, 98, parms);
                    }
                }
            }
        }

        JournalLogger.logDebugPlus(2, 99, 98);
    }

    static void setMigConsumer() throws TSException
    {
        // get the current trigger consumer
        IConsumer tc = PersistenceManager.getTriggerConsumer();

        // create a new consumer in our migratory store to correspond
        // to those found in the persistent store
        String cid = tc.getId();
        IEndPoint ep = tc.getEndpoint();
        String id = ep.getId();
        IEndPoint migep = null;
        // Endpoint and consumer ids copy those of the trigger consumer. Existing ones are reused,
        // so repeated calls see the migration stores created earlier.
        if ( migFactory.endpointExists(id) ) {
            migep = migFactory.getEndpoint(id);
        }
        else {
            migep = migFactory.createEndpoint(id);
        }
        if ( migep.consumerExists(cid) ) {
            migConsumer = migep.getConsumer(cid);
        }
        else {
            migConsumer = migep.createConsumer(cid, (byte) 2);
        }
    }

    static void setMigFactory() throws TSException
    {
        // get the migration trigger store
        migFactory = TransientStoreFactory.create(props, 1);
    }

    /**
     * Method to set all the message store properties related to the
     * migration trigger store. The properties are taken from the current
     * trigger store, except that the store directory (fsdata.dbName) is
     * replaced by the migration store directory.
     */
    static void setMigStoreProperties()
    {
        // get the current trigger store
        IData factoryData = PersistenceManager.getTriggerStore();

        // set the properties to be used for our transient store -- the
        // parameters will all come from the old store (but not the directory
        // labeled as fsdata.dbName)
        props = new Properties();
        IDataCursor currentTSCr = factoryData.getCursor();
        // get persistence mode of old store
        String ptype = "persistent";
        // If no PERSISTENCEMODE entry exists, the store is treated as persistent.
        if ( currentTSCr.first("PERSISTENCEMODE") ) {
            ptype = (String)currentTSCr.getValue();
        }
        
        // only persistent stores can be migrated; volatile stores are not supported
        if("persistent".equals(ptype)) {
            // if this store is persistent, get the properties for the store types
            IData properties = null;
            // Without a PROPERTIES entry, props stays empty.
            if ( currentTSCr.first("PROPERTIES") ) {
                properties = (IData)currentTSCr.getValue();
                IDataCursor propCr = properties.getCursor();
                while ( propCr.next() ) {
                    String key = propCr.getKey();
                    Object value = propCr.getValue();
                    // Replacing fsdata.dbName points the migration store at its own directory,
                    // apart from the trigger store. FSData.delete(props) later removes that
                    // directory.
                    if ( "fsdata.dbName".equals(key) ) {
                        // set a new directory for our migration store
                        value = "601to61MigrationStore";
                    }
                    props.put(key, value);
                }
            }
        }
        else if("volatile".equals(ptype)) {
            // A volatile trigger store cannot be migrated. Any mode other than persistent or
            // volatile leaves props empty and throws nothing.
            throw new UnsupportedOperationException();
        }
    }
    
    public static void copyToQueues() throws PersistenceException
    {
        // if not in the copied state, return
        if (Configurator.getMigratingState() != 2)
            return;
            
        // Both must have been set by migrate() earlier in this process. Otherwise state 2 cannot
        // be served.
        if ( migFactory == null ) {
            throw new PersistenceException();
        }
        if ( migConsumer == null ) {
            throw new PersistenceException();
        }

        JournalLogger.logDebugPlus(2, 100, 98);
        try {
            // we'll walk store of store names, and populate the queues
            // from those stores
            String[] storeNames = migConsumer.getMessageStoreList();

            // for each store, load it into a queue
            for ( int i=0; i<storeNames.length; i++ ) {
                // get the next store and the SimpleQueue associated with it
                String sn = storeNames[i];
                IMessageStore store = migConsumer.getMessageStore(sn);
                // Each migration store feeds the trigger queue of the same name.
                SimpleQueue queue = PersistenceManager.createSimpleTriggerQueue(sn);

                // until we're empty of messages, load the queue
                boolean done = false;
                while ( !done ) {
                    // get the next message from the store
                    Object[] msgs = store.getMessages(1);
                    if ( msgs==null || msgs.length==0 ) {
                        done = true;
                    }
                    else {
                        DispatcherMessage dm = (DispatcherMessage)msgs[0];

                        // set the data source field so we'll know where to
                        // ack it when ready
                        dm.setDataSource(sn);

                        // and put it in the regular trigger queue
                        queue.put(dm);
                    }
                }
            }
        }
        catch ( Exception e ) {
            // Errors are logged but not thrown, so some queues may already hold messages while
            // others were never loaded.
            Server.logError(e);
        }
        JournalLogger.logDebugPlus(2, 101, 98);
    }

    public static void ackMessage(DispatcherMessage dm)
    {
        try {
            // we know where this message is to be acked; pick up that store
            // and ack the message in it
            String sn = dm.getDataSource();
            // A message with no data source did not come from a migration store, and nothing is
            // acked.
            if ( sn!=null ) {
                // This relies on migConsumer still being set. Any failure, including a missing
                // consumer, is only logged.
                IMessageStore store = migConsumer.getMessageStore(sn);
                store.ackMessage(dm.getMsgID());
            }
        }
        catch ( Exception e ) {
            Server.logError(e);
        }
    }

    /**
     * method for the statistics object
     * @return the migration state and the size of each migration store
     */
    public static IData getInfo() {
        IData info = IDataFactory.create();
        IDataCursor ic = info.getCursor();
        IDataUtil.put(ic, "state", String.valueOf(Configurator.getMigratingState()));
        // Store sizes are reported only while a migration consumer is open. After completion only
        // the state is returned.
        if ( migConsumer != null ) {
            IData storeInfo = IDataFactory.create();
            IDataCursor sic = storeInfo.getCursor();
            try {
                String[] storeNames = migConsumer.getMessageStoreList();
                for ( int i=0; i<storeNames.length; i++ ) {
                    // get the next store and record its size
                    String sn = storeNames[i];
                    IMessageStore store = migConsumer.getMessageStore(sn);
                    // Sizes are stored as strings. A failure on one store ends the listing,
                    // leaving the stores recorded so far.
                    IDataUtil.put(sic, sn, String.valueOf(store.getMsgStoreSize()));
                }
            }
            catch ( Exception e ) {
                // silently ignore errors
            }
            // Each cursor is destroyed once filling ends, and the IData stays usable.
            sic.destroy();
            IDataUtil.put(ic, "storeInfo", storeInfo);
        }
        ic.destroy();
        return info;
    }
}
