package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.scheduler.ScheduleDB;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.scheduler.ScheduledTask;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Deployer for user scheduled tasks. Extract reads the tasks of the scheduler, or where it does not
 * run (an export from a server's home) those of the embedded database under derby.system.home (not
 * internal tasks nor the per-node copies of "$all" tasks); deploy adds each task, or updates the task of
 * the same id, through ScheduleManager, keeping it suspended when it was suspended at the source
 * unless the composite asks to activate tasks after deploy.
 */
public class ScheduledTaskDeployerImpl extends AbstractDeployerImpl {

	@Override
	public String getAssetImplementationType() {
		return "istask";
	}

	@Override
	protected String getOutputFolderName() {
		return "tasks";
	}

	/**
	 * Tasks are read from the scheduler's database: the running scheduler's or the home's embedded one.
	 */
	@Override
	public boolean canExtractAssets(FileHandler fileHandler) {
		// derby.system.home defaults to "db" relative to the working directory. An "embedded"
		// directory there lets extract run without a started scheduler.
		return ScheduleManager.isRunning() || new File(System.getProperty("derby.system.home", "db"), "embedded").isDirectory();
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = new ArrayList<ComponentConfig>();
		ScheduledTask[] tasks;
		try {
			if (ScheduleManager.isRunning()) {
				tasks = ScheduleManager.getTasks(false, false);
			} else {
				// Without a running scheduler the database is read directly. Its SQL strings are
				// initialised first, and the connection closes with the try block.
				ScheduleDB.initializeSQLStrings();
				try (Connection conn = ScheduleDB.getDerbyConnection(true)) {
					tasks = ScheduleDB.getTasks(conn, false);
				}
			}
		} catch (Exception e) {
			// Failing to read the task list fails the whole extract, unlike the per-task failures
			// below, which are counted.
			throw new DeployerException(e);
		}
		int successCount = 0;
		int failCount = 0;
		for (ScheduledTask task : tasks) {
			// Internal tasks and tasks holding a UUID reference, the per-node copies, are never
			// extracted.
			if (task.isInternalTask() || task.getUUIDRef() != null) {
				continue;
			}
			ComponentConfig component = null;
			try {
				// The name comes from the task's UUID, not its description, so deploy matches
				// tasks by id.
				component = ComponentConfigFactory.createComponentConfig(
						DeployerUtils.formRuntimeComponentName("Task", task.getUUID()), getAssetImplementationType());
				String desc = task.getDescription();
				// A null or blank description falls back to the service name for display.
				component.setDisplayName(desc != null && desc.trim().length() > 0 ? desc : task.getService());
				// A null target or user becomes an empty property value.
				component.addProperty(new PropertyConfig("target", nv(task.getTarget()), getDisplayName("target")));
				component.addProperty(new PropertyConfig("runAsUser", nv(task.getUser()), getDisplayName("runAsUser")));
				// "none" defers to the composite's activateTasksAfterDeploy
				component.addProperty(new PropertyConfig("activateTasksAfterDeploy", PropertyConfig.VALUE_NONE,
						getDisplayName("activateTasksAfterDeploy")));
				addDataToZipFile(toData(task), component.getName(), fileHandler);
				components.add(component);
				successCount++;
			} catch (Exception e) {
				// A failing task is reported and counted, and the rest are still extracted.
				handleErrorOnExtract(messages, e, component);
				failCount++;
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return components;
	}

	/**
	 * Maps null to "" for property values.
	 */
	private static String nv(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Numbers and flags are stored as strings under the keys deployTask parses back. pinnedNodes
	 * and inputs are omitted when null and read back as null.
	 */
	private static IData toData(ScheduledTask task) {
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		IDataUtil.put(c, "uuid", task.getUUID());
		IDataUtil.put(c, "description", task.getDescription());
		IDataUtil.put(c, "service", task.getService());
		IDataUtil.put(c, "target", task.getTarget());
		IDataUtil.put(c, "runAsUser", task.getUser());
		IDataUtil.put(c, "lateness", String.valueOf(task.getLateness()));
		IDataUtil.put(c, "latenessAction", String.valueOf(task.getLatenessAction()));
		IDataUtil.put(c, "type", String.valueOf(task.getType()));
		IDataUtil.put(c, "startTime", String.valueOf(task.getStart()));
		IDataUtil.put(c, "endTime", String.valueOf(task.getEnd()));
		IDataUtil.put(c, "nextRun", String.valueOf(task.getNextRun()));
		IDataUtil.put(c, "interval", String.valueOf(task.getInterval()));
		IDataUtil.put(c, "runFromEnd", String.valueOf(task.getRunFromEnd()));
		IDataUtil.put(c, "minuteMask", String.valueOf(task.getMinuteMask()));
		IDataUtil.put(c, "hourMask", String.valueOf(task.getHourMask()));
		IDataUtil.put(c, "dayOfMonthMask", String.valueOf(task.getDayMask()));
		IDataUtil.put(c, "dayOfWeekMask", String.valueOf(task.getWeekDayMask()));
		IDataUtil.put(c, "monthMask", String.valueOf(task.getMonthMask()));
		IDataUtil.put(c, "state", String.valueOf(task.getState()));
		IDataUtil.put(c, "isPinnable", String.valueOf(task.isPinnable()));
		if (task.getPinnedNodes() != null) {
			IDataUtil.put(c, "pinnedNodes", task.getPinnedNodes());
		}
		if (task.getInputs() != null) {
			IDataUtil.put(c, "inputs", task.getInputs());
		}
		c.destroy();
		return data;
	}

	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		int successCount = 0;
		int failCount = 0;
		for (ComponentConfig component : components) {
			try {
				IData data = getIDataFromComponent(component, fileHandler, getOutputFolderName());
				applyProperties(data, component);
				// Simulation only reports the component and changes no task.
				if (isSimulate) {
					addSimulateMessage(messages, component);
				} else {
					// The component's own activateTasksAfterDeploy is resolved against the
					// composite's value of the same name.
					String activate = DeployerUtils.resolveCompositeComponentProperty("activateTasksAfterDeploy", "activateTasksAfterDeploy",
							compositeConfig, component);
					deployTask(data, activate);
				}
				successCount++;
			} catch (Exception ex) {
				handleErrorOnDeploy(messages, ex, component);
				failCount++;
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	/**
	 * A missing or non-numeric numeric field throws NumberFormatException, which deploy reports as
	 * a failure of this component. A missing boolean field parses as false.
	 */
	private void deployTask(IData data, String activate) throws Exception {
		IDataCursor c = data.getCursor();
		String uuid = IDataUtil.getString(c, "uuid");
		String desc = IDataUtil.getString(c, "description");
		String svc = IDataUtil.getString(c, "service");
		String target = IDataUtil.getString(c, "target");
		String user = IDataUtil.getString(c, "runAsUser");
		long lateness = Long.parseLong(IDataUtil.getString(c, "lateness"));
		int latenessAction = Integer.parseInt(IDataUtil.getString(c, "latenessAction"));
		int type = Integer.parseInt(IDataUtil.getString(c, "type"));
		long start = Long.parseLong(IDataUtil.getString(c, "startTime"));
		long end = Long.parseLong(IDataUtil.getString(c, "endTime"));
		long interval = Long.parseLong(IDataUtil.getString(c, "interval"));
		boolean fromEnd = Boolean.parseBoolean(IDataUtil.getString(c, "runFromEnd"));
		long minuteMask = Long.parseLong(IDataUtil.getString(c, "minuteMask"));
		int hourMask = Integer.parseInt(IDataUtil.getString(c, "hourMask"));
		int domMask = Integer.parseInt(IDataUtil.getString(c, "dayOfMonthMask"));
		int dowMask = Integer.parseInt(IDataUtil.getString(c, "dayOfWeekMask"));
		int monthMask = Integer.parseInt(IDataUtil.getString(c, "monthMask"));
		int state = Integer.parseInt(IDataUtil.getString(c, "state"));
		boolean pinnable = Boolean.parseBoolean(IDataUtil.getString(c, "isPinnable"));
		String[] pinned = IDataUtil.getStringArray(c, "pinnedNodes");
		IData inputs = IDataUtil.getIData(c, "inputs");
		c.destroy();

		// An existing task of this uuid is updated in place. Otherwise it is added with the same
		// uuid, so a later deploy finds it again.
		boolean exists = assetExists(uuid);
		// 0 maps to one-time, 1 to repeating and 2 to complex tasks, and each call passes only the
		// fields of its kind. Update takes the uuid first, add takes it near the end.
		switch (type) {
			case 0:
				if (exists) {
					ScheduleManager.updateOneTimeTask(uuid, desc, svc, target, user, lateness, latenessAction, start, inputs, pinnable, pinned, false);
				} else {
					ScheduleManager.addOneTimeTask(desc, svc, target, user, lateness, latenessAction, start, inputs, pinnable, pinned, false, uuid);
				}
				break;
			case 1:
				if (exists) {
					ScheduleManager.updateRepeatingTask(uuid, desc, svc, target, user, lateness, latenessAction, interval, fromEnd, start, end, inputs, pinnable, pinned, false);
				} else {
					ScheduleManager.addRepeatingTask(desc, svc, target, user, lateness, latenessAction, interval, fromEnd, start, end, inputs, pinnable, pinned, uuid, false);
				}
				break;
			case 2:
				if (exists) {
					ScheduleManager.updateComplexTask(uuid, desc, svc, target, user, lateness, latenessAction, minuteMask, hourMask, domMask, dowMask, monthMask, fromEnd, start, end, inputs, pinnable, pinned, false);
				} else {
					ScheduleManager.addComplexTask(desc, svc, target, user, lateness, latenessAction, minuteMask, hourMask, domMask, dowMask, monthMask, fromEnd, start, end, inputs, pinnable, pinned, false, uuid);
				}
				break;
			default:
				// Any other type fails this component before any change is made to the scheduler.
				throw new DeployerException("Unknown task type " + type + " of task " + uuid);
		}
		// a task suspended at the source stays suspended unless activation was asked for
		boolean activateAll = "true".equalsIgnoreCase(activate);
		if (state == 2 && !activateAll) {
			ScheduleManager.suspendTask(uuid);
		}
	}

	/** ScheduleManager.getTask throws for an id the scheduler does not hold: no such task exists. */
	@Override
	protected boolean assetExists(String assetName) {
		try {
			return ScheduleManager.getTask(assetName) != null;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		try {
			// A task that is absent, or that cancelTask does not cancel, gives a warning rather
			// than an error.
			if (assetExists(assetName) && ScheduleManager.cancelTask(assetName)) {
				addDeleteMessage(messages, DeployerUtils.formatMessage("deleteAsset", new Object[] { assetId }), assetId);
			} else {
				addWarningMessage(messages, DeployerUtils.formatMessage("assetDoesNotExist", new Object[] { assetId }), assetId, getAssetImplementationType());
			}
		} catch (Exception e) {
			throw new DeployerException(e);
		}
	}
}
