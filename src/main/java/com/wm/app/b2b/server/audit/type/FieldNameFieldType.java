/*
 * Declares the FieldName audit field, short name FIELDNAME, as a VARCHAR of size 255, comma flag
 * false.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class FieldNameFieldType extends AuditFieldType
{
  public FieldNameFieldType() {
    super("FieldName",
          "FIELDNAME",
          Types.VARCHAR,
          false,
          255);
  }
}
