/*
 * Declares the DateValue audit field, short name DATEVALUE, as a TIMESTAMP of size 24, flagged as
 * comma-free.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class DateValueFieldType extends AuditFieldType
{
  public DateValueFieldType() {
    super("DateValue",
          "DATEVALUE",
          Types.TIMESTAMP,
          true,       // never any commas
          24);
  }
}
