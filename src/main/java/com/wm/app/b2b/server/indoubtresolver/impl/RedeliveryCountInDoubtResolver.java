/*
 * Decides whether a guaranteed message should be processed by evaluating a decision tree over the
 * redelivery count, message history, resolver service, table processing state and service
 * execution result. resolveDocument builds the tree on first use through loadDecisionTree, stores
 * the message in the caller's conditions map and returns true only when the tree yields NEW;
 * duplicate and in-doubt outcomes are audit-logged, added to Statistics and journaled.
 * markComplete writes a "C" row for the message ID into the message history table. When that row
 * already exists, it falls back to ProcessingStateValueGetter.handleExpiredUUID once the existing
 * "C" row has expired.
 */
package com.wm.app.b2b.server.indoubtresolver.impl;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMExecutionTask;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.app.b2b.server.indoubtresolver.InDoubtResolver;
import com.wm.app.b2b.server.indoubtresolver.decisiontree.DecisionTree;
import com.wm.app.b2b.server.indoubtresolver.decisiontree.DecisionTreeNode;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ConnectionException;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ValueRetrievalException;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.b2b.server.jms.message.JMSMessage;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.msg.IMessage;
import com.wm.util.JournalLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * <CODE>RedeliveryCountInDoubtResolver</CODE> is an <CODE>InDoubtResolver</CODE>
 * that uses the redelivery count, the message history, the resolver service,
 * the processing state of a uuid, and the execution state of the service to
 * determine whether or not it should process a guaranteed message.
 */
public class RedeliveryCountInDoubtResolver extends InDoubtResolver {
  /**
   * Written only at the end of loadDecisionTree, after the tree is fully populated, so the
   * unlocked null check in resolveDocument sees either null or a complete tree.
   */
  private volatile DecisionTree _decisionTree;

  private static final boolean _debug = false;
  /**
   * Created on the first getInstance call and then reused.
   */
  private static RedeliveryCountInDoubtResolver _instance;

  public final static String ACTION_NEW = "NEW";
  public final static String ACTION_IN_DOUBT = "IN_DOUBT";
  public final static String ACTION_DUPLICATE = "DUPLICATE";
  
  /**
   * Feature names used as node features in the tree; the TBL_VAL values "A", "P" and "C" are the
   * strings ProcessingStateValueGetter.getValue returns.
   */
  public final static String FEATURE_MSG_HIST = "MSG_HIST";
  public final static String FEATURE_RED_COUNT = "RED_COUNT";
  public final static String FEATURE_RES_SVC = "RES_SVC";
  public final static String FEATURE_SVC_EXEC = "SVC_EXEC";
  public final static String FEATURE_TBL_VAL = "TBL_VAL";
  public final static String FEATURE_UUID = "UUID";
  public final static String FEATURE_TBL_VAL_VALUE_A = "A";
  public final static String FEATURE_TBL_VAL_VALUE_C = "C";
  public final static String FEATURE_TBL_VAL_VALUE_P = "P";
  
  /**
   * Keys in the conditions map; ProcessingStateValueGetter reads UUID, TRIG_NAME, EXP_TIME and
   * TRIG_DISP_NAME from this same map, and markComplete reads EXP_TIME, TRIG_NAME and
   * TRIG_DISP_NAME.
   */
  public final static String TRIGGER_NAME = "TRIG_NAME";
  public final static String TRIGGER_DISPLAY_NAME = "TRIG_DISP_NAME";
  public final static String EXPIRATION_TIME = "EXP_TIME";
  public final static String RES_SVC_NAME = "R_S_NAME";
  public final static String DOCUMENT = "DOC";
  public final static String DOCUMENT_NAME = "DOCNAME";
  public final static String TRANSPORT = "TPT"; 
  public final static String TRANSPORT_NAME = "TPT_NAME"; 
  
  /**
   * Read from the conditions after tree evaluation and journaled at debug level when non-empty.
   */
  public final static String SVC_MESSAGE = "SVC_MESSAGE";
  
  /**
   * Get an instance of <CODE>RedeliveryCountInDoubtResolver</CODE>.
   */
  public static RedeliveryCountInDoubtResolver getInstance() {
    if (_instance == null) {
      _instance = new RedeliveryCountInDoubtResolver();
    }
    return _instance;
  }

