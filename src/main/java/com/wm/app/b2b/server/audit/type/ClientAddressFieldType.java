/*
 * Declares an audit field named ClientID as a VARCHAR of size 128, flagged as never holding
 * commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class ClientAddressFieldType extends AuditFieldType
{
  public ClientAddressFieldType() {
    super("ClientID",
          Types.VARCHAR,
          true,            // never any commas
          128);
  }
}
