/*
 * Declares the FieldAlias audit field, short name FIELDALIAS, as a VARCHAR of size 1024, comma
 * flag true.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class FieldAliasFieldType extends AuditFieldType
{
  public FieldAliasFieldType() {
    super("FieldAlias",
          "FIELDALIAS",
          Types.VARCHAR,
          true,
          1024);
  }
}
