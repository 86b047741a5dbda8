package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Administration services of the server's JMS triggers and connection aliases.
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
		// A missing list suspends nothing.
		if (names == null) {
			return;
		}
		List<String> list = Arrays.asList(names);
		// "all" anywhere in the list replaces the whole list, so names given beside it are not
		// suspended twice.
		if (list.contains("all")) {
			names = JMSTriggerFacade.getSortedJMSTriggerNames();
		}
		try {
			// The first failure stops the loop: triggers before it stay suspended, and later ones
			// are not tried.
			for (String name : names) {
				new JMSTriggerFacade(name).suspendTrigger();
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Returns each connection alias as "aliasDataList", its settings with aliasName and
	 * associationType, and whether it is connected.
	 */
	public static final void getConnectionAliasReport(IData pipeline) throws ServiceException {
		// The report's keys are merged straight into the pipeline rather than placed under a
		// single key.
		IDataUtil.merge(JMSSubsystem.getInstance().getRuntimeConfiguration().getAsData(), pipeline);
	}

	/** Creates the connection alias "aliasName" of "associationType" from the settings given. */
	public static final void createConnectionAlias(IData pipeline) throws ServiceException {
		try {
			JMSSubsystem.getInstance().getRuntimeConfiguration().createConnectionAlias(associationType(pipeline), pipeline);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/** Changes the connection alias "aliasName" to the settings given. */
	public static final void updateConnectionAlias(IData pipeline) throws ServiceException {
		try {
			JMSSubsystem.getInstance().getRuntimeConfiguration().updateConnectionAlias(associationType(pipeline),
					IDataUtil.getString(pipeline.getCursor(), "aliasName"), pipeline);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/** Deletes the connection alias "aliasName". */
	public static final void deleteConnectionAlias(IData pipeline) throws ServiceException {
		try {
			JMSSubsystem.getInstance().getRuntimeConfiguration().deleteConnectionAlias(IDataUtil.getString(pipeline.getCursor(), "aliasName"));
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * associationType is required and must be a whole number; " 2 " parses as 2. A missing value
	 * or a non-number throws inside the callers' try and is rethrown as a ServiceException.
	 */
	private static int associationType(IData pipeline) {
		return Integer.parseInt(IDataUtil.getString(pipeline.getCursor(), "associationType").trim());
	}
}
