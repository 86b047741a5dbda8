/*
 * Builds the audit record type WMSERVICECUSTOMFLDS from eight field types fetched by fully
 * qualified class name from the auditing type manager. A static initializer appends them in a
 * fixed order: name, alias and index, then the string, number and date values, then FieldType and
 * InputField. The constructor passes that shared array to the superclass. No position constants
 * are declared here, so any code reading fields by index depends on this add order alone.
 */
package com.wm.app.b2b.server.audit.type;

import java.util.Vector;

import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditTypeManager;
import com.webmethods.sc.auditing.api.WmAuditRecordType;
import com.webmethods.sc.auditing.api.WmAuditingComponent;

/** 
 * Describes the services' custom fields.
 */
public class ServiceCustomFldRecordType extends WmAuditRecordType
{
  private static IWmAuditTypeManager mgr;
  private static IWmAuditFieldType [] flds;

  static {
    mgr = WmAuditingComponent.getTypeManager();
    StringBuffer lookup;
    Vector v = new Vector();

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("FieldNameFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("FieldAliasFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("FieldIndexFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("StringValueFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("NumberValueFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("DateValueFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("FieldTypeFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    lookup = new StringBuffer("com.wm.app.b2b.server.audit.type.");
    lookup.append("InputFieldFieldType");
    v.add(mgr.getAuditFieldType(lookup.toString()));

    // Positions run 0 to 7 in the add order above, for example NumberValue at 4 and InputField at
    // 7.
    flds = (IWmAuditFieldType [])v.toArray(new IWmAuditFieldType[v.size()]);
  }

  public ServiceCustomFldRecordType() {
    super("WMSERVICECUSTOMFLDS",
          flds);
  }
}
