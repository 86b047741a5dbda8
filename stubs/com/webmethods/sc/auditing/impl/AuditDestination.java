package com.webmethods.sc.auditing.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.config.IWmDestinationConfig;
import com.webmethods.sc.auditing.api.config.IWmRolloverConfig;
import com.webmethods.sc.auditing.api.destination.IWmAuditDatabaseDestinationListener;
import com.webmethods.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.webmethods.sc.auditing.types.AuditContextFieldType;
import com.webmethods.sc.auditing.types.AuditDateFieldType;
import com.webmethods.sc.auditing.types.AuditRecordNameFieldType;
import com.webmethods.sc.auditing.types.AuditServerFieldType;
import com.wm.app.b2b.server.JDBCConnectionManager;

/**
 * Stand-in for a running audit destination. A "dir:" destination writes fixed-width
 * records to one file per record type, named RECORDNAME_yyyyMMdd_HHmmss.log and
 * rolled over as configured; a "file:" destination appends every record to one file;
 * a database destination inserts each record into the table named like the record
 * type, through the server's JDBC functional alias named at the end of the URI.
 */
class AuditDestination implements IWmAuditDestinationAdmin
{
    static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static final IWmAuditFieldType[] INTERNAL = {
        new AuditRecordNameFieldType(), new AuditContextFieldType(), new AuditContextFieldType(),
        new AuditContextFieldType(), new AuditContextFieldType(), new AuditServerFieldType(),
        new AuditDateFieldType(), new AuditDateFieldType()
    };

    private volatile IWmDestinationConfig config;
    private final AuditingRuntime runtime;
    private final Map<String, OpenFile> files = new HashMap<String, OpenFile>();

    private static class OpenFile
    {
        File file;
        Writer writer;
        long periodEnd;
        long size;
    }

    AuditDestination(IWmDestinationConfig config, AuditingRuntime runtime)
    {
        this.config = config;
        this.runtime = runtime;
    }

    public IWmDestinationConfig getConfiguration()
    {
        return config;
    }

    /** Takes a new configuration of the same destination (same name and URI). */
    void reconfigure(IWmDestinationConfig config)
    {
        this.config = config;
    }

    String getName()
    {
        return config.getName();
    }

    void write(AuditRecord rec) throws IOException
    {
        if (config.isDataSource()) {
            writeDatabase(rec);
        } else if (config.isDirectory() || config.isFile()) {
            writeFile(rec);
        } else {
            throw new IOException("Audit destination " + config.getName() + " has an unknown URI: " + config.getUri());
        }
    }

    synchronized void close()
    {
        for (OpenFile of : files.values()) {
            try {
                of.writer.close();
            } catch (IOException e) {
                // already closed or gone
            }
        }
        files.clear();
    }

    // ---- files ----

