package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * A handler registered on a web service descriptor: its name, and for a policy handler the
 * policy type and the name of the policy in effect.
 */
public class WSHandler
{
    private final String name;
    private final String policyType;
    private final String effectivePolicyName;

    public WSHandler(IData d)
    {
        // Each value is kept as WSData.str returns it. getAsData writes all three back under the
        // same keys.
        name = WSData.str(d, "name");
        policyType = WSData.str(d, "policyType");
        effectivePolicyName = WSData.str(d, "effectivePolicyName");
    }

    public IData getAsData()
    {
        IData d = IDataFactory.create();
        WSData.put(d, "name", name);
        WSData.put(d, "policyType", policyType);
        WSData.put(d, "effectivePolicyName", effectivePolicyName);
        return d;
    }

    public String getName() { return name; }
    public String getPolicyType() { return policyType; }
    public String getEffectivePolicyName() { return effectivePolicyName; }
}
