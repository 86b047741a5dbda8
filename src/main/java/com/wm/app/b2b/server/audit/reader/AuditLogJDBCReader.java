/*
 * Reads audit records of one record type from a database table and turns each row into an IData
 * keyed like the file reader's entries. read borrows a connection from the given pool and asks
 * createSqlString for a query. The query's placeholders are the server id and the optional start
 * and end bounds, and read binds them in that same order. It then converts rows with readField
 * until maxEntries are taken. Internal columns are walked through three index-aligned arrays, then
 * the record type's own non-BLOB columns, which createSqlString selects by the same rule.
 */
package com.wm.app.b2b.server.audit.reader;

import com.zallador.g11n.text.DateUtils;
import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditRecordType;
import com.webmethods.sc.auditing.types.AuditContextFieldType;
import com.webmethods.sc.auditing.types.AuditDateFieldType;
import com.webmethods.sc.auditing.types.AuditRecordNameFieldType;
import com.webmethods.sc.auditing.types.AuditServerFieldType;
import com.wm.app.audit.impl.AuditFieldType;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A class to read some number of records from an audit log table.
 */
public class AuditLogJDBCReader {
    /**
     * Name of the pool that AuditLogReader looks up for data source destinations; this class uses
     * whatever pool it is handed.
     */
    public static final String JDBC_POOL_NAME = "ISCoreAudit";

    public static final String ROOT_CTX = "ROOTCONTEXTID";
    public static final String PARENT_CTX = "PARENTCONTEXTID";
    public static final String CURRENT_CTX = "CONTEXTID";
    public static final String MSG_ID = "MSGID";
    public static final String SERVER_ID = "SERVERID";
    public static final String AUDIT_TS = "AUDITTIMESTAMP";
    public static final String INSERT_TS = "INSERTTIMESTAMP";
    
    /**
     * One static GMT calendar shared by every reader, passed to getTimestamp so stored timestamps
     * are read as GMT.
     */
    private static final Calendar gmtCal = Calendar.getInstance( TimeZone.getTimeZone("GMT"));

    /**
     * Index i here, in INTERNAL_DATA_FIELD_NAMES and in INTERNAL_DB_COLUMN_NAMES describes the
     * same internal field, so all three must keep the same length and order. Index 0, the record
     * name, has a null column and a null key, so it is neither selected nor copied.
     */
    public static final IWmAuditFieldType[] INTERNAL_FIELD_TYPES = {
        new AuditRecordNameFieldType(),
        new AuditContextFieldType(),  // root context id
        new AuditContextFieldType(),  // parent context id
        new AuditContextFieldType(),  // context id
        new AuditContextFieldType(),  // message id
        new AuditServerFieldType(),   // server id
        new AuditDateFieldType(),     // audit timestamp
        new AuditDateFieldType()      // insertion timestamp
    };

    /**
     * A null key means the value is not put into the entry: index 4, the message id, is selected
     * by the query but skipped by readField.
     */
    public static final String[] INTERNAL_DATA_FIELD_NAMES = {
        null,
        "RootContextID",
        "ParentContextID",
        "ContextID",
        null,
        "ServerID",
        "AuditTimestamp",
        "Timestamp"
    };
    
    /**
     * Serves both as the SELECT column list, where the null at index 0 is dropped, and as the
     * names used to fetch each value from the result set.
     */
    public static final String[] INTERNAL_DB_COLUMN_NAMES = {
        null,
        ROOT_CTX,
        PARENT_CTX,
        CURRENT_CTX,
        MSG_ID,
        SERVER_ID,
        AUDIT_TS,
        INSERT_TS
    };

    private final String _name;
    private final IWmAuditRecordType _recordType;
    private final IJDBCConnPool _pool;
    
    public AuditLogJDBCReader(IJDBCConnPool pool, String name, IWmAuditRecordType recordType) {
        _pool = pool;
        _name = name;
        _recordType = recordType;
    }
    
