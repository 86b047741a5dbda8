/*
 * Describes the WMSERVICE audit record. The constructor passes that name to the superclass
 * together with a fixed, ordered array of thirteen field types. The auditing type manager looks
 * each of them up by class name. The public index constants give callers the array position of
 * each field they set or read, so the array order and the constants must change together.
 */
package com.wm.app.b2b.server.audit.type;

import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditTypeManager;
import com.webmethods.sc.auditing.api.WmAuditRecordType;
import com.webmethods.sc.auditing.api.WmAuditingComponent;

public class ServiceRecordType extends WmAuditRecordType
{
    // position index definitions
    public static int USERID_IDX 	   = 1;
    public static int RESUBMITTABLE_IDX 	   = 2;
    public static int DURATION_IDX     = 3;
    public static int SERVICENAME_IDX  = 4;
    public static int STATUS_IDX       = 5;
    public static int ERRORMESSAGE_IDX = 6;
    public static int PIPELINE_IDX     = 7;
    public static int PIPELINEFLAG_IDX = 8;
    public static int SYSTEMDATA_IDX   = 9;
    public static int SYSTEMDATAFLAG_IDX   = 10;
    /**
     * Each constant equals the position of its field type in flds, e.g. STATUS_IDX 5 is
     * StatusFieldType; positions 0 and 12 have no constant.
     */
    public static int AUDITEDPARENTID_IDX   = 11;

    // static members
    private static IWmAuditTypeManager mgr = WmAuditingComponent.getTypeManager();

    /**
     * Built once when the class initializes. mgr must be declared above this array because static
     * initializers run in textual order, and mgr would otherwise still be null here.
     */
    private static IWmAuditFieldType[] flds =
    {
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.CustomContextIDFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.UserIdFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ResubmittableFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.DurationFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ServiceNameFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.StatusFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ErrorMessageFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.PipelineFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.PipelineFlagFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.SystemDataFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.SystemDataFlagFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.AuditedParentContextIDFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ClientApplicationFieldType"),
    };

    /**
     * Constructor
     */
    public ServiceRecordType()
    {
	super("WMSERVICE", flds);
    }

    
}
