package com.webmethods.sc.distributedlocking;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.Context;

/**
 * Stand-in for the distributed locking component, working in-process: shared and
 * exclusive locks on named targets for named holders. A shared lock is granted
 * while no other holder has an exclusive one; an exclusive lock (or a promotion to
 * one) while no other holder has any. A request waits up to its wait in
 * milliseconds (negative: no limit) and gets null when it can't be granted.
 */
public class LockManager
{
    private static LockManager defaultInstance;

    private final LockManagerConfig config;
    private final Map<String, LockImpl> locks = new LinkedHashMap<String, LockImpl>();
    private volatile DatabaseConnectionListener listener;

    private class LockImpl implements Lock
    {
        private final String id = UUID.randomUUID().toString();
        private final String target;
        private final String holder;
        private LockType type;
        private Date time = new Date();

        LockImpl(String target, String holder, LockType type)
        {
            this.target = target;
            this.holder = holder;
            this.type = type;
        }

        public String getLockId()
        {
            return id;
        }

        public String getTargetId()
        {
            return target;
        }

        public String getLockHolder()
        {
            return holder;
        }

        public LockType getType()
        {
            synchronized (LockManager.this) {
                return type;
            }
        }

        public int getShareCount()
        {
            synchronized (LockManager.this) {
                List<String> holders = new ArrayList<String>();
                for (LockImpl l : locks.values()) {
                    if (l.target.equals(target) && !holders.contains(l.holder)) {
                        holders.add(l.holder);
                    }
                }
                return holders.size();
            }
        }

        public Date getLockTime()
        {
            synchronized (LockManager.this) {
                return time;
            }
        }
    }

    public LockManager(LockManagerConfig config)
    {
        this.config = config == null ? new LockManagerConfig() : config;
    }

    /**
     * Sets up the default instance.
     * @param jndiContext where a database-backed manager would find its data source; not
     *        needed in-process
     */
    public static synchronized void initDefaultInstance(LockManagerConfig config, Context jndiContext)
    {
        defaultInstance = new LockManager(config);
    }

    /** The default instance; one with the default configuration if none was set up. */
    public static synchronized LockManager defaultInstance()
    {
        if (defaultInstance == null) {
            defaultInstance = new LockManager(new LockManagerConfig());
        }
        return defaultInstance;
    }

    /**
     * Creates the shared lock table WM_SHAR_DIST_LOCK that database-backed managers and
     * the connection checks of their listeners use, where it is missing.
     */
    public static void initDerbyTables(Connection conn) throws SQLException
    {
        ResultSet rs = conn.getMetaData().getTables(null, null, "WM_SHAR_DIST_LOCK", null);
        boolean exists;
        try {
            exists = rs.next();
        } finally {
            rs.close();
        }
        if (!exists) {
            Statement st = conn.createStatement();
            try {
                st.executeUpdate("CREATE TABLE WM_SHAR_DIST_LOCK (SHAR_LOCK_ID VARCHAR(64) NOT NULL PRIMARY KEY, "
                        + "TARGET_ID VARCHAR(512) NOT NULL, LOCK_HOLDER VARCHAR(512) NOT NULL, LOCK_TYPE CHAR(1) NOT NULL, "
                        + "LOCK_TIME TIMESTAMP NOT NULL)");
            } finally {
                st.close();
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        }
    }

    public void setDatabaseConnectionListener(DatabaseConnectionListener listener)
    {
        this.listener = listener;
    }

    public void removeDatabaseConnectionListener()
    {
        this.listener = null;
    }

    private boolean grantable(String target, String holder, LockType type)
    {
        for (LockImpl l : locks.values()) {
            if (l.target.equals(target) && !l.holder.equals(holder)
                    && (type == LockType.EXCLUSIVE || l.type == LockType.EXCLUSIVE)) {
                return false;
            }
        }
        return true;
    }

    private boolean await(long deadline) throws InterruptedException
    {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) {
            return false;
        }
        wait(Math.min(left, config.getPollInterval()));
        return true;
    }

    private long deadline(int wait)
    {
        long w = wait;
        if (w < 0) {
            w = config.getDefaultWait();
        }
        return w < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + w;
    }

    /** @return the lock, or null when it was not granted within the wait */
    public synchronized Lock acquireLock(LockType type, String target, String holder, int wait)
    {
        long deadline = deadline(wait);
        try {
            while (!grantable(target, holder, type)) {
                if (!await(deadline)) {
                    return null;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        LockImpl l = new LockImpl(target, holder, type);
        locks.put(l.id, l);
        return l;
    }

    /** Makes a shared lock exclusive. @return the lock, or null when it was not granted within the wait */
    public synchronized Lock promoteLock(Lock lock, int wait)
    {
        LockImpl l = lock == null ? null : locks.get(lock.getLockId());
        if (l == null) {
            return null;
        }
        long deadline = deadline(wait);
        try {
            while (!grantable(l.target, l.holder, LockType.EXCLUSIVE)) {
                if (!await(deadline) || !locks.containsKey(l.id)) {
                    return null;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        l.type = LockType.EXCLUSIVE;
        l.time = new Date();
        return l;
    }

    public synchronized void releaseLock(Lock lock)
    {
        if (lock != null) {
            releaseLock(lock.getLockId());
        }
    }

    public synchronized void releaseLock(String lockId)
    {
        if (lockId != null && locks.remove(lockId) != null) {
            notifyAll();
        }
    }

    /** @return the number of locks released */
    public synchronized int releaseLocksByHolder(String holder)
    {
        int n = 0;
        for (Lock l : listLocksByHolder(holder)) {
            locks.remove(l.getLockId());
            n++;
        }
        if (n > 0) {
            notifyAll();
        }
        return n;
    }

    /** @return the number of locks of the holder on the target released */
    public synchronized int releaseLocksByHolder(String holder, String target)
    {
        int n = 0;
        for (Lock l : select(target, holder)) {
            locks.remove(l.getLockId());
            n++;
        }
        if (n > 0) {
            notifyAll();
        }
        return n;
    }

    public synchronized Lock lookupLock(String lockId)
    {
        return lockId == null ? null : locks.get(lockId);
    }

    public synchronized Lock[] listLocks()
    {
        return locks.values().toArray(new Lock[0]);
    }

    public synchronized Lock[] listLocksByHolder(String holder)
    {
        return select(null, holder);
    }

    public synchronized Lock[] listLocksForTarget(String target)
    {
        return select(target, null);
    }

    public synchronized Lock[] listLocksForTargetAndHolder(String target, String holder)
    {
        return select(target, holder);
    }

    private Lock[] select(String target, String holder)
    {
        List<Lock> out = new ArrayList<Lock>();
        for (LockImpl l : locks.values()) {
            if ((target == null || l.target.equals(target)) && (holder == null || l.holder.equals(holder))) {
                out.add(l);
            }
        }
        return out.toArray(new Lock[0]);
    }
}
