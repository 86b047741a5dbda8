package com.wm.app.b2b.server.audit.reader;

import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditRecordType;
import com.webmethods.sc.auditing.types.AuditContextFieldType;
import com.webmethods.sc.auditing.types.AuditDateFieldType;
import com.webmethods.sc.auditing.types.AuditRecordNameFieldType;
import com.webmethods.sc.auditing.types.AuditServerFieldType;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.impl.AuditFieldType;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A class to read some number of records from an audit log.
 */
public class AuditLogFileReader {
    
    /**
     * Internal fields written before the record-specific fields of each fixed-width record, in
     * this order. readEntry slices them by these lengths, so the order and the types must match
     * the writer.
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
     * Key names parallel to INTERNAL_FIELD_TYPES by index. A null entry means the field is skipped
     * but its width is still consumed, so both arrays must keep the same length.
     */
    public static final String[] INTERNAL_FIELD_NAMES = {
        null,
        "RootContextID",
        "ParentContextID",
        "ContextID",
        null,
        "ServerID",
        "AuditTimestamp",
        "Timestamp"
    };

    private final String _name;
    private final IWmAuditRecordType _recordType;

    private static TimeZone gmtTz = TimeZone.getTimeZone("GMT");
    
    public AuditLogFileReader(String name, IWmAuditRecordType recordType) {
        _name = name;
        _recordType = recordType;
    }

    /**
     * Total character width of the given fields. For an empty array this is 0.
     */
    protected int getSumOfLengths(IWmAuditFieldType[] fieldTypes) {
        int length = 0;
        for (IWmAuditFieldType fieldType : fieldTypes) {
            length += fieldType.getLength();
        }
        return length;
    }
    
    /**
     * Reads one fixed-width field starting at position and returns the start of the next one. The
     * position always advances by the field length, even when keyName is null and nothing is
     * stored. A line shorter than position+len makes substring throw.
     */
    protected int readField(String line, IDataCursor dc, IWmAuditFieldType fieldType,
            String keyName, int position) {
        int len = fieldType.getLength();
        if (keyName != null) {
            String val = line.substring(position, position+len);
            String trimmed = val.trim();
            IDataUtil.put(dc, keyName, trimmed);
        }
        return position+len;
    }
    
    /**
     * Reads matching rotated files whose names start with the record type name plus '_'. Files
     * whose name date falls within the range are considered, plus the nearest file on each side
     * whose records may straddle a range boundary. maxEntries is
     * shared across files and reduced by what each file returns, so reading stops once the total
     * is reached.
     */
    public List<IData> readDirectory(File dir, int maxEntries, boolean isReverse, Date startDate, Date endDate)
            throws Exception {
        List<IData> dirEntries = new ArrayList<IData>();
        final String recName = _recordType.getName();
        // listFiles returns null if dir is not a readable directory, and Arrays.asList would then
        // fail.
        List<File> logFiles = new ArrayList<File>(Arrays.asList(dir.listFiles(new FilenameFilter() {
            public boolean accept(File d, String name) {
                return name.startsWith(recName+'_') &&
                    ((startDate == null && endDate == null) || getFileNameDate(name) != null);
            }
        })));
        // Sorting by path orders the files chronologically only because the yyyyMMdd_HHmmss suffix
        // sorts lexically. Reversing the list visits the newest file first.
        Collections.sort(logFiles);
        int from = 0;
        int to = logFiles.size();
        for (int i = 0; i < logFiles.size(); i++) {
            String n = logFiles.get(i).getName();
            if (startDate != null && !isAfter(startDate, n)) {
                from = i;
            }
            if (endDate != null && !isBefore(n, endDate) && to == logFiles.size()) {
                to = i + 1;
            }
        }
        logFiles = new ArrayList<File>(logFiles.subList(from, Math.max(from, to)));
        // this means get the most recent entries (sorted by timestamp)
        if (isReverse) {
            Collections.reverse(logFiles);
        }
        for (File logFile : logFiles) {
            try {
                List<IData> fileEntries = readFile(logFile, maxEntries, isReverse, startDate, endDate);
                maxEntries -= fileEntries.size();
                dirEntries.addAll(fileEntries);
                if (maxEntries <= 0) {
                    break;
                }
            }catch (Exception e) {
                // Any per-file failure aborts the whole directory read rather than skipping that
                // file.
                throw new AuditException(e);
            }
        }
        return dirEntries;
    }
    
