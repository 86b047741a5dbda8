/*
 * Declares the Age audit field as a DECIMAL of size 64, flagged as never holding commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class AgeFieldType extends AuditFieldType
{
  public AgeFieldType() {
    super("Age",
          Types.DECIMAL,
          true,          // never any commas
          64);
  }
}
