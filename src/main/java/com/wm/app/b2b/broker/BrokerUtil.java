package com.wm.app.b2b.broker;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;

import com.wm.app.b2b.broker.conv.RecordToETDConverter;
import com.wm.app.b2b.broker.conv.TypeCoderException;
import com.wm.app.b2b.broker.sync.BrokerSynchronizer;
import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.data.IData;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.Namespace;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.RepositoryManager;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Helpers for the Broker side of publishable document types: creating the Broker event type of a
 * document type and keeping the event type in the can-publish and can-subscribe lists of the
 * server's client group.
 */
public class BrokerUtil {

    private BrokerUtil() {
    }

    /**
     * Creates (or replaces) the Broker event type of the document type and makes the document type
     * publishable under that name. Returns the result of the conversion (warnings).
     */
    public static IData creatEventTypeDef(Namespace ns, BrokerAdminClient client, Name eventTypeName, NSRecord record,
                                          int timeToLive, int storageType, String pdtAliasName) throws TypeCoderException {
        String name = eventTypeName.toString();
        IData result;
        try {
            BrokerAdminTypeDef def = new BrokerAdminTypeDef(name);
            // All Broker calls come first. If one fails, the document type is left as it was and
            // is not made publishable.
            result = RecordToETDConverter.convert(def, name, record);
            client.setEventAdminTypeDef(def);
            client.setEventTypeInfoset(name, IS_INFOSET, createInfoset(ns, record));
        } catch (BrokerException e) {
            throw new TypeCoderException(e);
        }
        EventDescription ed = EventDescription.create(pdtAliasName, eventTypeName, timeToLive, storageType);
        // The record is changed and registered only after the event type exists on the Broker.
        NSRecordUtil.transform(record, ed);
        record.register();
        // Failures on the lists are only logged, so a document type can be publishable while
        // missing from a list.
        addToCanPublishList(name);
        addToCanSubscribeList(name);
        return result;
    }

    public static void addToCanPublishList(String eventTypeName) {
        changeList(eventTypeName, true, true);
    }

    public static void addToCanSubscribeList(String eventTypeName) {
        changeList(eventTypeName, false, true);
    }

    public static void deleteFromCanPublishList(String eventTypeName) {
        changeList(eventTypeName, true, false);
    }

    public static void deleteFromCanSubscribeList(String eventTypeName) {
        changeList(eventTypeName, false, false);
    }

    /**
     * Adds the event type to, or removes it from, the can-publish or can-subscribe list of the
     * server's client group. Broker failures are logged: the lists only grant permissions, and
     * the document type itself stays usable.
     */
    private static void changeList(String eventTypeName, boolean publish, boolean add) {
        try {
            changeListOnBroker(eventTypeName, publish, add);
        } catch (BrokerException e) {
            JournalLogger.logError(1, 97, e.toString());
        }
    }

    private static void changeListOnBroker(String eventTypeName, boolean publish, boolean add) throws BrokerException {
        BrokerAdminClient admin = BrokerSynchronizer.current().getAdminClient();
        BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
        // Without an admin client or Broker transport, nothing is changed, and no error is raised.
        if (admin == null || btf == null || eventTypeName == null) {
            return;
        }
        String group = btf.getClientGroup();
        // Reading, editing and writing back a list is not atomic on the Broker. The lock
        // serializes only the changes made from this server.
        synchronized (BrokerUtil.class) {
            String[] current = publish ? admin.getClientGroupCanPublishList(group) : admin.getClientGroupCanSubscribeList(group);
            List<String> names = new ArrayList<String>();
            if (current != null) {
                names.addAll(Arrays.asList(current));
            }
            boolean present = names.contains(eventTypeName);
            // An add of a present name, or a removal of an absent one, leaves the list as it was
            // and sends nothing.
            if (add == present) {
                return;
            }
            if (add) {
                names.add(eventTypeName);
            } else {
                // Only the first occurrence is removed.
                names.remove(eventTypeName);
            }
            String[] updated = names.toArray(new String[names.size()]);
            if (publish) {
                admin.setClientGroupCanPublishList(group, updated);
            } else {
                admin.setClientGroupCanSubscribeList(group, updated);
            }
        }
    }

    /**
     * Removes the Broker synchronization state kept for a document type (used when the node
     * was deleted, so the state manager no longer finds it). Failures are logged.
     */
    public static void clearSyncState(NSNode node) {
        if (node == null || node.getNSName() == null) {
            return;
        }
        IRepository session = null;
        try {
            session = RepositoryManager.getCurrent().getDefaultRepoLogon();
            IRepoDirectory root = session.getRootDirectory();
            // With no synchronization states stored at all, there is nothing to clear.
            if (!root.containsKey(SyncStateManager.KEY_ROOT_CONTEXT)) {
                return;
            }
            IRepoDirectory states = root.getDirectory(SyncStateManager.KEY_ROOT_CONTEXT);
            String key = node.getNSName().toString();
            // The repository logon is shared, so the check, delete and commit are done under its
            // lock.
            synchronized (session) {
                if (states.containsKey(key)) {
                    states.delete(key);
                    // The commit happens only when something was deleted.
                    session.commit();
                }
            }
        } catch (Exception e) {
            try {
                if (session != null) {
                    // Rollback failures are ignored, so that the original error is the one logged.
                    session.rollback();
                }
            } catch (Exception ignore) {
            }
            JournalLogger.logError(1, 97, e.toString());
        }
    }

