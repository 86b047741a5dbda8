package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.UUID;

import java.util.ArrayList;
import java.util.List;

/**
 * A scheduled task as ScheduleDB stores it in IS_USER_TASKS: what to run (service, inputs, user),
 * where (target node, pinned nodes), when (the time spec) and its run state.
 * <P>
 * States: 0 = ready, 1 = running, 2 = suspended, 3 = expired/held.
 */
public class ScheduledTask {

    private String uuid;
    private String uuidRef;
    private String description;
    private String service;
    private String target;
    private String user;
    private long lateness;
    private int latenessAction;
    private BaseTime time;
    private int state;
    private String runningOn;
    private String lastError;
    private String lastStackTrace;
    private IData inputs;
    private boolean pinnable;
    private String[] pinnedNodes;
    private boolean internalTask;

    public ScheduledTask(String description, String service, String target, String user,
                         long lateness, int latenessAction) {
        // The id, time and inputs stay null and the state stays 0 until they are set.
        update(description, service, target, user, lateness, latenessAction);
    }

    /**
     * Replaces what the task runs and how it treats lateness; the schedule, state and id stay.
     */
    public void update(String description, String service, String target, String user,
                       long lateness, int latenessAction) {
        this.description = description;
        this.service = service;
        this.target = target;
        this.user = user;
        this.lateness = lateness;
        this.latenessAction = latenessAction;
    }

    /**
     * A new task id: 32 hex digits.
     */
    public static String getNextUUID() {
        return UUID.generate();
    }

    /**
     * Sets the id, generating one when none is given, and returns the id assigned.
     */
    public String setUUID(String uuid) {
        // A null or blank id is replaced by a new one. Callers must use the returned id.
        if (uuid == null || uuid.trim().length() == 0) {
            uuid = getNextUUID();
        }
        this.uuid = uuid;
        return uuid;
    }

    /**
     * Gives the task a new id and returns it.
     */
    public String setUUID() {
        return setUUID(null);
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUIDRef(String uuidRef) {
        this.uuidRef = uuidRef;
    }

    /**
     * The id of the parent task for a per-node child of a "$all" task, else null.
     */
    public String getUUIDRef() {
        return uuidRef;
    }

    public String getDescription() {
        return description;
    }

    public String getService() {
        return service;
    }

    public String getTarget() {
        return target;
    }

    public String getUser() {
        return user;
    }

    public long getLateness() {
        return lateness;
    }

    public int getLatenessAction() {
        return latenessAction;
    }

    public void setTime(BaseTime time) {
        this.time = time;
    }

    public int getType() {
        // Without a time the task reports type -1, start and end 0, next run -1, and counts as
        // expired.
        return time == null ? -1 : time.getType();
    }

    public long getStart() {
        return time == null ? 0 : time.getStart();
    }

    public long getEnd() {
        return time == null ? 0 : time.getEnd();
    }

    public long getNextRun() {
        return time == null ? -1 : time.getNextRun();
    }

    public void setNextRun(long nextRun) {
        if (time != null) {
            // The next run is set directly, without checking it against the schedule; this does
            // nothing while the task has no time.
            time.gNextRun = nextRun;
        }
    }

    /**
     * Works out the next run from the schedule and returns it.
     */
    public long updateNextRun() throws ServiceException {
        if (time == null) {
            return -1;
        }
        // This can throw, for example for a Simple schedule whose interval is not positive.
        time.calcNextTime();
        return time.getNextRun();
    }

    public boolean isExpired() {
        return time == null || time.isExpired();
    }

    public long getInterval() {
        // Returns 0 for any schedule other than Simple; the mask getters below return 0 for any
        // schedule other than Mask.
        return time instanceof Simple ? ((Simple) time).interval : 0;
    }

    public boolean getRunFromEnd() {
        if (time instanceof Simple) {
            return ((Simple) time).runFromEnd;
        }
        if (time instanceof Mask) {
            return ((Mask) time).runFromEnd;
        }
        return false;
    }

    public int getMonthMask() {
        return time instanceof Mask ? ((Mask) time).monthMask : 0;
    }

    public int getWeekDayMask() {
        return time instanceof Mask ? ((Mask) time).dayOfWeekMask : 0;
    }

    public int getDayMask() {
        return time instanceof Mask ? ((Mask) time).dayOfMonthMask : 0;
    }

    public int getHourMask() {
        return time instanceof Mask ? ((Mask) time).hourMask : 0;
    }

    public long getMinuteMask() {
        return time instanceof Mask ? ((Mask) time).minuteMask : 0;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getRunningOn() {
        return runningOn;
    }

    public void setRunningOn(String runningOn) {
        this.runningOn = runningOn;
    }

    public void setError(String lastError, String lastStackTrace) {
        this.lastError = lastError;
        this.lastStackTrace = lastStackTrace;
    }

    public String getLastError() {
        return lastError;
    }

    public String getLastStackTrace() {
        return lastStackTrace;
    }

    public IData getInputs() {
        return inputs;
    }

    public void setInputs(IData inputs) {
        this.inputs = inputs;
    }

    public boolean isPinnable() {
        return pinnable;
    }

    public void setPinnable(boolean pinnable) {
        this.pinnable = pinnable;
    }

    public void setPinnedNodes(String[] nodes) {
        // An empty array is stored as null. The array is copied so later changes by the caller do
        // not reach the task.
        this.pinnedNodes = (nodes == null || nodes.length == 0) ? null : nodes.clone();
    }

    /**
     * Takes the stored form ";node1;node2;".
     */
    public void setPinnedNodes(String nodes) {
        if (nodes == null) {
            this.pinnedNodes = null;
            return;
        }
        List<String> list = new ArrayList<String>();
        // split leaves empty pieces at the separators, which are skipped. For example, ";a;b;"
        // gives [a, b], while ";" or ";;" gives null.
        for (String node : nodes.split(";")) {
            if (node.length() > 0) {
                list.add(node);
            }
        }
        this.pinnedNodes = list.isEmpty() ? null : list.toArray(new String[list.size()]);
    }

    /**
     * The pinned nodes, or null when the task has never been pinned.
     */
    public String[] getPinnedNodes() {
        // A copy is returned, so callers cannot change the stored nodes.
        return pinnedNodes == null ? null : pinnedNodes.clone();
    }

    public String getPinnedNodesAsString() {
        String s = createPinnedNodesString(pinnedNodes);
        // a pinnable task without nodes is stored as ";" so that it loads as pinnable again
        return s == null ? ";" : s;
    }

    /**
     * The stored form of a node list: each name between ';', as in ";node1;node2;", so that
     * LIKE '%;node;%' finds a node. Null or empty gives null.
     */
    public static String createPinnedNodesString(String[] nodes) {
        if (nodes == null || nodes.length == 0) {
            return null;
        }
        // For {"a", "b"} this builds ";a;b;". Null and empty names are skipped, and if nothing is
        // appended the length stays 1 and null is returned.
        StringBuilder sb = new StringBuilder(";");
        for (String node : nodes) {
            if (node != null && node.length() > 0) {
                sb.append(node).append(';');
            }
        }
        return sb.length() == 1 ? null : sb.toString();
    }

    public boolean isInternalTask() {
        return internalTask;
    }

    public void setInternalTask(boolean internalTask) {
        this.internalTask = internalTask;
    }

    @Override
    public String toString() {
        return "ScheduledTask[uuid=" + uuid + ", service=" + service + ", target=" + target
            + ", user=" + user + ", type=" + getType() + ", state=" + state
            + ", nextRun=" + getNextRun() + ", uuidRef=" + uuidRef + "]";
    }
}
