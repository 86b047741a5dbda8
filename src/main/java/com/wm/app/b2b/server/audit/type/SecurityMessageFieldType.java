package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Contains a textual description of an event that occurred, such as
 * a successful login or a service invoke.
 */
public class SecurityMessageFieldType extends AuditFieldType
{
  public SecurityMessageFieldType() {
    // Messages may contain commas, so this field is flagged false; maximum 512 characters.
    super("MESSAGE",
          Types.VARCHAR,
          false,   // may contain commas
          512);
  }
}
