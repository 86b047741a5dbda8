/*
 * Declares the ErrorMessage audit field as a VARCHAR of size 1024, flagged as never holding any
 * commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class ErrorMessageFieldType extends AuditFieldType
{
  public ErrorMessageFieldType() {
    super("ErrorMessage",
          Types.VARCHAR,
          true,             // never any commas
          1024);
  }
}