    private synchronized void writeFile(AuditRecord rec) throws IOException
    {
        String text = format(rec);
        String key = config.isFile() ? "" : rec.type.getName();
        OpenFile of = files.get(key);
        long now = System.currentTimeMillis();
        IWmRolloverConfig roll = rollover();
        if (of != null && config.isDirectory()
                && (now >= of.periodEnd || (roll != null && roll.getThreshold() > 0 && of.size >= roll.getThreshold()))) {
            of.writer.close();
            files.remove(key);
            of = null;
        }
        if (of == null) {
            of = new OpenFile();
            if (config.isFile()) {
                of.file = new File(config.getUriPath());
                of.periodEnd = Long.MAX_VALUE;
            } else {
                File dir = new File(config.getUriPath());
                dir.mkdirs();
                String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(now));
                File f = new File(dir, key + "_" + stamp + ".log");
                for (int i = 1; f.exists() && i < 1000 && roll != null && roll.getThreshold() > 0
                        && f.length() >= roll.getThreshold(); i++) {
                    f = new File(dir, key + "_" + stamp + "_" + i + ".log");
                }
                of.file = f;
                of.periodEnd = periodEnd(now, roll);
            }
            File parent = of.file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            of.size = of.file.length();
            of.writer = new OutputStreamWriter(new FileOutputStream(of.file, true), StandardCharsets.UTF_8);
            files.put(key, of);
        }
        of.writer.write(text);
        of.writer.flush();
        of.size += text.getBytes(StandardCharsets.UTF_8).length;
    }

    private IWmRolloverConfig rollover()
    {
        IWmRolloverConfig[] r = config.getRolloverConfig();
        return r == null || r.length == 0 ? null : r[0];
    }

    private static long periodEnd(long now, IWmRolloverConfig roll)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        IWmRolloverConfig.RolloverFreq f = roll == null ? IWmRolloverConfig.RolloverFreq.DAILY : roll.getFrequency();
        switch (f) {
        case HOURLY:
            c.add(Calendar.HOUR_OF_DAY, 1);
            break;
        case WEEKLY:
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
            c.add(Calendar.WEEK_OF_YEAR, 1);
            break;
        case MONTHLY:
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, 1);
            break;
        default:
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis();
    }

    /** One record: internal fields then the record's fields, each padded to its width, then a line end. */
    private String format(AuditRecord rec)
    {
        SimpleDateFormat df = runtime.newFileDateFormat();
        StringBuilder sb = new StringBuilder();
        Object[] internal = {
            rec.type.getName(), rec.rootContextId, rec.parentContextId, rec.contextId, rec.messageId,
            rec.serverId, rec.auditTimestamp, new Date()
        };
        for (int i = 0; i < INTERNAL.length; i++) {
            pad(sb, toText(internal[i], df), INTERNAL[i].getLength());
        }
        IWmAuditFieldType[] fields = rec.type.getFieldTypes();
        for (int i = 0; i < fields.length; i++) {
            Object v = i < rec.values.length ? rec.values[i] : null;
            pad(sb, toText(v, df), fields[i].getLength());
        }
        sb.append(System.getProperty("line.separator"));
        return sb.toString();
    }

    private static String toText(Object v, SimpleDateFormat df)
    {
        if (v == null) {
            return "";
        }
        if (v instanceof Date) {
            return df.format((Date) v);
        }
        if (v instanceof byte[]) {
            return new String((byte[]) v, StandardCharsets.UTF_8);
        }
        return v.toString();
    }

    private static void pad(StringBuilder sb, String s, int len)
    {
        if (s.length() > len) {
            s = s.substring(0, len);
        }
        sb.append(s);
        for (int i = s.length(); i < len; i++) {
            sb.append(' ');
        }
    }

    // ---- database ----

    private String poolAlias()
    {
        String uri = config.getUri();
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    private void writeDatabase(AuditRecord rec) throws IOException
    {
        IWmAuditFieldType[] fields = rec.type.getFieldTypes();
        StringBuilder cols = new StringBuilder(
                "ROOTCONTEXTID, PARENTCONTEXTID, CONTEXTID, MSGID, SERVERID, AUDITTIMESTAMP, INSERTTIMESTAMP");
        StringBuilder marks = new StringBuilder("?, ?, ?, ?, ?, ?, ?");
        for (IWmAuditFieldType f : fields) {
            cols.append(", ").append(f.getColumnName());
            marks.append(", ?");
        }
        String sql = "INSERT INTO " + rec.type.getName() + " (" + cols + ") VALUES (" + marks + ")";
        String tz = config.getTSTimeZone();
        Calendar cal = Calendar.getInstance(tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz));
        String alias = poolAlias();
        Connection conn = null;
        try {
            conn = JDBCConnectionManager.getConnection(alias);
            if (conn == null) {
                throw new IOException("No connection for audit destination " + config.getName() + " (" + alias + ")");
            }
            PreparedStatement ps = conn.prepareStatement(sql);
            try {
                int p = 1;
                IWmAuditFieldType[] internal = INTERNAL;
                Object[] iv = { rec.rootContextId, rec.parentContextId, rec.contextId, rec.messageId, rec.serverId };
                for (int i = 0; i < iv.length; i++) {
                    bind(ps, p++, internal[i + 1], iv[i], cal);
                }
                ps.setTimestamp(p++, new Timestamp(rec.auditTimestamp.getTime()), cal);
                ps.setTimestamp(p++, new Timestamp(System.currentTimeMillis()), cal);
                for (int i = 0; i < fields.length; i++) {
                    bind(ps, p++, fields[i], i < rec.values.length ? rec.values[i] : null, cal);
                }
                ps.executeUpdate();
            } finally {
                ps.close();
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (SQLException e) {
            // the failed insert's transaction ends here, so the connection does not go on in it
            try {
                if (conn != null && !conn.getAutoCommit()) {
                    conn.rollback();
                }
            } catch (SQLException re) {
                // the listener finds the connection broken
            }
            IWmAuditDatabaseDestinationListener l = runtime.getDatabaseDestinationListener();
            if (l != null) {
                l.logInvokeSQLError(config.getName(), conn, e);
                conn = null; // the listener closes or recycles it
            }
            throw new IOException("Audit insert into " + rec.type.getName() + " failed: " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                try {
                    JDBCConnectionManager.releaseConnection(alias, conn);
                } catch (SQLException e) {
                    // connection already gone
                }
            }
        }
    }

    private static void bind(PreparedStatement ps, int idx, IWmAuditFieldType f, Object v, Calendar cal)
            throws SQLException
    {
        int type = f.getJdbcType();
        if (v == null) {
            if (type == Types.BLOB || type == Types.LONGVARBINARY || type == Types.VARBINARY) {
                // as bytes, which a binary column of any database takes
                ps.setBytes(idx, null);
            } else {
                ps.setNull(idx, type);
            }
            return;
        }
        switch (type) {
        case Types.TIMESTAMP:
        case Types.DATE:
            if (v instanceof Date) {
                ps.setTimestamp(idx, new Timestamp(((Date) v).getTime()), cal);
            } else if (v instanceof Number) {
                ps.setTimestamp(idx, new Timestamp(((Number) v).longValue()), cal);
            } else {
                ps.setTimestamp(idx, Timestamp.valueOf(v.toString()), cal);
            }
            break;
        case Types.DECIMAL:
        case Types.NUMERIC:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.SMALLINT:
            if (v instanceof Number) {
                ps.setBigDecimal(idx, new java.math.BigDecimal(v.toString()));
            } else {
                ps.setBigDecimal(idx, new java.math.BigDecimal(v.toString().trim()));
            }
            break;
        case Types.BLOB:
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
            ps.setBytes(idx, v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8));
            break;
        default:
            String s = v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString();
            if (f.getLength() > 0 && s.length() > f.getLength()) {
                s = s.substring(0, f.getLength());
            }
            ps.setString(idx, s);
        }
    }
}
