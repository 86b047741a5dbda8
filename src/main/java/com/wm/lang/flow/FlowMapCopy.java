package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.WmPathInfo;
import com.wm.util.Values;

/**
 * A link of a map: copies the value at one field path to another, when its condition (if
 * any) holds. A missing source leaves the target as it is.
 */
public class FlowMapCopy extends FlowElement implements FlowMapOperation
{
    protected String from;
    protected String to;
    protected String condition;
    protected boolean conditionDisabled;

    public FlowMapCopy(Values v)
    {
        super(v);
        if (v != null) {
            from = v.getString("from");
            to = v.getString("to");
            condition = v.getString("condition");
            // Only "true" in any letter case disables the condition; a missing key or any other
            // value leaves it active.
            conditionDisabled = "true".equalsIgnoreCase(v.getString("condition-disabled"));
        }
    }

    protected boolean isOwnKey(String key)
    {
        return super.isOwnKey(key) || key.equals("from") || key.equals("to") || key.equals("condition")
            || key.equals("condition-disabled");
    }

    public String getFlowType()
    {
        return "MAPCOPY";
    }

    protected void writeValues(Values v)
    {
        if (from != null)
            v.put("from", from);
        if (to != null)
            v.put("to", to);
        if (condition != null)
            v.put("condition", condition);
        if (conditionDisabled)
            v.put("condition-disabled", "true");
    }

    public String getMapFrom()
    {
        return from;
    }

    public void setMapFrom(String path)
    {
        from = path;
    }

    public void setMapFrom(String name, int type, int dim)
    {
        from = NSField.getPath(name, type, dim);
    }

    public String getMapTo()
    {
        return to;
    }

    public void setMapTo(String path)
    {
        to = path;
    }

    public void setMapTo(String name, int type, int dim)
    {
        to = NSField.getPath(name, type, dim);
    }

    public MapWmPathInfo getParsedFrom()
    {
        return from == null ? null : new MapWmPathInfo(from);
    }

    public MapWmPathInfo getParsedTo()
    {
        return to == null ? null : new MapWmPathInfo(to);
    }

    protected void execute(FlowState state, IData pipeline) throws Exception
    {
        map(state, pipeline, pipeline);
    }

    public void map(FlowState state, IData source, IData target) throws Exception
    {
        // A copy with either end unset does nothing rather than failing.
        if (disabled || from == null || to == null)
            return;
        // A blank condition counts as none, and a disabled one is skipped, so the copy then always
        // runs. The condition is tested against the source, not the target.
        if (condition != null && condition.trim().length() > 0 && !conditionDisabled
                && !FlowCondition.evaluate(condition, source))
            return;
        // Checking first means a source that is not there never writes over what the target
        // already holds.
        if (!IDataWmPathProcessor.exists(source, WmPathInfo.parsePath(from)))
            return;
        Object v = IDataWmPathProcessor.getNode(source, from);
        IDataWmPathProcessor.putNode(target, v, WmPathInfo.parsePath(to));
    }

    /**
     * These attribute names are the keys setPathAttribute and FlowPathInfo use, so renaming one
     * here breaks path edits.
     */
    public String[][] getPathAttributes()
    {
        return new String[][] { { "from_field", from }, { "to_field", to } };
    }

    public void setPathAttribute(String attribute, String path)
    {
        if ("from_field".equals(attribute))
            from = path;
        else if ("to_field".equals(attribute))
            to = path;
    }
}