  /**
   * Creates a new <CODE>RedeliveryCountInDoubtResolver</CODE> object.
   */
  RedeliveryCountInDoubtResolver() {
  }

  /**
   * Returns a value indicating whether or not the document should be processed.
   * It should be processed if the result is ACTION_NEW; otherwise it is
   * recorded as an in-doubt or duplicate document and not processed.
   * @param msg    The document to resolve.
   * @param conditions  The conditions used to evaluate the decision tree.
   * @return true if it is a new message, false otherwise.
   */
  @Override
  public boolean resolveDocument(IMessage msg, HashMap conditions) {
    // If the tree cannot be built, the message is audit-logged with status 32770 and false is
    // returned, so it is not processed.
    try {
      if (_decisionTree == null)
        this.loadDecisionTree();
    } catch (InDoubtException ide) {
      PersistenceManager.auditLogDocumentIndoubtResolver(msg,
          (String)conditions.get(TRANSPORT_NAME), 32770);      
      return false;
    }

    // Stays IN_DOUBT when evaluation fails with a non-infrastructure error, so such messages take
    // the in-doubt branch below.
    String result = ACTION_IN_DOUBT;
    try {
      // DOCNAME is added only for dispatcher and UM messages; every message type gets DOC.
      if((msg instanceof DispatcherMessage) || (msg instanceof UMMessage)) {
        conditions.put(DOCUMENT, msg);
        conditions.put(DOCUMENT_NAME, msg.getType());
      } else {
        conditions.put(DOCUMENT, msg);
      }
      result = _decisionTree.getResult(conditions);      
    } catch (ValueRetrievalException ve) {
      Throwable wrappedException = ve.getWrappedException();
      // Runtime, connection and SQL failures end the method by throwing ISRuntimeException instead
      // of returning a decision; dispatcher and UM messages are journaled first.
      if (wrappedException instanceof ISRuntimeException ||
         wrappedException instanceof ConnectionException ||
         wrappedException instanceof SQLException) {
        if (msg != null && (msg instanceof DispatcherMessage ||
            msg instanceof UMMessage)) {
          // With suspend-on-error set, the audit log and statistics entry are skipped and only the
          // journal error is written.
          if(!UMExecutionTask.isSuspendOnError()) {
            // indoubt resolver audit log
            PersistenceManager.auditLogDocumentIndoubtResolver(msg,
                (String)conditions.get(TRANSPORT_NAME), 32770);

            HashMap info = new HashMap();
            info.put(FEATURE_UUID, conditions.get(FEATURE_UUID));
            info.put("STATUS", ACTION_IN_DOUBT);
            info.put("DOCNAME", msg.getType());
            Statistics.addDupeOrInDoubtDocInfo((String)conditions.get(TRIGGER_DISPLAY_NAME), info);
          }

          Object[] args = new Object[] {
            ((msg != null) ? msg.getType() : null),
            conditions.get(FEATURE_UUID),
            conditions.get(TRIGGER_DISPLAY_NAME)
          };
          JournalLogger.logError(7, 128, args);
        }
        throw new ISRuntimeException(wrappedException);
      } else {
      
        // Any other value-retrieval failure is logged as critical, and result keeps its IN_DOUBT
        // default.
        String errorMsg=ve.getMessage();
        Object[] args = new Object[] {
                errorMsg,
                ((msg != null) ? msg.getType() : null),
                conditions.get(FEATURE_UUID),
                conditions.get(TRIGGER_DISPLAY_NAME)
              };
        
        JournalLogger.logCritical(5, 128, args);    
      }
    } catch (Throwable e) {
      // Catches every other failure, including one from the tree itself; the result again stays
      // IN_DOUBT.
      String errorMsg = e.getMessage();
      Object[] args = new Object[] {
              errorMsg,
              msg.getType(),
              conditions.get(FEATURE_UUID),
              conditions.get(TRIGGER_DISPLAY_NAME)
            };
      
      JournalLogger.logCritical(5, 128, args);
    }
    
    String message = (String) conditions.get(SVC_MESSAGE); 
    if(message != null && message.length() > 0) {
      JournalLogger.logDebug(13, 128, message);
    }

    // Only NEW allows processing; every other result returns false.
    if (ACTION_NEW.equals(result)) {
      return true;
    } else if (ACTION_DUPLICATE.equals(result)) {
      if(msg != null) {
        HashMap info = new HashMap();
        info.put(FEATURE_UUID, conditions.get(FEATURE_UUID));
        info.put("STATUS", ACTION_DUPLICATE);
        info.put("DOCNAME", msg.getType());
        Statistics.addDupeOrInDoubtDocInfo((String)conditions.get(TRIGGER_DISPLAY_NAME), info);
      }
    	
      // Log the info to the journal log
      Object[] args = new Object[] {
              msg.getType(),
              conditions.get(FEATURE_UUID),
              conditions.get(TRIGGER_DISPLAY_NAME)
          };
      JournalLogger.logError(87, 98, args);
      return false;
    } else if (ACTION_IN_DOUBT.equals(result)) {
      // The audit call depends on the message type: dispatcher and UM messages go through
      // PersistenceManager with the transport name, JMS messages are converted with getAsData, and
      // other messages are logged from getData cast to IData.
      if(msg != null) {
        if((msg instanceof DispatcherMessage) || (msg instanceof UMMessage)) {
          PersistenceManager.auditLogDocumentIndoubtResolver(msg,
              (String)conditions.get(TRANSPORT_NAME), 32770);
        } else if (msg instanceof JMSMessage) {
          IData data = ((JMSMessage)msg).getAsData();
          AuditLogManager.auditLogDocument(data, null, 32770);
        } else {
          AuditLogManager.auditLogDocument((IData)msg.getData(), null, 32770);
        }
        HashMap info = new HashMap();
        info.put(FEATURE_UUID, conditions.get(FEATURE_UUID));
        info.put("STATUS", ACTION_IN_DOUBT);
        info.put("DOCNAME", msg.getType());
        Statistics.addDupeOrInDoubtDocInfo((String)conditions.get(TRIGGER_DISPLAY_NAME), info);
      }
      
      // Log the info to the journal log
               Object[] args = new Object[] {
                       msg.getType(),
                       conditions.get(FEATURE_UUID),
                       conditions.get(TRIGGER_DISPLAY_NAME)
                   };
               JournalLogger.logError(7, 128, args);
        return false;
    } else {
      // A result other than the three actions returns false with no audit or journal entry.
      return false;
    }
  }

