/*
 * Declares the RequestSize audit field as a DECIMAL of size 31, flagged as never holding any
 * commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class RequestSizeFieldType extends AuditFieldType
{
  public RequestSizeFieldType() {
    super("RequestSize",
          Types.DECIMAL,
          true,          // never any commas
          31);
  }
}
