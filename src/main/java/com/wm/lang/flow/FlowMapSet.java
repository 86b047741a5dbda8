package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.WmPathInfo;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A set of a map: puts a value at a field path. The value is held as XML Values (under the key
 * <code>xml</code>), as flow.xml keeps it; with variables on, each <code>%path%</code> in its
 * strings takes the pipeline value there. Without overwrite, a value already there is kept.
 */
public class FlowMapSet extends FlowElement implements FlowMapOperation
{
    protected String field;
    /**
     * Overwrite is on by default; only an explicit value other than "true" turns it off.
     */
    protected boolean overwrite = true;
    protected boolean variables;
    protected boolean globalVariables;
    protected String data;
    protected String encoding = "XMLValues";
    /**
     * The value and its field type are rebuilt from data when first needed; only data and d_enc
     * are written back.
     */
    protected transient Object input;
    protected transient boolean decoded;
    protected transient NSField inputType;

    public FlowMapSet(Values v)
    {
        super(v);
        if (v != null) {
            field = v.getString("field");
            String o = v.getString("overwrite");
            // A missing or empty "overwrite" means true; any other value than "true" (any case),
            // such as "yes", turns overwriting off.
            overwrite = o == null || o.length() == 0 || "true".equalsIgnoreCase(o);
            variables = "true".equalsIgnoreCase(v.getString("variables"));
            globalVariables = "true".equalsIgnoreCase(v.getString("globalVariables"));
            data = v.getString("data");
            String e = v.getString("d_enc");
            // An empty d_enc keeps the "XMLValues" default.
            if (e != null && e.length() > 0)
                encoding = e;
        }
    }

    protected boolean isOwnKey(String key)
    {
        return super.isOwnKey(key) || key.equals("field") || key.equals("overwrite") || key.equals("variables")
            || key.equals("globalVariables") || key.equals("data") || key.equals("d_enc");
    }

    public String getFlowType()
    {
        return "MAPSET";
    }

    protected void writeValues(Values v)
    {
        if (field != null)
            v.put("field", field);
        // Overwrite and variables are always written, even at their defaults; the other keys only
        // when set.
        v.put("overwrite", String.valueOf(overwrite));
        v.put("variables", String.valueOf(variables));
        if (globalVariables)
            v.put("globalVariables", "true");
        // When the value was set directly, data is null and getData encodes the value again, so
        // the stored text follows the value.
        String d = getData();
        if (d != null) {
            v.put("data", d);
            v.put("d_enc", encoding);
        }
    }

    public String getField()
    {
        return field;
    }

    public void setField(String path)
    {
        field = path;
    }

    public void setField(String name, int type, int dim)
    {
        field = NSField.getPath(name, type, dim);
    }

    public MapWmPathInfo getParsedPath()
    {
        return field == null ? null : new MapWmPathInfo(field);
    }

    public void setOverwrite(boolean b)
    {
        overwrite = b;
    }

    public boolean getOverwrite()
    {
        return overwrite;
    }

    public void setVariables(boolean b)
    {
        variables = b;
    }

    public void setInput(String value)
    {
        setInputObject(value);
    }

    public void setInput(String[] value)
    {
        setInputObject(value);
    }

    public void setInput(Values value)
    {
        setInputObject(value);
    }

    private void setInputObject(Object value)
    {
        // Clearing data makes the next write encode this value; marking it decoded keeps decode
        // from putting the old data back over it.
        input = value;
        decoded = true;
        data = null;
    }

    /** The value the step sets. */
    public Object getInput()
    {
        decode();
        return input;
    }

    /** The field definition that goes with the value, when the step keeps one. */
    public NSField getInputType()
    {
        decode();
        return inputType;
    }

    /**
     * Synchronized so that first reads from several threads decode only once.
     */
    private synchronized void decode()
    {
        if (decoded)
            return;
        // Marked before decoding, so a failed decode is not tried again and an empty data leaves
        // the value null.
        decoded = true;
        if (data == null || data.trim().length() == 0)
            return;
        try {
            // The data is UTF-8 XML Values: "xml" holds the value, and an optional "type" document
            // the field definition.
            Values v = new XMLCoder().decode(new ByteArrayInputStream(data.getBytes("UTF-8")));
            input = v.get("xml");
            Object t = v.get("type");
            if (t instanceof IData)
                inputType = NSField.createField(null, Values.use((IData) t));
        } catch (IOException e) {
            // After a failed decode the value is null, so the step then sets null at its field.
            input = null;
        }
    }

    private String getData()
    {
        if (data != null)
            return data;
        // With neither stored text nor a value there is nothing to write, and data and d_enc are
        // left out.
        if (!decoded || input == null)
            return null;
        try {
            Values v = new Values();
            v.put("xml", input);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            new XMLCoder().encode(bos, v);
            String s = bos.toString("UTF-8");
            // Whatever the coder writes ahead of the <Values element is cut off, so the stored
            // data starts at that element.
            int start = s.indexOf("<Values");
            return start >= 0 ? s.substring(start) : s;
        } catch (IOException e) {
            return null;
        }
    }

    protected void execute(FlowState state, IData pipeline) throws Exception
    {
        map(state, pipeline, pipeline);
    }

    public void map(FlowState state, IData source, IData target) throws Exception
    {
        if (disabled || field == null)
            return;
        // Without overwrite, only a non-null value already at the target blocks the set.
        if (!overwrite && IDataWmPathProcessor.getNode(target, field) != null)
            return;
        // With variables off, null is passed, so strings are copied unchanged.
        Object v = copy(getInput(), variables ? source : null);
        IDataWmPathProcessor.putNode(target, v, WmPathInfo.parsePath(field));
    }

    /** A fresh copy of the value (so the step's own value is never changed), with variables. */
    static Object copy(Object v, IData vars)
    {
        if (v instanceof String)
            return vars == null ? v : FlowCondition.substitute((String) v, vars);
        if (v instanceof String[]) {
            String[] a = (String[]) v;
            String[] b = new String[a.length];
            for (int i = 0; i < a.length; i++)
                b[i] = (String) copy(a[i], vars);
            return b;
        }
        if (v instanceof String[][]) {
            String[][] a = (String[][]) v;
            String[][] b = new String[a.length][];
            for (int i = 0; i < a.length; i++)
                b[i] = a[i] == null ? null : (String[]) copy(a[i], vars);
            return b;
        }
        if (v instanceof IData[]) {
            IData[] a = (IData[]) v;
            IData[] b = new IData[a.length];
            for (int i = 0; i < a.length; i++)
                b[i] = (IData) copy(a[i], vars);
            return b;
        }
        if (v instanceof IData) {
            IData out = IDataFactory.create();
            IDataCursor from = ((IData) v).getCursor();
            IDataCursor to = out.getCursor();
            while (from.next())
                to.insertAfter(from.getKey(), copy(from.getValue(), vars));
            from.destroy();
            to.destroy();
            return out;
        }
        return v;
    }

    public String[][] getPathAttributes()
    {
        return new String[][] { { "field", field } };
    }

    public void setPathAttribute(String attribute, String path)
    {
        if ("field".equals(attribute))
            field = path;
    }
}
