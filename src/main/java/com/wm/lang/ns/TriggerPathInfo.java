package com.wm.lang.ns;

/**
 * Paths inside a trigger: <code>conditions(i)|Filter(j)|filter(-1)=...</code>.
 */
public class TriggerPathInfo extends ServicePathInfo
{
    /**
     * current() here hides the superclass one, so TriggerPathInfo.current() gives this instance.
     */
    private static final TriggerPathInfo current = new TriggerPathInfo();

    protected TriggerPathInfo()
    {
    }

    public static TriggerPathInfo current()
    {
        return current;
    }
}
