package com.wm.app.b2b.server.indoubtresolver.impl;

import com.wm.app.b2b.server.indoubtresolver.IFeatureValueGetter;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ValueRetrievalException;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.resources.InDoubtExceptionBundle;
import com.wm.util.JournalLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

/**
 * Retrieves the message processing state for a UUID from the trigger's
 * message history table, recording the UUID as being processed when it
 * is not yet known.
 */
public class ProcessingStateValueGetter implements IFeatureValueGetter {
  private static final boolean _debug = false;
  private static MessageHistoryJDBCHandler _jdbcHandler = 
      MessageHistoryJDBCHandler.getInstance(null);

  /**
   * Returns the message processing state for the UUID found in
   * values. Values must contain the UUID, the trigger name, the trigger
   * display name and the expiration time.
   * 
   * @param values The keys and values to use in the evaluation.
   * @return "A" if the UUID has been recorded as being processed, "P" if
   * the UUID is already being processed or could not be recorded, "C" if
   * the message for the UUID is complete
   * @throws ValueRetrievalException if an error occurs retrieving the
   * value
   */
  @Override
  public String getValue(HashMap values) throws ValueRetrievalException {
    if (values == null)
      throw new ValueRetrievalException(InDoubtExceptionBundle.class,
          InDoubtExceptionBundle.EXCEPTION_EXECUTING_SERVICE,
          Util.getStringFromBundle(
              "com.wm.app.b2b.server.resources.InDoubtExceptionBundle",
              InDoubtExceptionBundle.NULL_ARGUEMENTS));
    
    boolean doInsert;
    String returnValue = "P";
      String uuid = (String)values.get("UUID");
      String triggerName = (String)values.get("TRIG_NAME");
      String expirationTime = (String)values.get("EXP_TIME");
      
    try {
      
      // A failed insert is taken to mean the UUID already has a row for this trigger; the existing
      // rows decide the result, and "A" is returned only when this insert or a later re-insert
      // succeeds.
      returnValue = _insertProcessingState(triggerName, uuid,
                "P", expirationTime);
    } catch (SQLException sqle) {
      // The UUID is already recorded; decide from its existing states
      try {
        ArrayList rows = _jdbcHandler.getUUID(triggerName, uuid);
        doInsert = false;
        long currentTime = System.currentTimeMillis();

        // No rows despite the failed insert means the row vanished in between, so the UUID is
        // treated like an expired one and re-inserted.
        if ((rows == null) || (rows.size() == 0)) {
          doInsert = true;
        } else {
          boolean pExists = false;
          boolean cExists = false;
          long pExpTime = 0;
          long cExpTime = 0;
          
          // Each row holds the state at index 2 and its expiration time in milliseconds at index
          // 3; if a state repeats, the last row wins.
          for (ListIterator iterator = rows.listIterator(); iterator
                    .hasNext();) {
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
          
          // An unexpired complete row outranks an unexpired processing row, so a finished message
          // reports "C" even while a "P" row is still live.
          if (pExists && cExists) {
            if (cExpTime>currentTime) {
              returnValue = "C";
            } else if (pExpTime>currentTime) {
              returnValue = "P";
            } else if (pExpTime<=currentTime) {
              doInsert = true;
            }
          } else if (pExists) {
            if (pExpTime>currentTime) {
              returnValue = "P";
              // The caller's expiration time is replaced with the one already stored, so later
              // work uses the original deadline rather than a new one.
              values.put("EXP_TIME", String.valueOf(pExpTime));
            } else {
              doInsert = true;
            }
          } else if (cExists) {
            if (cExpTime>currentTime) {
              returnValue = "C";
            } else {
              doInsert = true;
            }
          }
        }
        
        if (doInsert) {
          returnValue = handleExpiredUUID(triggerName, 
              (String)values.get("TRIG_DISP_NAME"), 
              uuid, "P", expirationTime, currentTime);
        }
      } catch (Exception ex) {
        Object[] args = new Object[]{
            uuid,
            values.get("TRIG_DISP_NAME"),
            ex.getMessage()        
            };
        JournalLogger.logDebug(11, 128, args);
        throw new ValueRetrievalException(ex);
      }
    } catch (Exception e) {
      Object[] args = new Object[]{
          uuid,
          e.getMessage()       
          };
      JournalLogger.logDebug(14, 128, args);
      throw new ValueRetrievalException(e);
    }

    return returnValue;
  }
  
  /**
   * Deletes the expired UUIDs and then inserts the specified uuid,
   * processingState and expirationTime into the message history table
   * for the trigger.
   * 
   * @return "A" if the insert succeeded, "P" otherwise
   * @throws InDoubtException
   */
  protected static String handleExpiredUUID(String triggerName, String triggerDisplayName, String uuid, 
                                          String processingState, String expirationTime, long currentTime) throws InDoubtException {
    String returnValue = null;
    
    try {
      Object[] args = new Object [] {
        uuid,
        triggerDisplayName
      };
      
      JournalLogger.logDebug(10, 128, args);
      
      // The cutoff is the caller's currentTime, so rows expired as of that moment are removed.
      _jdbcHandler.deleteExpiredUUID(currentTime);
    } catch (Exception e) {}
    
    try {
      returnValue = _insertProcessingState(triggerName, uuid, processingState, expirationTime);
    } catch (SQLException sqlex) {
      Object[] args = new Object[]{
          uuid,
          triggerDisplayName,
          sqlex.getMessage()      
          };
      JournalLogger.logDebug(11, 128, args);
      returnValue = "P";
    }
    
    return returnValue;
  }
  
  /**
   * Removes the record with the specified UUID from the database
   *
   * @throws SQLException
   * @throws InDoubtException
   */
  protected static void deleteUUID(String triggerName, String uuid) throws SQLException, InDoubtException {
    _jdbcHandler.deleteUUID(triggerName, uuid);
  }
  
  /**
   * Inserts the specified information into the message history table for the trigger
   * 
   * @return "A"
   * @throws SQLException
   * @throws InDoubtException
   */
  private static String _insertProcessingState(String triggerName, String uuid, 
                                            String processingState, String expirationTime) throws SQLException, InDoubtException {
    _jdbcHandler.insertUUID(triggerName, uuid, processingState, expirationTime);
    return "A";
  }

}
