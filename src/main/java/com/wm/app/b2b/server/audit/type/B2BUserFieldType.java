package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class B2BUserFieldType extends AuditFieldType
{
  public B2BUserFieldType() {
    // The long name "UserID" is paired with the short name "B2BUSER", limited to 20 characters.
    super("UserID",
          "B2BUSER",       // short name
          Types.VARCHAR,
          true,            // never any commas
          20);
  }
}
