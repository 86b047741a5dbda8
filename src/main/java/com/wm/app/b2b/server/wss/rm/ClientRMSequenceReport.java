/*
 * Client-side sequence report that carries a sequence key in addition to the base fields. Its
 * constructor takes the client ID before the server ID and passes them to the base constructor in
 * the base's own order.
 */
package com.wm.app.b2b.server.wss.rm;

import com.zallador.util.IDataMap;
import com.wm.data.IData;

public class ClientRMSequenceReport extends AbstractRMSequenceReport {

    private String sequenceKey;

    public ClientRMSequenceReport(String sequenceKey, String clientSequenceId, String serverSequenceId, String toAddress,
            int status, String numberOfCompletedMessages, long lastActivatedTime, boolean terminateSequence) {
        super(serverSequenceId, clientSequenceId, toAddress, status, numberOfCompletedMessages, lastActivatedTime,
                terminateSequence);
        this.sequenceKey = sequenceKey;
    }

    @Override
    public IData getIData() {
        IData iData = super.getIData();
        // Wraps the base IData so the sequenceKey entry is added alongside the fields already
        // encoded by the parent.
        IDataMap map = new IDataMap(iData);
        map.put("sequenceKey", sequenceKey);
        return map.getIData();
    }

    @Override
    public void setIData(IData idata) {
        throw new UnsupportedOperationException();
    }

    public String getSequenceKey() {
        return sequenceKey;
    }

}
