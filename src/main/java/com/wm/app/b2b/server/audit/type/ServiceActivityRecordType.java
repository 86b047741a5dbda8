/*
 * Builds the audit record type WMSERVICEACTIVITYLOG from five field types fetched by class name
 * from the auditing type manager. The static initializer appends them in a fixed order, EntryType
 * first and ProcessStepContext last. The constructor passes the resulting shared array to the
 * superclass.
 */
package com.wm.app.b2b.server.audit.type;

import java.util.Vector;

import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditTypeManager;
import com.webmethods.sc.auditing.api.WmAuditRecordType;
import com.webmethods.sc.auditing.api.WmAuditingComponent;

/** 
 * Information concerning services' inception and conclusion.
 */
public class ServiceActivityRecordType extends WmAuditRecordType
{
  /**
   * Each constant is the position of its field in the add order below, so inserting a lookup
   * earlier shifts every later index.
   */
  public static int ENTRYTYPE_IDX = 0;
  public static int FULLMSG_IDX = 1;
  public static int BRIEFMSG_IDX = 2;
  public static int B2BUSER_IDX = 3;
  public static int PROCSTEPCTX_IDX = 4;

  private static IWmAuditTypeManager mgr;
  private static IWmAuditFieldType [] flds;

  static {
    mgr = WmAuditingComponent.getTypeManager();
    StringBuffer lookup;
    Vector v = new Vector();
    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("EntryTypeFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("FullMessageFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("BriefMessageFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("B2BUserFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("ProcessStepContextFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));
    
    // The presized array keeps the Vector's order, giving exactly the five positions 0 to 4 named
    // above.
    flds = (IWmAuditFieldType [])v.toArray(new IWmAuditFieldType[v.size()]);
  }

  public ServiceActivityRecordType() {
    super("WMSERVICEACTIVITYLOG",
          flds);
  }
}
