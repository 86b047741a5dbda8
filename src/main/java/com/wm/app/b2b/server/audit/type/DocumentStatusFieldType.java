/*
 * Declares the Status audit field as an INTEGER of size 16, flagged as never holding any commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class DocumentStatusFieldType extends AuditFieldType
{
  public DocumentStatusFieldType() {
    super("Status",
          Types.INTEGER,
          true,            // never any commas
          16);
  }
}
