/*
 * Declares an audit field named TYPE as a VARCHAR of size 64, flagged as never holding commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class EventTypeFieldType extends AuditFieldType
{
  public EventTypeFieldType() {
    super("TYPE",
          Types.VARCHAR,
          true,            // never any commas
          64);
  }
}
