package com.wm.app.b2b.server.indoubtresolver.impl;

import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.indoubtresolver.IFeatureValueGetter;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ValueRetrievalException;
import com.wm.app.b2b.server.resources.InDoubtExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.IMessage;
import com.wm.util.Values;

import java.util.HashMap;

/**
 * Asks the trigger's document resolver service whether an in-doubt document is new: the service
 * (R_S_NAME) is invoked as the trigger user with the document, its UUID, the transport and the
 * trigger name, and returns status NEW, DUPLICATE or IN_DOUBT and an optional message, which is
 * passed on as SVC_MESSAGE.
 */
public class ServiceExecutionValueGetter implements IFeatureValueGetter {

    public String getValue(HashMap values) throws ValueRetrievalException {
        // The service name is required. A missing map or name fails before anything is invoked.
        if (values == null || values.get(RedeliveryCountInDoubtResolver.RES_SVC_NAME) == null) {
            throw new ValueRetrievalException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.EXCEPTION_EXECUTING_SERVICE,
                    "", String.valueOf(InDoubtExceptionBundle.NULL_ARGUEMENTS));
        }
        String svc = (String) values.get(RedeliveryCountInDoubtResolver.RES_SVC_NAME);
        IData input = IDataFactory.create();
        IDataCursor ic = input.getCursor();
        Object doc = values.get(RedeliveryCountInDoubtResolver.DOCUMENT);
        // The service gets a "document" only when the document is an IMessage whose data is an
        // IData; otherwise the key is absent.
        if (doc instanceof IMessage) {
            Object data = ((IMessage) doc).getData();
            if (data instanceof IData) {
                IDataUtil.put(ic, "document", data);
            }
        }
        // Null values are left out rather than stored as null. Other values are passed as
        // String.valueOf.
        putString(ic, "uuid", values.get(RedeliveryCountInDoubtResolver.FEATURE_UUID));
        putString(ic, "transport", values.get(RedeliveryCountInDoubtResolver.TRANSPORT));
        putString(ic, "triggerName", values.get(RedeliveryCountInDoubtResolver.TRIGGER_DISPLAY_NAME));
        putString(ic, "documentName", values.get(RedeliveryCountInDoubtResolver.DOCUMENT_NAME));
        // The cursor is released before the invoke; the entries it wrote stay in input.
        ic.destroy();
        try {
            Session session = new Session("Document Resolver");
            // The resolver runs as the trigger user, not as the caller.
            Values out = session.invoke(TriggerManager.getTriggerUser(), NSName.create(svc), Values.use(input));
            String status = null;
            if (out != null) {
                IDataCursor oc = out.getIData().getCursor();
                status = IDataUtil.getString(oc, "status");
                String message = IDataUtil.getString(oc, "message");
                oc.destroy();
                if (message != null) {
                    // The message goes into the caller's map, so the caller can read it after this
                    // returns.
                    values.put(RedeliveryCountInDoubtResolver.SVC_MESSAGE, message);
                }
            }
            // The comparison is exact and case-sensitive. Any other status, including null or no
            // output at all, counts as in doubt.
            if (RedeliveryCountInDoubtResolver.ACTION_NEW.equals(status)
                    || RedeliveryCountInDoubtResolver.ACTION_DUPLICATE.equals(status)) {
                return status;
            }
            return RedeliveryCountInDoubtResolver.ACTION_IN_DOUBT;
        } catch (Exception e) {
            // A failing invoke, runtime exceptions included, yields no status; the caller gets the
            // exception instead.
            throw new ValueRetrievalException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.EXCEPTION_EXECUTING_SERVICE,
                    "", e.toString());
        }
    }

    private static void putString(IDataCursor c, String key, Object value) {
        if (value != null) {
            IDataUtil.put(c, key, String.valueOf(value));
        }
    }
}
