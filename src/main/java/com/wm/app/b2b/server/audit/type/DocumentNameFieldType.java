/*
 * Declares the DocumentName audit field as a VARCHAR of size 128, flagged as never holding any
 * commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class DocumentNameFieldType extends AuditFieldType
{
  public DocumentNameFieldType() {
    super("DocumentName",
          Types.VARCHAR,
          true,   // never any commas
          128);
  }
}
