/*
 * Declares the ExternalID audit field as a VARCHAR of size 512 whose flag lets values contain
 * commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class ExternalIdFieldType extends AuditFieldType
{
  public ExternalIdFieldType() {
    super("ExternalID",
          Types.VARCHAR,
          false,  // may contain commas
          512);
  }
}
