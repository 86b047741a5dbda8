package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class FullMessageFieldType extends AuditFieldType
{
  // column length as configured, 1024 if unknown
  private static int len = getColumnLength("ISCoreAudit",
                                           "WMSERVICEACTIVITYLOG",
                                           "FULLMESSAGE",
                                           1024);
  
  /**
   * len is read once when the class loads, so later changes to the configured column length are
   * not seen.
   */
  public FullMessageFieldType() {
    super("FullMessage",
          "FULLMESSAGE",   // short name
          Types.VARCHAR,
          true,            // never any commas
          len);
  }
}
