/*
 * Declares an audit field named RESULT as a VARCHAR of size 32, flagged as never holding commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class ResultFieldType extends AuditFieldType
{
  public ResultFieldType() {
    super("RESULT",
          Types.VARCHAR,
          true,             // never any commas
          32);
  }
}
