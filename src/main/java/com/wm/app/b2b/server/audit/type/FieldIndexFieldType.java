package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class FieldIndexFieldType extends AuditFieldType
{
  public FieldIndexFieldType() {
    // An INTEGER column of declared length 4 that is flagged as allowing commas.
    super("FieldIndex",
          "FIELDINDEX",
          Types.INTEGER,
          false,  // allows commas in its fixed-length contents
          4);
  }
}
