package com.wm.app.b2b.server.wss.rm;

import com.zallador.wsstack.client.api.IWSStaxClient;
import com.wm.app.b2b.server.Server;

import java.util.Date;
import java.util.UUID;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.sandesha2.SandeshaException;
import org.apache.sandesha2.client.SandeshaClient;
import org.apache.sandesha2.client.SandeshaClientConstants;
import org.apache.sandesha2.client.SequenceReport;
import org.apache.sandesha2.storage.StorageManager;
import org.apache.sandesha2.storage.beans.RMSBean;
import org.apache.sandesha2.util.SandeshaUtil;

/**
 * Operations on the reliable messaging sequences of the server's web service consumers: create,
 * close, terminate and wait for a sequence identified by its sequence key and target address, and
 * find the sequence records and their messages in the Sandesha storage.
 */
public class ISRMSequenceHelper {

    private ISRMSequenceHelper() {
    }

    public static Date toDate(long time) {
        // A time of zero or less gives null rather than a Date at the epoch.
        return time <= 0 ? null : new Date(time);
    }

    /**
     * Sets the key and target on the client's own options object, so later calls on the same
     * client also see them.
     */
    private static ServiceClient serviceClient(IWSStaxClient client, String sequenceKey, String toAddress) {
        ServiceClient sc = client.getServiceClient();
        Options opts = sc.getOptions();
        // With no key, the options keep whatever sequence key they already carry.
        if (sequenceKey != null) {
            opts.setProperty(SandeshaClientConstants.SEQUENCE_KEY, sequenceKey);
        }
        // An address already on the options wins; the given one is used only when none is set.
        if (toAddress != null && opts.getTo() == null) {
            opts.setTo(new org.apache.axis2.addressing.EndpointReference(toAddress));
        }
        return sc;
    }

    /** Creates a sequence to the address; a new sequence key is made when none is given. */
    public static String createSequence(IWSStaxClient client, String sequenceKey, String toAddress) throws AxisFault {
        // Null and empty keys both get a random UUID, so the caller must keep the returned key to
        // address the sequence later.
        String key = sequenceKey == null || sequenceKey.length() == 0 ? UUID.randomUUID().toString() : sequenceKey;
        // The false asks for no offered sequence for responses.
        SandeshaClient.createSequence(serviceClient(client, key, toAddress), false, key);
        return key;
    }

    public static void closeSequence(IWSStaxClient client, String sequenceKey, String toAddress) throws AxisFault {
        SandeshaClient.closeSequence(serviceClient(client, sequenceKey, toAddress), sequenceKey);
    }

    public static void terminateSequence(IWSStaxClient client, long timeout, String sequenceKey, String toAddress) throws AxisFault {
        ServiceClient sc = serviceClient(client, sequenceKey, toAddress);
        // A timeout of zero or less leaves the client's existing timeout as it is; a positive one
        // stays on the client after this call.
        if (timeout > 0) {
            sc.getOptions().setTimeOutInMilliSeconds(timeout);
        }
        SandeshaClient.terminateSequence(sc, sequenceKey);
    }

    public static void waitUntilSequenceCompleted(IWSStaxClient client, String sequenceKey, String toAddress, long waitTime) throws AxisFault {
        ServiceClient sc = serviceClient(client, sequenceKey, toAddress);
        // A wait time of zero or less uses Sandesha's overload without a maximum wait.
        if (waitTime > 0) {
            SandeshaClient.waitUntilSequenceCompleted(sc, waitTime, sequenceKey);
        } else {
            SandeshaClient.waitUntilSequenceCompleted(sc, sequenceKey);
        }
    }

    public static void sendAcknowledgementRequest(IWSStaxClient client, String sequenceKey, String toAddress) throws AxisFault {
        SandeshaClient.sendAckRequest(serviceClient(client, sequenceKey, toAddress), sequenceKey);
    }

    /** The sequence ID the server gave to the sequence of the key, or null. */
    public static String getServerSequenceIdForSequenceKey(IWSStaxClient client, String sequenceKey, String toAddress) throws AxisFault {
        // Reads the report from the client's configuration context without touching the client's
        // options.
        ConfigurationContext ctx = client.getServiceClient().getServiceContext().getConfigurationContext();
        SequenceReport report = SandeshaClient.getOutgoingSequenceReport(toAddress, sequenceKey, ctx);
        // Null when Sandesha has no report for this address and key.
        return report == null ? null : report.getSequenceID();
    }

    /** The record of the outgoing sequence with the given ID, or null. */
    public static RMSBean getRMSBeanForSequenceId(String sequenceId, ConfigurationContext ctx) throws SandeshaException {
        // A null ID or context gives null without touching the storage.
        if (sequenceId == null || ctx == null) {
            return null;
        }
        StorageManager sm = SandeshaUtil.getSandeshaStorageManager(ctx, ctx.getAxisConfiguration());
        return sm.getRMSBeanMgr().retrieveBySequenceID(sequenceId);
    }

    /**
     * The message that created the sequence with the given ID, from the client's (or, with
     * isClientSide false, the server's) storage; null when unknown.
     */
    public static MessageContext getMessageContextForServerSequenceId(String sequenceId, ConfigurationContext ctx, boolean isClientSide)
            throws SandeshaException {
        // With no context given, falls back to the server's client-side or provider-side
        // configuration, chosen by isClientSide.
        ConfigurationContext c = ctx != null ? ctx : (isClientSide ? Server.getClientAxisConfigContext() : Server.getAxisConfigContext());
        RMSBean bean = getRMSBeanForSequenceId(sequenceId, c);
        // A record without a reference message key has no stored message to look up.
        if (bean == null || bean.getReferenceMessageStoreKey() == null) {
            return null;
        }
        StorageManager sm = SandeshaUtil.getSandeshaStorageManager(c, c.getAxisConfiguration());
        return sm.retrieveMessageContext(bean.getReferenceMessageStoreKey(), c);
    }
}
