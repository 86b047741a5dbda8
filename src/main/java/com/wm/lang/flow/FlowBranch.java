package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.Values;

import java.util.regex.Pattern;

/**
 * A branch step: runs the one child whose label matches. With a switch, the labels are
 * compared with the switch field's value (<code>$null</code> matches a missing or null value,
 * <code>/regex/</code> a matching one); with label expressions, the first child whose label
 * holds as a condition runs. A <code>$default</code> child runs when nothing else matches.
 */
public class FlowBranch extends FlowSequence
{
    protected String switchPath;
    protected boolean evaluateLabels;

    public FlowBranch(Values v)
    {
        super(v);
        // With no values, the switch is unset and labels are not evaluated, so only $null or
        // $default can run.
        if (v != null) {
            switchPath = v.getString("switch");
            // Only "true", in any case, turns label evaluation on.
            evaluateLabels = "true".equalsIgnoreCase(v.getString("evaluate-labels"));
        }
    }

    protected boolean isOwnKey(String key)
    {
        // Adds the two keys this class reads to those of FlowSequence.
        return super.isOwnKey(key) || key.equals("switch") || key.equals("evaluate-labels");
    }

    public String getFlowType()
    {
        return "BRANCH";
    }

    protected void writeValues(Values v)
    {
        if (switchPath != null)
            v.put("switch", switchPath);
        // Always written, even when false, so it survives a write and read back.
        v.put("evaluate-labels", String.valueOf(evaluateLabels));
    }

    public void setSwitch(String path)
    {
        switchPath = path;
    }

    public void setEvaluateLabels(boolean b)
    {
        evaluateLabels = b;
    }

    protected void execute(FlowState state, IData pipeline) throws Exception
    {
        FlowElement chosen = choose(pipeline);
        // With no match and no default, the branch does nothing; this is not an error.
        if (chosen == null)
            return;
        try {
            chosen.run(state, pipeline);
        } catch (FlowExitException e) {
            endExit(e);
        }
    }

    /** The child to run for this pipeline; null when none matches and there is no default. */
    public FlowElement choose(IData pipeline) throws FlowException
    {
        FlowElement def = null;
        if (evaluateLabels) {
            for (FlowElement e : nodes) {
                if (!e.isEnabled())
                    continue;
                String l = e.getName();
                if ("$default".equals(l)) {
                    // Only the first enabled $default counts. It is tried only after all other
                    // children, wherever it stands.
                    if (def == null)
                        def = e;
                    continue;
                }
                // The first child whose label is true wins. A blank label evaluates true, so it
                // always matches.
                if (l != null && FlowCondition.evaluate(l, pipeline))
                    return e;
            }
            return def;
        }
        // An empty or missing switch path gives a null value.
        Object v = (switchPath == null || switchPath.length() == 0) ? null : IDataWmPathProcessor.getNode(pipeline, switchPath);
        // Non-string values compare by String.valueOf; an Integer 5 matches the label "5".
        String s = v == null ? null : String.valueOf(v);
        for (FlowElement e : nodes) {
            if (!e.isEnabled())
                continue;
            String l = e.getName();
            if ("$default".equals(l)) {
                if (def == null)
                    def = e;
                continue;
            }
            if ("$null".equals(l)) {
                if (s == null)
                    return e;
                continue;
            }
            if (s == null || l == null)
                continue;
            // "/ab+/" is the regex "ab+". find matches anywhere in the value, so "xabby" matches;
            // use ^ and $ for a whole-value match. A lone "/" is compared literally.
            if (l.length() > 1 && l.startsWith("/") && l.endsWith("/")) {
                if (Pattern.compile(l.substring(1, l.length() - 1)).matcher(s).find())
                    return e;
            } else if (l.equals(s)) {
                return e;
            }
        }
        return def;
    }
}