  /**
   * Marks the document complete in the table.
   * @param msg the message whose message ID is used as the unique identifier.
   * @param information the HashMap containing the expiration time, trigger name,
   * and trigger display name.
   * @throws InDoubtException   
   */
  @Override
  public void markComplete(IMessage msg, HashMap information)
    throws InDoubtException {
    // EXP_TIME must be a numeric millisecond string, since Long.parseLong throws otherwise.
    // Example: EXP_TIME "1000" with currentTime 2000 writes nothing, because the entry has already
    // expired.
    long currentTime = System.currentTimeMillis();
    String eTime = (String)information.get("EXP_TIME");
    long expirationTime = Long.parseLong(eTime);
    
    if (expirationTime>currentTime) { 
      MessageHistoryJDBCHandler jdbcHandler = MessageHistoryJDBCHandler.getInstance(null);
      String triggerName = (String)information.get("TRIG_NAME");
      String uuid = msg.getMsgID();
      
      try {
        // A SQLException is treated as the UUID already having rows, and the existing states are
        // then inspected.
        jdbcHandler.insertUUID(triggerName, uuid, 
                                           "C", 
                                           eTime);
      } catch (SQLException sqe) {
        try {
          ArrayList rows = jdbcHandler.getUUID(triggerName, uuid);
            boolean pExists = false;
            boolean cExists = false;
            long pExpTime = 0;
            long cExpTime = 0;
            // Column 2 holds the processing state and column 3 its expiration time; if several
            // rows share a state, the last one wins.
            for (ListIterator iterator = rows.listIterator(); iterator.hasNext();) {
              ArrayList row = (ArrayList)iterator.next();
              String processingState = (String)row.get(2);
              if ("C".equals(processingState)) {
                cExpTime = Long.parseLong((String)row.get(3));
                cExists = true;
              } else if ("P".equals(processingState)) {
                pExpTime = Long.parseLong((String)row.get(3));
                pExists = true;
              }
            }
          // If no "C" row exists, cExpTime stays 0, so it is treated as expired. handleExpiredUUID
          // then deletes expired rows and retries the "C" insert; an unexpired "C" row only
          // produces a debug entry.
          if (cExpTime<=currentTime) {
            ProcessingStateValueGetter.handleExpiredUUID(triggerName, 
                    (String)information.get("TRIG_DISP_NAME"), 
                    uuid, "C", eTime, currentTime);
          } else {
            Object[] args = new Object[]{
                uuid,
                information.get("TRIG_DISP_NAME")};      
            JournalLogger.logDebug(12, 128, args);
          }
        } catch (Exception e) {}
      }
    }
  }
  
