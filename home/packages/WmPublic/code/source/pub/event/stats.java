package pub.event;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.util.Values;

/**
 * Services of the statistics event: the default Stat Event handler that EventManager subscribes.
 */
public final class stats {

	/**
	 * Writes the statistics of a StatEvent as one row of the statistics log.
	 */
	public static final void logToFile(IData pipeline) throws ServiceException {
		// The logger takes Values, so the pipeline is handed over as Values.
		Statistics.oldStatLogger(Values.use(pipeline));
	}
}
