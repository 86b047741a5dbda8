/*
 * Declares the BriefMessage audit field, short name BRIEFMESSAGE, as a VARCHAR of size 240,
 * flagged as never holding commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class BriefMessageFieldType extends AuditFieldType
{
  public BriefMessageFieldType() {
    super("BriefMessage",
          "BRIEFMESSAGE",  // short name
          Types.VARCHAR,
          true,            // never any commas
          240);
  }
}
