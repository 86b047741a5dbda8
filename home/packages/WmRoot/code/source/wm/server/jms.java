package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Administration services of the server's JMS triggers.
 */
public final class jms {

	/**
	 * Suspends the JMS triggers named in triggerNameList; the name "all" stands for every JMS
	 * trigger of the server. Server.shutdown invokes it before the subsystems stop.
	 */
	public static final void suspendJMSTriggers(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String[] names = IDataUtil.getStringArray(c, "triggerNameList");
		c.destroy();
		if (names == null) {
			return;
		}
		List<String> list = Arrays.asList(names);
		if (list.contains("all")) {
			names = JMSTriggerFacade.getSortedJMSTriggerNames();
		}
		try {
			for (String name : names) {
				new JMSTriggerFacade(name).suspendTrigger();
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
}
