package wm.server;

import java.util.ArrayList;
import java.util.List;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

/**
 * Queries of the server's state.
 */
public final class query
{
    /** The server statistics (reqAvg, svrT, conn, ...), each number as text. */
    public static final void getStats(IData pipeline) throws ServiceException
    {
        Values stats = Statistics.getStatValues();
        IDataCursor in = stats.getCursor();
        IDataCursor out = pipeline.getCursor();
        while (in.next()) {
            Object v = in.getValue();
            // Numbers and booleans become text, so 42 is put as "42"; other values go in
            // unchanged. Each statistic is put at the pipeline's top level under its own key.
            IDataUtil.put(out, in.getKey(), v instanceof Number || v instanceof Boolean ? v.toString() : v);
        }
        in.destroy();
        out.destroy();
    }

    /** The server's threads under "threads", each with its name, service and startedat. */
    public static final void getThreadList(IData pipeline) throws ServiceException
    {
        List<IData> threads = new ArrayList<IData>();
        for (Thread t : Server.getThreadList()) {
            // Only ServerThread instances are listed; other threads are skipped.
            if (t instanceof ServerThread) {
                ServerThread st = (ServerThread) t;
                threads.add(IDataFactory.create(new Object[][] { { "name", st.getName() },
                        { "service", st.getServiceName() }, { "startedat", st.getStartTime() } }));
            }
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "threads", threads.toArray(new IData[threads.size()]));
        c.destroy();
    }
}
