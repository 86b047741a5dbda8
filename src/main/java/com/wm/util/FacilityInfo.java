package com.wm.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What the server knows of a logging facility (the major code of a message): the resource bundle
 * holding its "facility.code" message texts and the component id printed in message ids.
 * Facilities without a bundle of their own use the server's main bundle.
 */
public class FacilityInfo
{
    /** The server's main message bundle. */
    public static final String DEFAULT_BUNDLE = "com.wm.resources.B2BServMsgBundle";
    public static final String DEFAULT_COMPONENT = "ISS";

    /**
     * Filled only by the static block; lookup still reads it under its lock.
     */
    private static final Map<Integer, FacilityInfo> facilities = new HashMap<Integer, FacilityInfo>();

    static {
        register(2, "com.wm.app.b2b.server.ldap.resources.LDAPBundle");
        register(9, "com.wm.resources.WmPublicMsgBundle");
        register(16, "com.wm.resources.CacheMsgBundle");
        register(17, "com.wm.resources.CacheMsgBundle");
        register(46, "com.wm.resources.WmRootMsgBundle");
        register(47, "com.wm.resources.WmRootMsgBundle");
        register(57, "com.wm.resources.WmRootMsgBundle");
        register(61, "com.wm.resources.WmRootMsgBundle");
        register(68, "com.wm.resources.WmRootMsgBundle");
        register(71, "com.wm.resources.WmRootMsgBundle");
        register(73, "com.wm.resources.WmPartnersMsgBundle");
        register(74, "com.wm.resources.WmPartnersMsgBundle");
        register(75, "com.wm.resources.WmWin32MsgBundle");
        register(85, "com.wm.resources.WmRootMsgBundle");
        register(87, "com.wm.resources.WmWin32MsgBundle");
        register(90, "com.wm.resources.WmPublicMsgBundle");
        register(91, "com.wm.resources.WmRootMsgBundle");
        register(121, "com.wm.app.b2b.server.jca.transactions.resources.TranLogBundle");
        register(126, "com.wm.app.b2b.server.jca.resources.WmConnectionBundle");
        register(134, "com.wm.app.b2b.server.jms.resources.JMSBundle");
        register(135, "com.wm.app.b2b.server.jndi.resources.JNDIBundle");
        register(147, "com.wm.resources.WmPublicMsgBundle");
        register(149, "com.zallador.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle");
        register(151, "com.wm.app.b2b.server.monitoring.resources.MonitoringBundle");
        register(153, "com.wm.app.b2b.server.resources.MessagingBundle");
        register(159, "com.wm.app.b2b.server.digital.event.services.resources.DigitalEventMessageBundle");
    }

    private static void register(int facility, String bundle)
    {
        // Every registered facility gets DEFAULT_COMPONENT; only the bundle varies, and several
        // facilities share one.
        facilities.put(Integer.valueOf(facility), new FacilityInfo(facility, bundle, DEFAULT_COMPONENT));
    }

    private final int facility;
    private final String bundleName;
    private final String componentId;

    /** The info of the server's main facility set, as handed to the log producers. */
    public FacilityInfo()
    {
        // Facility 0 with the main bundle and component.
        this(0, DEFAULT_BUNDLE, DEFAULT_COMPONENT);
    }

    public FacilityInfo(int facility, String bundleName, String componentId)
    {
        this.facility = facility;
        this.bundleName = bundleName;
        this.componentId = componentId;
    }

    /** The info of a facility; one with the main bundle when it has none of its own. */
    public static FacilityInfo lookup(short facility)
    {
        // A negative short stays negative when widened and finds no entry.
        return lookup((int) facility);
    }

    public static FacilityInfo lookup(int facility)
    {
        FacilityInfo f;
        synchronized (facilities) {
            f = facilities.get(Integer.valueOf(facility));
        }
        // An unknown facility gets a new object on each call, not cached, with the main bundle.
        return f != null ? f : new FacilityInfo(facility, DEFAULT_BUNDLE, DEFAULT_COMPONENT);
    }

    public int getFacility()
    {
        return facility;
    }

    public String getBundleName()
    {
        return bundleName;
    }

    public String getComponentId()
    {
        return componentId;
    }

    /** The bundle name of the given facility. */
    public String getBundleName(int facility)
    {
        // Ignores this object's own facility; the same as lookup(facility).
        return lookup(facility).getBundleName();
    }

    /** The component id of the given facility. */
    public String getComponentId(int facility)
    {
        return lookup(facility).getComponentId();
    }
}
