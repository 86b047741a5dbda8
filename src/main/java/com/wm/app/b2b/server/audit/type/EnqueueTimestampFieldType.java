/*
 * Declares the EnqueueTimestamp audit field as a TIMESTAMP of size 30 whose flag lets values
 * contain commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

public class EnqueueTimestampFieldType extends AuditFieldType
{
  public EnqueueTimestampFieldType() {
    super("EnqueueTimestamp",
          Types.TIMESTAMP,
          false,  // allows commas in its fixed-length contents
          30);
  }
}
