/*
 * Declares the ServiceName audit field as a VARCHAR of size 256, flagged as never holding any
 * commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class ServiceNameFieldType extends AuditFieldType
{
  public ServiceNameFieldType() {
    super("ServiceName",
          Types.VARCHAR,
          true,            // never any commas
          256);
  }
}
