/*
 * Declares the EntryType audit field, short name ENTRYTYPE, as an INTEGER of size 12, comma flag
 * true.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

public class EntryTypeFieldType extends AuditFieldType
{
  public EntryTypeFieldType() {
    super("EntryType",
          "ENTRYTYPE",
          Types.INTEGER,
          true,
          12);
  }
}
