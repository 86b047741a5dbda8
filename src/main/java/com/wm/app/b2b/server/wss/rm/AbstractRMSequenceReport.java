/*
 * Holds a snapshot of one reliable-messaging sequence and encodes it as IData; decoding from IData
 * is not supported. Subclasses build on the map produced here and add their own keys.
 */
package com.wm.app.b2b.server.wss.rm;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.coder.IDataCodable;

public abstract class AbstractRMSequenceReport implements IDataCodable{

    private String serverSequenceId;

    private String clientSequenceId;

    private String toAddress;

    private int status;

    private String statusMessage;

    /**
     * Kept as a string and written to the IData unchanged.
     */
    private String numberOfCompletedMessages;

    private long lastActivatedTime;

    /**
     * Encoded as the string "true" or "false" rather than as a boolean.
     */
    private boolean terminateSequence;

    public AbstractRMSequenceReport(String serverSequenceId, String clientSequenceId, String toAddress, int status,
            String numberOfCompletedMessages, long lastActivatedTime, boolean terminateSequence) {
        super();
        this.serverSequenceId = serverSequenceId;
        this.clientSequenceId = clientSequenceId;
        this.toAddress = toAddress;
        this.status = status;
        this.numberOfCompletedMessages = numberOfCompletedMessages;
        this.lastActivatedTime = lastActivatedTime;
        this.terminateSequence = terminateSequence;
    }

    /**
     * status goes in as an int, statusMessage only when it has been set, lastActivatedTime after
     * conversion by ISRMSequenceHelper.toDate, and terminateSequence as text.
     */
    @Override
    public IData getIData() {
        IDataMap map = new IDataMap();
        map.put("serverSequenceId", serverSequenceId);
        map.put("clientSequenceId", clientSequenceId);
        map.put("toAddress", toAddress);
        map.put("status", status);
        if (statusMessage != null) {
            map.put("statusMessage", statusMessage);
        }
        map.put("numberOfCompletedMessages", numberOfCompletedMessages);
        map.put("lastActivatedTime", ISRMSequenceHelper.toDate(lastActivatedTime));
        map.put("terminateSequence", String.valueOf(terminateSequence));
        return map.getIData();
    }

    public int getStatus() {
        return status;
    }

    /**
     * Not part of the constructor, so the statusMessage key is absent from getIData until this is
     * called with a non-null value.
     */
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Override
    public void setIData(IData idata) {
        // Always throws, so a report cannot be rebuilt from IData.
        throw new UnsupportedOperationException();
    }

    public long getLastActivatedTime() {
        return lastActivatedTime;
    }

}
