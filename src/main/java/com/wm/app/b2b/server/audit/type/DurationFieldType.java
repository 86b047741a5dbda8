/*
 * Declares the Duration audit field as a DECIMAL of size 10, flagged as never holding commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class DurationFieldType extends AuditFieldType
{
  public DurationFieldType() {
    super("Duration",
          Types.DECIMAL,
          true,          // never any commas
          10);
  }
}
