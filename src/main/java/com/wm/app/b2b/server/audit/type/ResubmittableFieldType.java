/*
 * Declares the Resubmittable audit field as a DECIMAL of size 10, flagged as never holding commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class ResubmittableFieldType extends AuditFieldType
{
  public ResubmittableFieldType() {
    super("Resubmittable",
          Types.DECIMAL,
          true,          // never any commas
          10);
  }
}
