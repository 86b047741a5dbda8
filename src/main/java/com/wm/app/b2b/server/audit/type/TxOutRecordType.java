/*
 * Describes the WMTXOUT audit record with the same three field types and index layout as the
 * WMTXIN record, looked up by class name from the auditing type manager.
 */
package com.wm.app.b2b.server.audit.type;

import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditTypeManager;
import com.webmethods.sc.auditing.api.WmAuditRecordType;
import com.webmethods.sc.auditing.api.WmAuditingComponent;

public class TxOutRecordType extends WmAuditRecordType
{
    // position index definitions
    public static int STATUS_IDX = 0;
    public static int MESSAGE_IDX = 1;
    public static int ERRMESSAGE_IDX = 2;

    // static members
    private static IWmAuditTypeManager mgr = WmAuditingComponent.getTypeManager();

    /**
     * Follows the order of STATUS_IDX, MESSAGE_IDX and ERRMESSAGE_IDX, 0 to 2; mgr is initialized
     * above it first.
     */
    private static IWmAuditFieldType[] flds =
    {
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.TxStatusFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.TxMessageFieldType"),
	mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.TxErrorMessageFieldType"),
    };

    /**
     * Constructor
     */
    public TxOutRecordType()
    {
	super("WMTXOUT", flds);
    }

    
}