    /** Name of the infoset of an event type that holds the IS definition of its document type. */
    public static final String IS_INFOSET = "is";

    /** Field of the IS infoset: the node definitions (node.ndf values as IData XML). */
    public static final String INFOSET_NODES = "nodes";

    /**
     * The IS infoset of a document type: its definition followed by those of the document
     * types it references (each once), so another server can rebuild them.
     */
    static BrokerEvent createInfoset(Namespace ns, NSRecord record) throws BrokerException, TypeCoderException {
        List<NSRecord> nodes = new ArrayList<NSRecord>();
        // The document type itself is always entry 0. creatNodeFromDef relies on this position.
        nodes.add(record);
        collectReferences(ns, record, nodes, new IdentityHashMap<NSRecord, Boolean>());
        IDataXMLCoder coder = new IDataXMLCoder();
        String[] defs = new String[nodes.size()];
        try {
            for (int i = 0; i < defs.length; i++) {
                Values v = nodes.get(i).getValues();
                if (nodes.get(i).getNSName() != null) {
                    // The full name is stored because the receiving side can rebuild the names of
                    // referenced types only from this field.
                    v.put("node_nsName", nodes.get(i).getNSName().getFullName());
                }
                defs[i] = new String(coder.encodeToBytes(v), "UTF-8");
            }
        } catch (IOException e) {
            throw new TypeCoderException(e);
        }
        BrokerEvent infoset = new BrokerEvent(null, IS_INFOSET);
        infoset.setStringSeqField(INFOSET_NODES, defs);
        return infoset;
    }

    private static void collectReferences(Namespace ns, NSRecord rec, List<NSRecord> nodes, IdentityHashMap<NSRecord, Boolean> seen) {
        // The identity map stops cycles of records that refer to each other, or to themselves.
        if (rec == null || seen.put(rec, Boolean.TRUE) != null) {
            return;
        }
        NSField[] fields = rec.getFields();
        for (int i = 0; fields != null && i < fields.length; i++) {
            NSField f = fields[i];
            if (f instanceof NSRecordRef) {
                NSName target = ((NSRecordRef) f).getTargetName();
                NSNode n = target == null || ns == null ? null : ns.getNode(target);
                // Referenced types are added once each, in the order they are first found, and
                // then their own references are collected.
                if (n instanceof NSRecord && !nodes.contains(n)) {
                    nodes.add((NSRecord) n);
                    collectReferences(ns, (NSRecord) n, nodes, seen);
                }
            } else if (f instanceof NSRecord) {
                collectReferences(ns, (NSRecord) f, nodes, seen);
            }
        }
    }

    /**
     * The IS nodes described by the IS infoset of an event type, in the package pkgName: the
     * document type first, named ifcName:name, then the document types it references under
     * their own names.
     */
    public static NSNode[] creatNodeFromDef(Namespace ns, BrokerEvent infoSet, String pkgName, String ifcName, String name)
            throws TypeCoderException {
        String[] defs;
        try {
            // On failure to read the field, a Broker error comes back as a TypeCoderException.
            defs = infoSet.getStringSeqField(INFOSET_NODES, 0, -1);
        } catch (BrokerException e) {
            throw new TypeCoderException(e);
        }
        // An infoset without definitions gives an empty array, not null.
        if (defs == null || defs.length == 0) {
            return new NSNode[0];
        }
        // With no package named, the nodes are left without a package.
        NSPackage pkg = pkgName == null ? null : com.wm.app.b2b.server.PackageManager.getPackage(pkgName);
        IDataXMLCoder coder = new IDataXMLCoder();
        NSNode[] nodes = new NSNode[defs.length];
        try {
            for (int i = 0; i < defs.length; i++) {
                if (defs[i] == null) {
                    // A null definition leaves a null slot in the result, so indexes still match
                    // the infoset.
                    continue;
                }
                Values v = Values.use(coder.decodeFromBytes(defs[i].getBytes("UTF-8")));
                NSRecord rec = NSRecord.createRecord(ns, v);
                NSName nsName;
                if (i == 0) {
                    // Entry 0 always gets the caller's name, whatever name was stored for it.
                    nsName = NSName.create(ifcName, name);
                } else {
                    String stored = v.getString("node_nsName");
                    // A referenced type stored without a name keeps whatever name createRecord
                    // gave it.
                    nsName = stored == null ? null : NSName.create(stored);
                }
                if (nsName != null) {
                    rec.setNSName(nsName);
                }
                if (pkg != null) {
                    rec.setPackage(pkg);
                }
                nodes[i] = rec;
            }
        } catch (IOException e) {
            throw new TypeCoderException(e);
        }
        return nodes;
    }
}
