/*
 * Collects the client-side and server-side sequence reports given to the constructor and encodes
 * them into one IData, with each list becoming an IData array built from the reports' own getIData
 * results. Decoding is refused.
 */
package com.wm.app.b2b.server.wss.rm;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.coder.IDataCodable;

import java.util.List;

public class ReliableMessagingReports implements IDataCodable {
    
    private List<ClientRMSequenceReport> clientRMSequenceReports;
    private List<ServerRMSequenceReport> serverRMSequenceReports;
    
    /**
     * The lists are stored as given, not copied, so later changes to them show in the next
     * getIData call; a null list makes getIData fail when its size is read.
     */
    public ReliableMessagingReports(List<ClientRMSequenceReport> rmsSequenceReports, List<ServerRMSequenceReport> rmdSequenceReports) {
        this.clientRMSequenceReports = rmsSequenceReports;
        this.serverRMSequenceReports = rmdSequenceReports;
    }
    
    @Override
    public IData getIData() {
        IDataMap map = new IDataMap();
        
        map.put("clientRMSequenceReports", getClientRMSequenceReportsArray(this.clientRMSequenceReports));
        map.put("serverRMSequenceReports", getServerRMSequenceReportsArray(this.serverRMSequenceReports));
        
        return map.getIData();
    }
    
    public IData[]  getClientRMSequenceReportsArray(List<ClientRMSequenceReport> clientRMSequenceReports) {
        // The array is sized to the list, so an empty list yields a zero-length array, and the
        // counter keeps reports in the list's iteration order.
        IData[] reports = new IData[clientRMSequenceReports.size()];
        int i = 0;
        
        for(ClientRMSequenceReport clientRMSequenceReport : clientRMSequenceReports) {
            reports[i++] = clientRMSequenceReport.getIData();
        }
        
        return reports;
    }
    
    public IData[]  getServerRMSequenceReportsArray(List<ServerRMSequenceReport> serverRMSequenceReports) {
        IData[] reports = new IData[serverRMSequenceReports.size()];
        int i = 0;
        
        for(ServerRMSequenceReport serverRMSequenceReport : serverRMSequenceReports) {
            reports[i++] = serverRMSequenceReport.getIData();
        }
        
        return reports;
    }

    @Override
    public void setIData(IData idata) {
        // Decoding is rejected, so this type can be written to an IData but never rebuilt from
        // one.
        throw new UnsupportedOperationException();
    }

}