  /**
   * Removes the record with the specified UUID from the database
   *
   * @throws SQLException
   * @throws InDoubtException
   */
  @Override
  public void deleteUUID(String triggerName, String uuid) throws SQLException, InDoubtException {
    // Delegates to ProcessingStateValueGetter, which passes the call to the JDBC handler.
    ProcessingStateValueGetter.deleteUUID(triggerName, uuid);
  }

  /**
   * Load the decision tree for the Redelivery Count In Doubt Resolver.
   */
  public synchronized void loadDecisionTree()
    throws InDoubtException {

    // Rechecked under the lock, so a thread that waited while another built the tree returns
    // without rebuilding it.
    if (_decisionTree != null) {
      return;
    }

    try {
      /*
      * Create a list of all possible actions.
      */
    LinkedList actionList = new LinkedList();
    actionList.add(ACTION_NEW);
    actionList.add(ACTION_IN_DOUBT);
    actionList.add(ACTION_DUPLICATE);

    /*
     * Create a map of features and the possible values they can have.
     */
    HashMap featureMap = new HashMap(5);
    
    // Maps each feature to its allowed values; the redelivery count is bucketed as "-1", "0" or
    // ">0".
    LinkedList tempList = new LinkedList();
    tempList.add("-1");
    tempList.add("0");
    tempList.add(">0");
    featureMap.put(FEATURE_RED_COUNT, tempList);

    tempList = new LinkedList();
    tempList.add("Y");
    tempList.add("N");
    featureMap.put(FEATURE_MSG_HIST, tempList);

    tempList = new LinkedList();
    tempList.add("Y");
    tempList.add("N");
    featureMap.put(FEATURE_RES_SVC, tempList);
    
    tempList = new LinkedList();
    tempList.add(ACTION_NEW);
    tempList.add(ACTION_IN_DOUBT);
    tempList.add(ACTION_DUPLICATE);
    featureMap.put(FEATURE_SVC_EXEC, tempList);
    
    tempList = new LinkedList();
    tempList.add(FEATURE_TBL_VAL_VALUE_A);
    tempList.add(FEATURE_TBL_VAL_VALUE_P);
    tempList.add(FEATURE_TBL_VAL_VALUE_C);
    featureMap.put(FEATURE_TBL_VAL, tempList);

    /*
     * Create the decision tree node list.
     */
    LinkedList nodeList = new LinkedList();
    
    // Nodes refer to their children by ID string; the root branches on the redelivery count to one
    // of three MSG_HIST nodes.
    HashMap tempMap = new HashMap(3);
    tempMap.put("-1", "MSG_HIST_-1");
    tempMap.put("0", "MSG_HIST_0");
    tempMap.put(">0", "MSG_HIST_>0");
    DecisionTreeNode root = new DecisionTreeNode(FEATURE_RED_COUNT,
                                            FEATURE_RED_COUNT,
                                            tempMap,
                                            false);
    nodeList.add(root);    
    
    // Count -1: with no history, the resolver-service check follows; with history, the table state
    // decides.
    tempMap = new HashMap(2);
    tempMap.put("N", "-1_RES_SVC_N");
    tempMap.put("Y", "TBL_VAL_Y");
    nodeList.add(new DecisionTreeNode(FEATURE_MSG_HIST,
        "MSG_HIST_-1", tempMap, false));
    
    // Example: count -1, no history and no resolver service gives NEW; with a resolver service,
    // its execution result decides.
    tempMap = new HashMap(2);
    tempMap.put("N", ACTION_NEW);
    tempMap.put("Y", "SVC_EXEC_Y");
    nodeList.add(new DecisionTreeNode(FEATURE_RES_SVC,
        "-1_RES_SVC_N", tempMap, false));
    
    // Leaf nodes whose IDs are the three actions; every path ends at one of them.
    nodeList.add(new DecisionTreeNode("ACTION",
        ACTION_NEW, null, false));
    
    nodeList.add(new DecisionTreeNode("ACTION",
        ACTION_DUPLICATE, null, false));
    
    nodeList.add(new DecisionTreeNode("ACTION",
        ACTION_IN_DOUBT, null, false));
    
    // Count 0 without history is always NEW.
    tempMap = new HashMap(2);
    tempMap.put("N", ACTION_NEW);
    tempMap.put("Y", "TBL_VAL_Y");
    nodeList.add(new DecisionTreeNode(FEATURE_MSG_HIST,
        "MSG_HIST_0", tempMap, false));
    
    // Table state A (just recorded as processing) gives NEW and C (completed) gives DUPLICATE. P
    // (already in progress) defers to the resolver service.
    tempMap = new HashMap(2);
    tempMap.put(FEATURE_TBL_VAL_VALUE_A, ACTION_NEW);
    tempMap.put(FEATURE_TBL_VAL_VALUE_P, "Y_RES_SVC_P");
    tempMap.put(FEATURE_TBL_VAL_VALUE_C, ACTION_DUPLICATE);
    nodeList.add(new DecisionTreeNode(FEATURE_TBL_VAL,
        "TBL_VAL_Y", tempMap, true));
    
    // Example: count >0, history on and table state P with no resolver service gives IN_DOUBT.
    tempMap = new HashMap(2);
    tempMap.put("N", ACTION_IN_DOUBT);
    tempMap.put("Y", "SVC_EXEC_Y");
    nodeList.add(new DecisionTreeNode(FEATURE_RES_SVC,
        "Y_RES_SVC_P", tempMap, false));
    
    // The service execution result is passed through unchanged as the final action.
    tempMap = new HashMap(2);
    tempMap.put(ACTION_NEW, ACTION_NEW);
    tempMap.put(ACTION_IN_DOUBT, ACTION_IN_DOUBT);
    tempMap.put(ACTION_DUPLICATE, ACTION_DUPLICATE);
    nodeList.add(new DecisionTreeNode(FEATURE_SVC_EXEC,
        "SVC_EXEC_Y", tempMap, true));
    
    // Count >0 without history cannot rely on the table, so only the resolver service can avoid
    // IN_DOUBT.
    tempMap = new HashMap(2);
    tempMap.put("N", ">0_RES_SVC_N");
    tempMap.put("Y", "TBL_VAL_Y");
    nodeList.add(new DecisionTreeNode(FEATURE_MSG_HIST,
        "MSG_HIST_>0", tempMap, false));
    
    tempMap = new HashMap(2);
    tempMap.put("N", ACTION_IN_DOUBT);
    tempMap.put("Y", "SVC_EXEC_Y");
    nodeList.add(new DecisionTreeNode(FEATURE_RES_SVC,
        ">0_RES_SVC_N", tempMap, false));
    
      // The field is assigned only after populateDecisionTree succeeds, so a failure leaves it
      // null and the next call retries the build.
      DecisionTree tree = new DecisionTree();
    tree.populateDecisionTree(actionList, featureMap, nodeList, root);
    _decisionTree = tree;
  } catch (Throwable e) { 
    // Any build failure is logged as critical and rethrown as InDoubtException; resolveDocument
    // turns this into an audited rejection.
    JournalLogger.logCritical(4, 128, e.getMessage());
      throw new InDoubtException(e);
    }
  }
  
  /**
   * Returns null until loadDecisionTree has succeeded.
   */
  public DecisionTree getDecisionTree() {
    return _decisionTree;
  }
}
