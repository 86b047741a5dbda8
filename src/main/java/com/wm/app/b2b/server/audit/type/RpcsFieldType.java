/*
 * Declares the Rpcs audit field as a DECIMAL of size 16, flagged as never holding any commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class RpcsFieldType extends AuditFieldType
{
  public RpcsFieldType() {
    super("Rpcs",
          Types.DECIMAL,
          true,          // never any commas
          16);
  }
}
