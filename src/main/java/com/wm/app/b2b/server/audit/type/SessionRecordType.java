/*
 * Describes the WMSESSION audit record by passing that name to the superclass with an ordered
 * array of seven field types, which the auditing type manager looks up by class name. The index
 * constants name positions in that array, so reordering it means updating them.
 */
package com.wm.app.b2b.server.audit.type;

import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditTypeManager;
import com.webmethods.sc.auditing.api.WmAuditRecordType;
import com.webmethods.sc.auditing.api.WmAuditingComponent;

public class SessionRecordType extends WmAuditRecordType
{
    // position index definitions
    public static int SESSIONSTATE_IDX = 0;
    public static int USERID_IDX       = 1;
    public static int SESSIONNAME_IDX  = 2;
    public static int RPCS_IDX         = 3;
    public static int AGE_IDX          = 4;
    /**
     * Indices 0 through 5 follow the array order; ClientApplicationFieldType at position 6 has no
     * constant.
     */
    public static int SESSIONID_IDX    = 5;

    // static members
    private static IWmAuditTypeManager mgr = WmAuditingComponent.getTypeManager();

    /**
     * Initialized after mgr, which it depends on, because static fields initialize in textual
     * order.
     */
    private static IWmAuditFieldType[] flds =
    {
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.SessionStateFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.UserIdFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.SessionNameFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.RpcsFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.AgeFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.SessionIdFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ClientApplicationFieldType"),
    };

    /**
     * Constructor
     */
    public SessionRecordType()
    {
	super("WMSESSION", flds);
    }
}
