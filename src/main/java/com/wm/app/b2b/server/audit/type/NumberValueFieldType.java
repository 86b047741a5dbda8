package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class NumberValueFieldType extends AuditFieldType
{
  public NumberValueFieldType() {
    // A FLOAT column whose length of 53 bits matches a Java double's precision.
    super("NumberValue",
          "NUMBERVALUE",
          Types.FLOAT,
          true,      // never any commas
          53);    // double's mantissa length in bits
  }
}
