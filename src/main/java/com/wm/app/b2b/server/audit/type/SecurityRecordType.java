/*
 * Builds the audit record type WMSECURITY from eight field types fetched from the auditing type
 * manager by fully qualified class name. The static initializer runs once when the class is
 * initialized. It appends each lookup to a Vector in a fixed order that becomes the field
 * positions. The constructor passes the resulting shared array to the superclass.
 */
package com.wm.app.b2b.server.audit.type;

import java.util.Vector;

import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditTypeManager;
import com.webmethods.sc.auditing.api.WmAuditRecordType;
import com.webmethods.sc.auditing.api.WmAuditingComponent;

/** 
 * Contains information of security significance.  Notable events within
 * this area include logins, logouts, locks, unlocks, services'
 * inception and conclusion, and sessions' inception and conclusion.
 */
public class SecurityRecordType extends WmAuditRecordType
{
  /**
   * Positions follow the add order below, from ClientAddress at 0 through Result at 4.
   * ClientApplication, ServiceName and RequestSize follow at 5, 6 and 7 and have no constant.
   */
  public static int CLIENTADDR_IDX = 0;
  public static int USERID_IDX = 1;
  public static int TYPE_IDX = 2;
  public static int MESSAGE_IDX = 3;
  public static int RESULT_IDX = 4;

  private static IWmAuditTypeManager mgr;
  private static IWmAuditFieldType [] flds;

  static {
    mgr = WmAuditingComponent.getTypeManager();
    StringBuffer lookup;
    Vector v = new Vector();
    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("ClientAddressFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("UserIdFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("EventTypeFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("SecurityMessageFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("ResultFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("ClientApplicationFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("ServiceNameFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("RequestSizeFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    // The presized typed array keeps the Vector's order, so all eight positions stay as added. A
    // new field appended at the end leaves every existing index valid, while inserting one earlier
    // shifts the later ones.
    flds = (IWmAuditFieldType [])v.toArray(new IWmAuditFieldType[v.size()]);
  }

  public SecurityRecordType() {
    super("WMSECURITY",
          flds);
  }
}