    /**
     * Reads entries whose AuditTimestamp lies within the inclusive range [startDate, endDate]. In
     * reverse mode the loop ignores maxEntries and reads the entire file, because only the tail is
     * wanted. It then reverses the entries and keeps the first maxEntries of them.
     */
    public List<IData> readFile(File f, int maxEntries,
        boolean isReverse, Date startDate, Date endDate) throws Exception {
        final String FILE_ENCODING = "UTF-8";
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), FILE_ENCODING));

        IWmAuditFieldType[] fieldTypes = _recordType.getFieldTypes();
        List<IData> entries = new ArrayList<IData>();
        try {
            // Entries that fall outside the date range do not count toward maxEntries, so the loop
            // keeps reading past them.
            while (isReverse || (entries.size() < maxEntries)) {
                IData entry = readEntry(br, fieldTypes);
                if (entry == null) {
                    break;
                }

                // check the time stamp
                IDataCursor dc = entry.getCursor();
                String dateStr = IDataUtil.getString(dc, "AuditTimestamp");
                String formatpattern = AuditLogManager.getAuditingFileDateFormatString();
                TimeZone tz = AuditLogManager.getAuditingFileDateFormatTimeZone();
                DateFormat df = null;
                if (formatpattern != null && tz != null) {
                    df = new SimpleDateFormat(formatpattern);            
                    df.setTimeZone(tz);
                } else {
                    // default
                    df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    df.setTimeZone(gmtTz);
                }
                // Each entry's timestamp must parse with the configured pattern and zone. If it
                // does not, the ParseException ends the whole read.
                Date auditTime = df.parse(dateStr);
                if ((startDate != null && (startDate.compareTo(auditTime) > 0)) ||
                        (endDate != null && (endDate.compareTo(auditTime) < 0))){
                    continue;
                }
                entries.add(entry);
            }
        } finally {
            br.close();
        }
        if (isReverse) {
            Collections.reverse(entries);
            if (entries.size() > maxEntries) {
                // subList returns a view backed by the reversed list. If maxEntries is negative,
                // subList throws.
                entries = entries.subList(0, maxEntries);
            }
        }

        return entries;
    }

    /**
     * Reads one record as a single block whose size is the sum of the fixed widths plus the
     * platform line separator. For example, a 2-char separator plus 150 chars of fields gives a
     * read of 152 chars. Returns null at end of stream. A partial read still gets parsed, and the
     * unread tail of the buffer is left as NUL chars.
     */
    public IData readEntry(Reader reader, IWmAuditFieldType[] fieldTypes)
            throws Exception {
        
        // skip LF
        int lineSepLength = System.getProperty("line.separator").length();

        // read entire record text
        int length = lineSepLength + getSumOfLengths(INTERNAL_FIELD_TYPES) + getSumOfLengths(fieldTypes);
        char[] logChars = new char[length];
        int numRead = reader.read(logChars, 0, length);
        if (numRead <= 0) {
            // no more chars
            return null;
        }
        IData entry = IDataFactory.create();
        IDataCursor dc = entry.getCursor();

        String text = new String(logChars);
        int pos = 0;
        // iterate over internal fields
        for (int fi = 0; fi < INTERNAL_FIELD_TYPES.length; fi++) {
            IWmAuditFieldType type = INTERNAL_FIELD_TYPES[fi];
            String name = INTERNAL_FIELD_NAMES[fi];
            pos = readField(text, dc, type, name, pos);
        }
        // iterate over fields
        for (IWmAuditFieldType type : fieldTypes) {
            // Only AuditFieldType fields carry a key. Other field types are read past but not
            // stored.
            String name = type instanceof AuditFieldType ? ((AuditFieldType)type).getSourceKey() : null;
            pos = readField(text, dc, type, name, pos);
        }
        return entry;
    }
 
    /*
     * @param name the name of a destination file used for audit logging
     * @param date a Date object to test
     * 
     * @returns true if the file name date is not after date, else false
     */
    public boolean isBefore(String name, Date date) {
        // True if the file name's date is at or before date. An unparseable name counts as false.
        Date fileDate = getFileNameDate(name);
        return fileDate != null && fileDate.compareTo(date) <= 0;
    }
    
    /*
     * @param date a Date object to test
     * @param name the name of a destination file used for audit logging
     * 
     * @returns true if the file name date is not before date, else false
     */
    public boolean isAfter(Date date, String name) {
        // True if the file name's date is at or after date. An unparseable name counts as false.
        Date fileDate = getFileNameDate(name);
        return fileDate != null && fileDate.compareTo(date) >= 0;
    }
    
    /*
     * @param name the name of a destination file used for audit logging
     * 
     * @returns a Date object obtained from parsing the given filename
     *          or null if parsing fails
     */
    public Date getFileNameDate(String name) {
        String format = "yyyyMMdd_HHmmss";
        
        // The date is taken from the text after the first '_'. A name without '_' gets parsed
        // whole. The name is parsed in the default time zone, unlike the GMT record timestamps.
        String dateStr = name.substring(name.indexOf('_')+1, name.length());
        
        try {
            // parse(String) accepts leading matches, so trailing text after the timestamp is
            // ignored.
            return new SimpleDateFormat(format).parse(dateStr);
        } catch (ParseException pe) {
            return null;
        }
    }

}
