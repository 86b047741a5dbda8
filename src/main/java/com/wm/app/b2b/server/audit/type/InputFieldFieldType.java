/*
 * Declares the InputField audit field, short name INPUTFIELD, as an INTEGER of size 4, comma flag
 * false.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class InputFieldFieldType extends AuditFieldType
{
  public InputFieldFieldType() {
    super("InputField",
          "INPUTFIELD",
          Types.INTEGER,
          false,
          4);
  }
}
