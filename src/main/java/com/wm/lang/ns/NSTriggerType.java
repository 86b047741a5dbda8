package com.wm.lang.ns;

/**
 * The kind of a trigger: a messaging (broker-local) trigger or a JMS trigger.
 */
public class NSTriggerType extends NSType
{
    private static final long serialVersionUID = 1L;

    public static final String BROKER_TRIGGER = "broker-trigger";
    public static final String JMS_TRIGGER = "jms-trigger";

    /**
     * Built directly, not through NSType.create. Compare with equals, isJMSTrigger or
     * isBrokerTrigger rather than ==.
     */
    public static final NSTriggerType BROKER = new NSTriggerType(BROKER_TRIGGER);
    public static final NSTriggerType JMS = new NSTriggerType(JMS_TRIGGER);

    protected NSTriggerType(String type)
    {
        super(type);
    }

    public String getType()
    {
        return getValue();
    }

    public boolean isJMSTrigger()
    {
        return JMS_TRIGGER.equals(getValue());
    }

    public boolean isBrokerTrigger()
    {
        return BROKER_TRIGGER.equals(getValue());
    }
}
