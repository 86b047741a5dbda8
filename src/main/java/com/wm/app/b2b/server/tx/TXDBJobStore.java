package com.wm.app.b2b.server.tx;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.tx.TXJob;
import com.wm.util.tx.TXJobException;
import com.wm.util.tx.TXJobStore;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The job store of the server's guaranteed-delivery transaction manager, for the inbound ("IN ")
 * or outbound ("OUT") jobs. Jobs are started under this server's id, so in a cluster each
 * server works on its own. Each job is kept as a row of IS_TX_JOBS in the ISInternal database,
 * so it outlives a restart: the row holds the job (IData in binary form), when it expires, and
 * the server that holds it (from getJob until releaseJob).
 */
public class TXDBJobStore extends TXJobStore {

    private static final String POOL = "ISInternal";

    private final String direction;

    public TXDBJobStore(String direction) {
        super();
        // Trimmed, so "IN " and "IN" select the same rows; null becomes "".
        this.direction = direction == null ? "" : direction.trim();
    }

    /** IN or OUT. */
    public String getDirection() {
        return direction;
    }

    /** This server's id with the direction, e.g. host:5555/IN. */
    public String getOwner() {
        // The direction is part of the owner, so this server's IN and OUT stores hold rows as
        // different owners.
        return AuditLogManager.getAuditServerId() + "/" + direction;
    }

