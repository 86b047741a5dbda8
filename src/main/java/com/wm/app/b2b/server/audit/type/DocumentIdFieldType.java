/*
 * Declares the DocumentID audit field as a VARCHAR of size 128 whose flag lets values contain
 * commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class DocumentIdFieldType extends AuditFieldType
{
  public DocumentIdFieldType() {
    super("DocumentID",
          Types.VARCHAR,
          false,  // may contain commas
          128);
  }
}
