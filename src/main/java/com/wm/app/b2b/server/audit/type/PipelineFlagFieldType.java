/*
 * Declares the PipelineFlag audit field as a DECIMAL of size 3, flagged as never holding any
 * commas.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Convenience class.
 */
public class PipelineFlagFieldType extends AuditFieldType
{
  public PipelineFlagFieldType() {
    super("PipelineFlag",
          Types.DECIMAL,
          true,           // no commas
          3);
  }
}
