package com.wm.app.b2b.server.debugger;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * A flow debugger breakpoint: the flow step (service and path of the step in its flow) at which
 * the flow of the debugging client (host and port) stops, and whether the step is a MAP. In a
 * pipeline a list of breakpoints is a document with one document per breakpoint (keys
 * hostName, port, serviceName, path, isMap).
 */
public class BreakPoint {

    public static final String HOST = "hostName";
    public static final String PORT = "port";
    public static final String SERVICE = "serviceName";
    public static final String PATH = "path";
    public static final String IS_MAP = "isMap";

    private final String hostName;
    private final int port;
    private final String serviceName;
    private final String path;
    private final boolean map;

    public BreakPoint(String hostName, int port, String serviceName, String path, boolean isMap) {
        this.hostName = hostName;
        this.port = port;
        this.serviceName = serviceName;
        this.path = path;
        this.map = isMap;
    }

    public String getHostName() { return hostName; }
    public int getPort() { return port; }
    public String getServiceName() { return serviceName; }
    public String getPath() { return path; }
    public boolean isMap() { return map; }

    /** True for a breakpoint on the same step of the same service. */
    public boolean matches(String service, String stepPath) {
        // Both service and path must be non-null and equal; host, port and the MAP flag are not
        // compared.
        return serviceName != null && serviceName.equals(service) && path != null && path.equals(stepPath);
    }

    public IData getIData() {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        IDataUtil.put(c, HOST, hostName);
        // Port and flag are stored as text; fromIData reads them back as number and boolean.
        IDataUtil.put(c, PORT, String.valueOf(port));
        IDataUtil.put(c, SERVICE, serviceName);
        IDataUtil.put(c, PATH, path);
        IDataUtil.put(c, IS_MAP, String.valueOf(map));
        c.destroy();
        return d;
    }

    static BreakPoint fromIData(IData d) {
        IDataCursor c = d.getCursor();
        String host = IDataUtil.getString(c, HOST);
        // An absent port reads as 0, and an absent flag as false.
        int port = IDataUtil.getInt(c, PORT, 0);
        String svc = IDataUtil.getString(c, SERVICE);
        String path = IDataUtil.getString(c, PATH);
        boolean map = IDataUtil.getBoolean(c, IS_MAP, false);
        c.destroy();
        return new BreakPoint(host, port, svc, path, map);
    }

    /** The breakpoints of a breakpoint list, in order; entries that are not documents are skipped. */
    public static List<BreakPoint> getBreakPoints(Values v) {
        List<BreakPoint> l = new ArrayList<BreakPoint>();
        for (Enumeration e = v.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            // Skipped entries make the list shorter than the input, so positions do not carry
            // over.
            if (o instanceof IData)
                l.add(fromIData((IData) o));
        }
        return l;
    }

    /** The breakpoint list of the breakpoints, keyed 0, 1, 2... */
    public static IData getIData(List<BreakPoint> bps) {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        // A null list gives an empty document. Keys follow list order: the third breakpoint is
        // under "2".
        for (int i = 0; bps != null && i < bps.size(); i++)
            c.insertAfter(String.valueOf(i), bps.get(i).getIData());
        c.destroy();
        return d;
    }

    public String toString() {
        // Host and port are left out, so breakpoints of different clients print alike.
        return serviceName + "/" + path + (map ? " (MAP)" : "");
    }
}
