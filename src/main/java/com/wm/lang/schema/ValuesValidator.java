package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;

import java.util.HashSet;
import java.util.Set;

/**
 * Validates an IData document against a record: each field that is not optional must be
 * there, values must have the field's kind (string, document, object) and dimension, a
 * closed record allows no other keys, and string values must fit the field's content type.
 */
public class ValuesValidator extends Validator
{
    /**
     * These codes are the errorCode of each entry this class records. XmlNodeValidator adds VV-006
     * for XML that cannot be read.
     */
    public static final String CODE_MISSING = "VV-001";
    public static final String CODE_TYPE = "VV-002";
    public static final String CODE_EXTRA = "VV-003";
    public static final String CODE_CONTENT = "VV-004";
    public static final String CODE_NULL = "VV-005";

    private final IData data;
    private final NSRecord record;
    private IData nsDecls;
    private boolean useDocNs;

    public ValuesValidator(IData data, NSRecord record, ValidatorOptions options)
    {
        super(options);
        this.data = data;
        this.record = record;
    }

    public void setNsDecls(IData nsDecls)
    {
        this.nsDecls = nsDecls;
    }

    public void setUseDocNs(boolean b)
    {
        useDocNs = b;
    }

    /**
     * A null record checks nothing, so the workspace stays valid.
     */
    protected void check(XmlDataWorkspace ws)
    {
        if (record == null)
            return;
        checkRecord(ws, "", data, record);
    }

    /**
     * Paths start from "" at the top, so fields read "/a", and nested ones "/a/b". The method
     * returns at once when the workspace has reached its maximum.
     */
    private void checkRecord(XmlDataWorkspace ws, String path, IData doc, NSRecord rec)
    {
        if (ws.isFull())
            return;
        // A record reference is checked with the fields of the record it names. A reference with
        // no target is checked with its own fields.
        if (rec instanceof NSRecordRef && ((NSRecordRef) rec).getNSRecord() != null) {
            NSRecord target = ((NSRecordRef) rec).getNSRecord();
            if (target != rec)
                rec = target;
        }
        NSField[] fields = rec.getFields();
        // Holds the names of the record's fields, for the closed check below. Fields with no name
        // are skipped and never count as known.
        Set<String> known = new HashSet<String>();
        for (int i = 0; i < fields.length && !ws.isFull(); i++) {
            NSField f = fields[i];
            String name = f.getName();
            if (name == null)
                continue;
            known.add(name);
            String p = path + "/" + name;
            Object v = null;
            boolean present = false;
            if (doc != null) {
                IDataCursor c = doc.getCursor();
                // A key that is present with a null value counts as present. It is reported as
                // null, not as missing.
                if (c.first(name)) {
                    present = true;
                    v = c.getValue();
                }
                c.destroy();
            }
            if (!present) {
                if (!f.isOptional())
                    ws.addError(p, CODE_MISSING, "Missing Object");
                continue;
            }
            // A null value is never type-checked; it only has to be allowed by the field.
            if (v == null) {
                if (!f.isNillable())
                    ws.addError(p, CODE_NULL, "Value is null and the field is not nillable");
                continue;
            }
            checkValue(ws, p, v, f);
        }
        // Runs after the field loop, so "known" is complete. An unknown key is reported every time
        // it occurs.
        if (rec.isClosed() && doc != null) {
            IDataCursor c = doc.getCursor();
            while (c.next() && !ws.isFull()) {
                String k = c.getKey();
                if (!known.contains(k))
                    ws.addError(path + "/" + k, CODE_EXTRA, "Extraneous field in a closed document");
            }
            c.destroy();
        }
    }

    /**
     * Any dimension other than scalar or array is treated as a table.
     */
    private void checkValue(XmlDataWorkspace ws, String p, Object v, NSField f)
    {
        int dim = f.getDimensions();
        int type = f.getType();
        boolean isRecord = (type == NSField.FIELD_RECORD || type == NSField.FIELD_RECREF);
        if (dim == NSField.DIM_SCALAR) {
            checkScalar(ws, p, v, f, isRecord);
        } else if (dim == NSField.DIM_ARRAY) {
            if (!(v instanceof Object[])) {
                ws.addError(p, CODE_TYPE, "Value is not a list");
                return;
            }
            Object[] a = (Object[]) v;
            // Null list entries are skipped and are not checked against nillable.
            for (int i = 0; i < a.length && !ws.isFull(); i++)
                if (a[i] != null)
                    checkScalar(ws, p + "[" + i + "]", a[i], f, isRecord);
        } else {
            if (!(v instanceof Object[][])) {
                ws.addError(p, CODE_TYPE, "Value is not a table");
                return;
            }
            Object[][] t = (Object[][]) v;
            // Null rows are skipped. The full check sits in the inner loop, so once the workspace
            // is full no further cells are checked.
            for (int i = 0; i < t.length; i++)
                for (int j = 0; t[i] != null && j < t[i].length && !ws.isFull(); j++)
                    if (t[i][j] != null)
                        checkScalar(ws, p + "[" + i + "][" + j + "]", t[i][j], f, isRecord);
        }
    }

    private void checkScalar(XmlDataWorkspace ws, String p, Object v, NSField f, boolean isRecord)
    {
        if (isRecord) {
            if (!(v instanceof IData)) {
                ws.addError(p, CODE_TYPE, "Value is not a document");
                return;
            }
            // A field of record type is itself the record its value must match.
            checkRecord(ws, p, (IData) v, (NSRecord) f);
        } else if (f.getType() == NSField.FIELD_STRING) {
            if (!(v instanceof String)) {
                ws.addError(p, CODE_TYPE, "Value is not a string");
                return;
            }
            ContentType ct = f.getContentType();
            // Ignoring content skips both the content-type check and the options check.
            if (ct != null && !options.isIgnoreContent()) {
                if (!ct.validate((String) v, null))
                    ws.addError(p, CODE_CONTENT, "Value [" + v + "] does not fit content type " + ct);
            }
            String[] opts = f.getStringOptions();
            if (opts != null && opts.length > 0 && !options.isIgnoreContent()) {
                boolean ok = false;
                // Options are matched with equals, so the match is exact and case-sensitive. One
                // matching option is enough.
                for (int i = 0; i < opts.length; i++)
                    if (opts[i] != null && opts[i].equals(v))
                        ok = true;
                if (!ok)
                    ws.addError(p, CODE_CONTENT, "Value [" + v + "] is not one of the field's options");
            }
        }
    }
}
