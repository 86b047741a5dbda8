/*
 * Declares the CustomContextID audit field as a VARCHAR of size 512, flagged as never holding any
 * commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class CustomContextIDFieldType extends AuditFieldType
{
  public CustomContextIDFieldType() {
    super("CustomContextID",
          Types.VARCHAR,
          true,            // never any commas
          512);
  }
}
