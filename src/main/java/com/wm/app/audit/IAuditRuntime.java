package com.wm.app.audit;

import com.wm.data.IData;

import java.util.UUID;

/**
 * IAuditRuntime -- interface definition for methods common to the runtime audit implementations.
 *
 */
public interface IAuditRuntime {
  /** Magic constants */
  
  /* FIXME: It would be nice to move these high-level mandatory attrs into a
   * sub-structure (e.g. AuditInfo, or somesuch) so that 
   * 1) they are all under a single handle in the pipeline, and 
   * 2) it becomes easy to differentiate between query parameters and 
   *    associated data to the audit entry.
   */
  public static final String RECORDTYPE_NAME = "AuditRecordType";
  /**
   * These keys name the mandatory attributes every published audit entry carries in its pipeline
   * data.
   */
  public static final String SCHEMA_NAME = "AuditSchemaName";
  public static final String SCHEMA_VERSION = "AuditSchemaVersion";  /* FIXME: Replace with enum value, or switch to long? */

  public static final String TIMESTAMP = "AuditTimestamp";
  
  // this is the runtime audit id. 
  public static final String CONTEXT_ID = "ContextID";
  // the parent runtime audit id
  public static final String PARENT_ID = "ParentContextID";
  // the root parent runtime audit id
  public static final String ROOTCTX_ID = "RootContextID";

  public void publishAudit(IData auditElem) throws AuditException;
  /**
   * srcAudited separates the audited "source" context stack from the plain context stack kept per
   * thread.
   */
  public void publishAudit(IData auditElem, boolean srcAudited) throws AuditException;
  public void publishAudit(IData[] multipleAuditElems) throws AuditException;
  public void publishAudit(IData[] multipleAuditElems, boolean srcAudited) throws AuditException;
  /**
   * Publishes a basic service entry together with its associated entries as a single call.
   */
  public void publishAudit(IData basicService, IData[] associatedElems) throws AuditException;
  public void publishAudit(IData basicService, IData assoiciatedElems[], boolean srcAudited) throws AuditException;

  // Methods handling the thread local and string stack for audit context
  // properties
  public String pushContext();
  /**
   * There are two per-thread stacks, a context stack and an audited context stack; push and pop on
   * one leave the other alone.
   */
  public void pushContext(String contextId);
  public String popContext();
  public String[] getContextStack();
  public UUID[] getContextStackAsUUIDs();
  /**
   * Replaces the whole stack for this thread, for example to carry one thread's context into
   * another.
   */
  public void setContextStack(String[] cstack);

  // methods handling the audited thread local and string stack for
  // "source" audit context
  public String[] getAuditedContextStack();
  public void setAuditedContextStack(String[] cstack);
  public String convertContextId(String enc);

  /** 
   * Utility method to help generate correlation ids.
   */
  public abstract String generateContextId();

  // context related methods from thread local audited context
   
  /**
   * We get the top level audited context from the audited context stack.
   */
  public abstract String getCurrentAuditedContextId();
  /** 
   * Pushes the given id onto the audited context stack.
   */
  public abstract void pushAuditedContext(String newId);
  /** 
   * Pop the string context representing the top level audited context and return
   * the string value.
   */
  public abstract String popAuditedContext();

  /** Clone runtime-specific audit object. */
  public Object clone();
}
