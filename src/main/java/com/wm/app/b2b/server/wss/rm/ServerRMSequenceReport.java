package com.wm.app.b2b.server.wss.rm;

/**
 * This class is a container for Server Sequence Context data
 * 
 *
 */
public class ServerRMSequenceReport extends AbstractRMSequenceReport {

    /**
     * Constructor
     * 
     * @param serverSequenceId
     * @param clientSequenceId
     * @param endpointRef
     * @param sequenceStatus
     * @param numberOfCompletedMessages
     * @param lastActivatedTime
     * @param terminateSequence
     */
    public ServerRMSequenceReport(String serverSequenceId, String clientSequenceId, String endpointRef, int sequenceStatus,
            String numberOfCompletedMessages, long lastActivatedTime, boolean terminateSequence) {
        // Adds no state of its own; the subclass only marks the report as coming from the server
        // side of the sequence.
        super(serverSequenceId, clientSequenceId, endpointRef, sequenceStatus, numberOfCompletedMessages, lastActivatedTime, terminateSequence);
    }

}
