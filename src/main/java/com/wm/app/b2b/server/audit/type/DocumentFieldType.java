/*
 * Declares the Document audit field as a BLOB, where size 0 means no length limit, flagged
 * comma-free.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

public class DocumentFieldType extends AuditFieldType
{
  public DocumentFieldType() {
    super("Document",
          Types.BLOB,
          true,    // never any commas
          0);      // unlimited length
  }
}