    /** Reads the jobs of this direction kept by an earlier run. */
    public void loadJobs() throws TXJobException {
        Connection con = connect();
        try (PreparedStatement ps = con.prepareStatement("SELECT TID, JOB FROM IS_TX_JOBS WHERE DIRECTION = ?")) {
            ps.setString(1, direction);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    TXJob job = new TXJob(rs.getString(1), 0);
                    job.setIData(new IDataBinCoder().decodeFromBytes(rs.getBytes(2)));
                    // super.addJob, so the rows read are kept in memory and not written back.
                    super.addJob(job.getTid(), job);
                }
            }
        } catch (SQLException | IOException e) {
            throw new TXJobException(e.toString());
        } finally {
            release(con);
        }
    }

    public boolean addJob(String tid, TXJob job) throws TXJobException {
        if (!super.addJob(tid, job))
            return false;
        // Runs only when the superclass took the job; the new row is held by this owner.
        write(job, false);
        return true;
    }

    /** The job, which this server then holds until releaseJob. */
    public Object getJob(String tid) throws TXJobException {
        Object job = super.getJob(tid);
        if (job != null)
            execute("UPDATE IS_TX_JOBS SET LOCKED_BY = ? WHERE DIRECTION = ? AND TID = ?", getOwner(), direction, tid);
        return job;
    }

    /** The job, unless another server holds it. */
    public Object getJobIfMine(String tid) throws TXJobException {
        Connection con = connect();
        try (PreparedStatement ps = con.prepareStatement("SELECT LOCKED_BY FROM IS_TX_JOBS WHERE DIRECTION = ? AND TID = ?")) {
            ps.setString(1, direction);
            ps.setString(2, tid);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return null;
                String holder = rs.getString(1);
                if (holder == null) {
                    rs.close(); // lets go of the row's read lock, which the update waits for
                    // LOCKED_BY IS NULL makes the take atomic: when two servers race for a free
                    // row, only one update counts 1, and the other sees 0 and gets null.
                    if (execute("UPDATE IS_TX_JOBS SET LOCKED_BY = ? WHERE DIRECTION = ? AND TID = ? AND LOCKED_BY IS NULL",
                            getOwner(), direction, tid) == 0)
                        return null;
                    Object job = super.getJobIfMine(tid);
                    // Lets go of the row again when the job is not in memory here, so this call
                    // never leaves a row held.
                    if (job == null)
                        releaseJob(tid);
                    return job;
                }
                // A row held by this owner gives the in-memory job; a row held by any other owner
                // gives null.
                return holder.equals(getOwner()) ? super.getJobIfMine(tid) : null;
            }
        } catch (SQLException e) {
            throw new TXJobException(e.toString());
        } finally {
            release(con);
        }
    }

    public void updateJob(TXJob job, boolean touch, boolean release) throws TXJobException {
        // The superclass is always passed false; the row is released by write.
        super.updateJob(job, touch, false);
        write(job, release);
    }

    public void releaseJob(String tid) {
        try {
            execute("UPDATE IS_TX_JOBS SET LOCKED_BY = NULL WHERE DIRECTION = ? AND TID = ?", direction, tid);
        } catch (TXJobException e) {
            JournalLogger.logError(9999, 63, "Job " + tid + " not released: " + e.getMessage());
        }
    }

    public void removeJob(String tid) throws TXJobException {
        super.removeJob(tid);
        execute("DELETE FROM IS_TX_JOBS WHERE DIRECTION = ? AND TID = ?", direction, tid);
    }

    /** Removes the expired rows of this direction, those of jobs no server holds in memory too. */
    public void cleanup() throws TXJobException {
        execute("DELETE FROM IS_TX_JOBS WHERE DIRECTION = ? AND EXPIRES < ?", direction, System.currentTimeMillis());
    }

    /** Writes the job's row, added when missing; release lets go of the row. */
    private void write(TXJob job, boolean release) throws TXJobException {
        IData d = job.getIData();
        IDataCursor c = d.getCursor();
        // Expiry in milliseconds, compared with currentTimeMillis by cleanup: accessed 1000000
        // plus ttl 86400000 expires at 87400000. A missing or non-numeric accessed or ttl throws
        // NumberFormatException.
        long expires = Long.parseLong(IDataUtil.getString(c, "accessed")) + Long.parseLong(IDataUtil.getString(c, "ttl"));
        c.destroy();
        byte[] bytes;
        try {
            bytes = new IDataBinCoder().encodeToBytes(d);
        } catch (IOException e) {
            throw new TXJobException(e.toString());
        }
        String holder = release ? null : getOwner();
        // Updates the row, or inserts it when no row matched. The holder is null on release, so
        // any server may take the row, and otherwise this owner.
        if (execute("UPDATE IS_TX_JOBS SET LOCKED_BY = ?, EXPIRES = ?, JOB = ? WHERE DIRECTION = ? AND TID = ?",
                holder, expires, bytes, direction, job.getTid()) == 0)
            execute("INSERT INTO IS_TX_JOBS (DIRECTION, TID, LOCKED_BY, EXPIRES, JOB) VALUES (?, ?, ?, ?, ?)",
                    direction, job.getTid(), holder, expires, bytes);
    }

    /**
     * Runs one statement on its own pooled connection and returns the update count; a null
     * argument binds as VARCHAR, matching the string columns these statements set.
     */
    private int execute(String sql, Object... args) throws TXJobException {
        Connection con = connect();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null)
                    ps.setNull(i + 1, Types.VARCHAR);
                else if (args[i] instanceof byte[])
                    ps.setBytes(i + 1, (byte[]) args[i]);
                else
                    ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new TXJobException(e.toString());
        } finally {
            release(con);
        }
    }

    private static Connection connect() throws TXJobException {
        try {
            Connection con = JDBCConnectionManager.getConnection(POOL);
            // Forces auto-commit, since nothing here commits: every statement then commits on its
            // own when it runs.
            if (!con.getAutoCommit())
                con.setAutoCommit(true);
            return con;
        } catch (SQLException e) {
            throw new TXJobException(e.toString());
        }
    }

    /**
     * Errors are swallowed, so a failed give-back never replaces the statement's result or
     * exception.
     */
    private static void release(Connection con) {
        try {
            JDBCConnectionManager.releaseConnection(POOL, con);
        } catch (SQLException e) {
            // the pool drops a connection it cannot take back
        }
    }
}
