/*
 * Declares the ExternalServerID audit field as a VARCHAR of size 1040, flagged as never holding
 * any commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class ExternalServerIdFieldType extends AuditFieldType
{
  public ExternalServerIdFieldType() {
    super("ExternalServerID",
          Types.VARCHAR,
          true,            // never any commas
          1040);
  }
}
