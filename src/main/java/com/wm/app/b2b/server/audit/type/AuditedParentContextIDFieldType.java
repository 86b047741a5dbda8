/*
 * Declares the AuditedParentID audit field as a fixed CHAR of size 36, flagged as never holding
 * commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class AuditedParentContextIDFieldType extends AuditFieldType
{
  public AuditedParentContextIDFieldType() {
    super("AuditedParentID",
          Types.CHAR,
          true,            // never any commas
          36);
  }
}