    /**
     * Reads entries of this server from the audit log table.
     * 
     * @param maxEntries number of entries in the result to return
     * @param isReverse true to return most recent
     * @param startDate - records with AuditTimestamp after startDate
     * @param endDate - records with AuditTimestamp before endDate
     * @return the entries read
     * @throws Exception if the database access fails
     */
    public List<IData> read(int maxEntries, boolean isReverse, Date startDate, Date endDate) throws Exception {
        List<IData> entries = new ArrayList<IData>();
        _recordType.getName();
        
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            conn = _pool.getConnection();
            String sqlCmdPrepared = createSqlString(isReverse, startDate, endDate);
            statement = conn.prepareStatement(sqlCmdPrepared);
            // Placeholders are numbered from 1 in the order createSqlString writes them: server id
            // always first, then the start bound if set, then the end bound. Changing one method's
            // order without the other binds values to the wrong condition.
            int paramIndex = 1;
            statement.setString(paramIndex++, AuditLogManager.getAuditServerId());
            if (startDate != null) {
                // Bounds are bound with a GMT calendar, matching the GMT calendar used when
                // timestamps are read back.
                statement.setTimestamp(paramIndex++, new java.sql.Timestamp(startDate.getTime()), Calendar.getInstance(TimeZone.getTimeZone("GMT")));
            }
            if (endDate != null) {
                statement.setTimestamp(paramIndex++, new java.sql.Timestamp(endDate.getTime()), Calendar.getInstance(TimeZone.getTimeZone("GMT")));
            }

            rs = statement.executeQuery();
            int count = 0;
            // The row cap is applied here, not in SQL; a maxEntries of zero or less yields an
            // empty list, and with isReverse the DESC ordering makes these the most recent rows.
            while (rs.next() && count < maxEntries) {
                IData entry = IDataFactory.create();
                IDataCursor edc = entry.getCursor();
                for (int fi = 0; fi < INTERNAL_DATA_FIELD_NAMES.length; fi++) {
                    String dataFieldName = INTERNAL_DATA_FIELD_NAMES[fi];
                    String dbColumnName = INTERNAL_DB_COLUMN_NAMES[fi];
                    IWmAuditFieldType fieldType = INTERNAL_FIELD_TYPES[fi];
                    readField(rs, edc, fieldType, dataFieldName, dbColumnName);
                }
                // BLOB fields are skipped just as createSqlString leaves them out of the SELECT,
                // so every column fetched by name has been selected.
                IWmAuditFieldType[] fieldTypes = _recordType.getFieldTypes();
                for (IWmAuditFieldType fieldType : fieldTypes) {
                    if (Types.BLOB != fieldType.getJdbcType()) {
                        String dataFieldName = null;
                        if (fieldType instanceof AuditFieldType) {
                            dataFieldName = ((AuditFieldType)fieldType).getSourceKey();
                        }
                        readField(rs, edc, fieldType, dataFieldName, fieldType.getColumnName());
                    }
                }
                edc.destroy();
                entries.add(entry);
                ++count;
            }
        } finally {
            // Result set and statement are closed in an inner try so the commit and release below
            // still run if a close throws.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } finally {
                if (conn != null) {
                    // The commit ends the read transaction before the connection goes back to the
                    // pool. releaseConnection runs even if the commit throws.
                    try {
                        conn.commit();
                    } finally {
                        _pool.releaseConnection(conn);
                    }
                }
            }
        }
        return entries;
    }

    /**
     * Copies one column into the entry as a string, chosen by the field's JDBC type: VARCHAR and
     * CHAR as read, TIMESTAMP as text, DECIMAL through getInt. Any other type, or a null key, adds
     * nothing.
     */
    protected void readField(ResultSet rs, IDataCursor edc, IWmAuditFieldType fieldType,
            String dataFieldName, String dbColumnName) throws SQLException {
        if (dataFieldName != null) {
            int jdbcType = fieldType.getJdbcType();
            if (jdbcType == Types.VARCHAR || jdbcType == Types.CHAR) {
                String strValue = rs.getString(dbColumnName);
                IDataUtil.put(edc, dataFieldName, strValue);
            } else if (jdbcType == Types.TIMESTAMP) {
                // The stored value is interpreted in GMT through the shared calendar, then turned
                // into text by DateUtils.getGmtDateTimeString.
                java.sql.Timestamp ts = rs.getTimestamp(dbColumnName,  gmtCal);
                Date date = new Date(ts.getTime());
                String dateStr = DateUtils.getGmtDateTimeString(date);
                IDataUtil.put(edc, dataFieldName, dateStr);
            } else if (jdbcType == Types.DECIMAL) {
                // XXX is there a safer way?
                int intValue = rs.getInt(dbColumnName);
                IDataUtil.put(edc, dataFieldName, String.valueOf(intValue));
            }
        }
    }
    
    /**
     * With only a start date and isReverse true this yields SELECT ROOTCONTEXTID, PARENTCONTEXTID,
     * CONTEXTID, MSGID, SERVERID, AUDITTIMESTAMP, INSERTTIMESTAMP, then the non-BLOB columns, FROM
     * the table named by the record type WHERE SERVERID= ? AND AUDITTIMESTAMP > ? ORDER BY
     * AUDITTIMESTAMP DESC.
     */
    protected String createSqlString(boolean isReverse, Date startDate, Date endDate) {
        StringBuilder sb = new StringBuilder("SELECT ");
        List<String> fields = new ArrayList<String>();
        fields.addAll(Arrays.asList(INTERNAL_DB_COLUMN_NAMES));
        IWmAuditFieldType[] fieldTypes = _recordType.getFieldTypes();
        for (IWmAuditFieldType fieldType : fieldTypes) {
            if (Types.BLOB != fieldType.getJdbcType()) {
                fields.add(fieldType.getColumnName());
            }
        }
        boolean isFirst = true;
        for (String field : fields) {
            // Null names such as the record name slot are skipped, and isFirst places a comma only
            // between names actually written.
            if (field != null) {
                if (isFirst) {
                    isFirst = false;
                }else {
                    sb.append(", ");
                }
                sb.append(field);
            }
        }
        sb.append(" FROM ");
        sb.append(_recordType.getName());
        // the server id parameter is always bound, so its condition is always present
        sb.append(" WHERE ");
        sb.append(SERVER_ID);
        sb.append("= ?");
        // Both bounds are strict, so a record stamped exactly at startDate or endDate is excluded;
        // the AND between them appears only when both are set.
        if (startDate != null || endDate != null) {
            sb.append(" AND ");
            if (startDate != null) {
                sb.append(AUDIT_TS);
                sb.append(" > ?");
            }
            if (startDate != null && endDate != null) {
                sb.append(" AND ");
            }
            if (endDate != null) {
                sb.append(AUDIT_TS);
                sb.append(" < ?");
            }
        }
        
        sb.append(" ORDER BY ");
        sb.append(AUDIT_TS);
        if (isReverse) {
            sb.append(" DESC");
        }else {
            sb.append(" ASC");
        }
        
        return sb.toString();
    }

}
