/*
 * Builds the audit record type WMSERVICEASSOC holding a single field, ExternalID, which a static
 * initializer fetches by class name from the auditing type manager. The constructor passes that
 * one-element shared array to the superclass.
 */
package com.wm.app.b2b.server.audit.type;

import java.util.Vector;

import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditTypeManager;
import com.webmethods.sc.auditing.api.WmAuditRecordType;
import com.webmethods.sc.auditing.api.WmAuditingComponent;

/** 
 * Associates a service with an external ID.
 */
public class ServiceAssocRecordType extends WmAuditRecordType
{
  /**
   * The only field is added first, so its position is 0.
   */
  public static int EXTERNALID_IDX = 0;

  private static IWmAuditTypeManager mgr;
  private static IWmAuditFieldType [] flds;

  static {
    mgr = WmAuditingComponent.getTypeManager();
    StringBuffer lookup;
    Vector v = new Vector();
    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("ExternalIdFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));
    
    flds = (IWmAuditFieldType [])v.toArray(new IWmAuditFieldType[v.size()]);
  }


  public ServiceAssocRecordType() {
    super("WMSERVICEASSOC",
          flds);
  }
}
