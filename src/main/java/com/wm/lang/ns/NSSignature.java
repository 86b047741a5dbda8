package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

/**
 * The signature of a service or specification: an input and an output record.
 */
public class NSSignature
{
    private NSRecord input;
    private NSRecord output;

    /**
     * Either side may be null.
     */
    public NSSignature(NSRecord input, NSRecord output)
    {
        this.input = input;
        this.output = output;
    }

    /**
     * A signature from the <code>sig_in</code> and <code>sig_out</code> record definitions.
     */
    public static NSSignature create(Namespace ns, IData v)
    {
        // Null data, or data where neither sig_in nor sig_out is a record, gives null. A returned
        // signature always has at least one side.
        if (v == null)
            return null;
        NSRecord in = null;
        NSRecord out = null;
        IDataCursor c = v.getCursor();
        try {
            if (c.first("sig_in") && c.getValue() instanceof IData)
                in = NSRecord.createRecord(ns, Values.use((IData) c.getValue()));
            if (c.first("sig_out") && c.getValue() instanceof IData)
                out = NSRecord.createRecord(ns, Values.use((IData) c.getValue()));
        } finally {
            c.destroy();
        }
        if (in == null && out == null)
            return null;
        return new NSSignature(in, out);
    }

    public NSRecord getInput()
    {
        return input;
    }

    public void setInput(NSRecord r)
    {
        input = r;
    }

    public NSRecord getOutput()
    {
        return output;
    }

    public void setOutput(NSRecord r)
    {
        output = r;
    }

    public Values getValues()
    {
        Values v = new Values();
        // A null side leaves its key out, so create on this output gives back the same sides.
        if (input != null)
            v.put("sig_in", input.getValues());
        if (output != null)
            v.put("sig_out", output.getValues());
        return v;
    }
}
