/*
 * Builds the audit record type WMERROR from four field types fetched by fully qualified class name
 * from the auditing type manager. The static initializer fills a four-slot array directly rather
 * than through a Vector, so each literal slot number must equal the matching index constant. The
 * constructor passes that shared array to the superclass.
 */
package com.wm.app.b2b.server.audit.type;

import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditTypeManager;
import com.webmethods.sc.auditing.api.WmAuditRecordType;
import com.webmethods.sc.auditing.api.WmAuditingComponent;

/** 
 * Contains information concerning an exception.
 */
public class ErrorRecordType extends WmAuditRecordType
{
  /**
   * These are the slot numbers written in the static block below, so changing one without moving
   * its lookup makes it name a different field.
   */
  public static int ERRORMESSAGE_IDX = 0;
  public static int STACKTRACE_IDX = 1;
  public static int SERVICENAME_IDX = 2;
  public static int SERVICESTACK_IDX = 3;

  private static IWmAuditTypeManager mgr;
  private static IWmAuditFieldType [] flds;

  static {
    mgr = WmAuditingComponent.getTypeManager();
    StringBuffer lookup;
    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("ErrorMessageFieldType");
    flds = new IWmAuditFieldType[4];
    flds[0] = mgr.getAuditFieldType(lookup.toString());

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("StackTraceFieldType");
    flds[1] = mgr.getAuditFieldType(lookup.toString());

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("ServiceNameFieldType");
    flds[2] = mgr.getAuditFieldType(lookup.toString());

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("ServiceStackFieldType");
    flds[3] = mgr.getAuditFieldType(lookup.toString());
  }

  public ErrorRecordType() {
    super("WMERROR",
          flds);
  }
}
