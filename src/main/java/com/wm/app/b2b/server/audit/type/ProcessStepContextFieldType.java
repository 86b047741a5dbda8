/*
 * Declares the ProcessStepContext audit field, short name PROCESSSTEPCONTEXT, as a fixed CHAR of
 * size 44, flagged as comma-free.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class ProcessStepContextFieldType extends AuditFieldType
{
  public ProcessStepContextFieldType() {
    super("ProcessStepContext",
          "PROCESSSTEPCONTEXT",
          Types.CHAR,
          true,        // never any commas
          44);
  }
}
