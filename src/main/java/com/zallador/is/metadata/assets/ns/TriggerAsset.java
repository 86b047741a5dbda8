/*
 * Exposes a trigger's conditions as the assets a routing rule refers to. The service each
 * condition invokes becomes a triggered asset, and the documents each condition subscribes to
 * become subscribed-to assets. Both lists are rebuilt from the trigger's conditions on every call.
 * A trigger whose condition array is null yields empty lists.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.assets.Asset;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.ICondition;
import com.wm.msg.JoinCondition;
import com.wm.msg.SimpleCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*This class represents triggers configured on WebMethods ISServer*/
public class TriggerAsset extends NSBrokerLocalTriggerAsset {

    private final Trigger _trigger;

    public TriggerAsset(Trigger trigger, com.wm.app.b2b.server.Package packag) {
        super(trigger, packag);
        _trigger = trigger;
    }

    public ArrayList<NSServiceAsset> getServices() {
        // create the Asset for each service in trigger's conditions
        ArrayList<NSServiceAsset> svcAssets = new ArrayList<NSServiceAsset>();
        ICondition[] conditions = _trigger.getConditions();
        if (conditions != null) {
            for (ICondition condition : conditions) {
                NSName svcName = condition.getServiceName();
                // The service's package is not looked up, so each service asset is created with a
                // null package.
                com.wm.app.b2b.server.Package svcPkg = null;
                NSServiceAsset svcAsset = new NSServiceAsset(svcName, svcPkg);
                // Several conditions may invoke the same service; contains relies on
                // NSServiceAsset equality to keep one entry per service.
                if (!svcAssets.contains(svcAsset)) {
                    svcAssets.add(svcAsset);
                }
            }
        }
        return svcAssets;
    }

    public ArrayList<Asset> getTriggersAssets() {
        return new ArrayList<Asset>(getServices());
    }

    public ArrayList<NSRecordAsset> getDocumentTypes() {
        ArrayList<NSRecordAsset> docTypeAssets = new ArrayList<NSRecordAsset>();
        ICondition[] conditions = _trigger.getConditions();
        if (conditions == null) {
            return docTypeAssets;
        }
        for (ICondition condition : conditions) {
            List<String> docList = null;
            if (condition instanceof JoinCondition) {
                String[] docs = ((JoinCondition) condition).getDocumentArray();
                // A join with an empty document array adds nothing, the same as a null array.
                if (docs != null && docs.length > 0) {
                    docList = Arrays.asList(docs);
                }
            } else if (condition instanceof SimpleCondition) {
                docList = ((SimpleCondition) condition).getSubscriptionEntries();
            }
            if (docList != null) {
                for (String doc : docList) {
                    // Each document name is wrapped in a new NSRecord in the current namespace,
                    // named from the string and given a null package. Names repeated across
                    // conditions are not merged here, unlike in getServices.
                    NSRecord nsrec = new NSRecord(com.wm.app.b2b.server.ns.Namespace.current(), doc, 0);
                    nsrec.setNSName(NSName.create(doc));
                    NSRecordAsset doctypeAsset = new NSRecordAsset(nsrec, null);
                    docTypeAssets.add(doctypeAsset);
                }
            }
        }
        return docTypeAssets;

    }

    public ArrayList<Asset> getSubscribesToAssets() {
        return new ArrayList<Asset>(getDocumentTypes());
    }
}
