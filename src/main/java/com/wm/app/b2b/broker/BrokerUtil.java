package com.wm.app.b2b.broker;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.BrokerException;

import com.wm.app.b2b.broker.conv.RecordToETDConverter;
import com.wm.app.b2b.broker.conv.TypeCoderException;
import com.wm.app.b2b.broker.sync.BrokerSynchronizer;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.data.IData;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.Namespace;
import com.wm.util.Name;

import java.util.ArrayList;
import java.util.Arrays;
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
            result = RecordToETDConverter.convert(def, name, record);
            client.setEventAdminTypeDef(def);
        } catch (BrokerException e) {
            throw new TypeCoderException(e);
        }
        EventDescription ed = EventDescription.create(pdtAliasName, eventTypeName, timeToLive, storageType);
        NSRecordUtil.transform(record, ed);
        record.register();
        try {
            addToCanPublishList(name);
            addToCanSubscribeList(name);
        } catch (BrokerException e) {
            throw new TypeCoderException(e);
        }
        return result;
    }

    public static void addToCanPublishList(String eventTypeName) throws BrokerException {
        changeList(eventTypeName, true, true);
    }

    public static void addToCanSubscribeList(String eventTypeName) throws BrokerException {
        changeList(eventTypeName, false, true);
    }

    public static void deleteFromCanPublishList(String eventTypeName) throws BrokerException {
        changeList(eventTypeName, true, false);
    }

    public static void deleteFromCanSubscribeList(String eventTypeName) throws BrokerException {
        changeList(eventTypeName, false, false);
    }

    private static void changeList(String eventTypeName, boolean publish, boolean add) throws BrokerException {
        BrokerAdminClient admin = BrokerSynchronizer.current().getAdminClient();
        BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
        if (admin == null || btf == null || eventTypeName == null) {
            return;
        }
        String group = btf.getClientGroup();
        synchronized (BrokerUtil.class) {
            String[] current = publish ? admin.getClientGroupCanPublishList(group) : admin.getClientGroupCanSubscribeList(group);
            List<String> names = new ArrayList<String>();
            if (current != null) {
                names.addAll(Arrays.asList(current));
            }
            boolean present = names.contains(eventTypeName);
            if (add == present) {
                return;
            }
            if (add) {
                names.add(eventTypeName);
            } else {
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
}
