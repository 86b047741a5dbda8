/*
 * Builds the audit record type WMDOCUMENT from six field types fetched from the auditing type
 * manager. A static initializer looks up each field type by its fully qualified class name and
 * appends it in a fixed order. That order is the field position that the public index constants
 * name. The constructor hands the resulting shared array to the superclass.
 */
package com.wm.app.b2b.server.audit.type;

import java.util.Vector;

import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditTypeManager;
import com.webmethods.sc.auditing.api.WmAuditRecordType;
import com.webmethods.sc.auditing.api.WmAuditingComponent;

/** 
 * Describes the contents of a queue element.
 * The "fields" in this type correspond to the members of the
 * document table.
 */
public class DocumentRecordType extends WmAuditRecordType
{
  /**
   * Each constant is the position at which the static block adds that field, so DOC_IDX is 4
   * because DocumentFieldType is added fifth, after the enqueue timestamp.
   */
  public static int DOCID_IDX = 0;
  public static int DOCNAME_IDX = 1;
  public static int DOC_IDX = 4;
  public static int STATUS_IDX = 2;
  public static int ENQTIMESTAMP_IDX = 3;
  public static int EXTSERVERID_IDX = 5;

  private static IWmAuditTypeManager mgr;
  private static IWmAuditFieldType [] flds;

  static {
    mgr = WmAuditingComponent.getTypeManager();
    StringBuffer lookup;
    Vector v = new Vector();
    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("DocumentIdFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("DocumentNameFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("DocumentStatusFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("EnqueueTimestampFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("DocumentFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("ExternalServerIdFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));
    
    // The presized typed array keeps the Vector's add order, so positions 0 to 5 line up with the
    // constants above.
    flds = (IWmAuditFieldType [])v.toArray(new IWmAuditFieldType[v.size()]);
  }

  public DocumentRecordType() {
    super("WMDOCUMENT", flds);
  }
}
