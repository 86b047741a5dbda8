package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.DupeMsgException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.store.IConsumer;
import com.wm.app.store.TSException;
import com.wm.msg.Header;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

public class DefaultStoreMigrator {
  // A IConsumer belonging to the default dispatcher store.
  static IConsumer _defaultInboundConsumer;

  // Blocking structure to notify TM that store has a message
  static LatchedSemaphore _messageWait;

  final static boolean _debug = true;

  // Set when the legacy store could not be read, so the migration is not marked complete.
  private static boolean _moveFailed;

  public static void init(IConsumer consumer, LatchedSemaphore messageWait) {
    _defaultInboundConsumer = consumer;
    _messageWait = messageWait;
  }

  public static void performMigration() {
    // Runs once: the status flag is set only after messages are moved, so an interrupted migration
    // repeats on the next start.
    if (!isMigrationComplete()) {
      _moveFailed = false;
      moveMessages();
      if (_moveFailed) {
        return;
      }
      deleteStore();
      markMigrationComplete();
    }
  }

  static boolean isMigrationComplete() {
    return Configurator.getDefaultStoreMigrationStatus();
  }

  /**
   * Delivers any messages left in the legacy inbound message store to the
   * triggers and acknowledges them in the legacy store.
   * 
   */

  static void moveMessages() {
	  
    /*
     * get the messages residing in the inbound (legacy) message store.
     */
	TriggerManager triggerManager = TriggerManager.getDefault();

    if (_defaultInboundConsumer != null) {
      // Drains in batches of ten until an empty or null batch comes back. A store exception
      // is logged and stops the drain, leaving the migration to repeat on the next start.
      while (true) {
        Object[] msg = null;
        try {
          msg = _defaultInboundConsumer.getMessages(10);
        } catch (TSException tse) {
          JournalLogger.logError(23, 98,_defaultInboundConsumer.getId(), tse);
          _moveFailed = true;
          break;
        }
        if (msg != null && msg.length > 0) {
          for (int i = 0; i < msg.length; i++) {
            DispatcherMessage message = (DispatcherMessage) msg[i];
            try {

              JournalLogger.logDebugPlus(4, 11, 98,_defaultInboundConsumer.getId());
			
              // send it to TM
              Header hdr = message.getHeader("rseqn");
              // Expects an "rseqn" header holding a number; if it is missing or malformed, the
              // catch-all below logs it and writes an audit entry.
              long seqNo = Long.parseLong(hdr.getValue());
              boolean isVolatile = false;
              if (message.getHeader(DispatcherMessage.KEY_PERSISTENCE_TYPE) != null
                  && DispatcherMessage.KEY_PERSISTENCE_TYPE_VOLATILE.equals(message.getHeader(DispatcherMessage.KEY_PERSISTENCE_TYPE).getValue())) {
                isVolatile = true;
              }
              // The semaphore is posted only after a trigger accepted the message, to wake
              // waiters.
              if (triggerManager.deliverToTriggers(message, message.getMsgID(), seqNo, isVolatile)) {
                _messageWait.semPost();
              } else {
                // Undelivered messages are logged as critical, except error events, which are
                // logged only at debug level.
                if (!Dispatcher.ERROR_EVENT.getFullName().equals(message.getType())) {
                  JournalLogger.logCritical(24, 98,message.getType());
                } else {
                  JournalLogger.logDebugPlus(2, 24, 98,message.getType());
                }
              }
              // The acknowledgement is skipped when any exception is thrown, so failed messages
              // stay in the legacy store.
              _defaultInboundConsumer.ackMessage(message.getMsgID());
            } catch (ClassCastException cce) {
              JournalLogger.logError(23, 98,_defaultInboundConsumer.getId(), cce);
            } catch (InvalidDocumentException ide) {
              JournalLogger.logError(23, 98,_defaultInboundConsumer.getId(), ide);
            } catch (DupeMsgException dme) {
              JournalLogger.logError(30, 98,_defaultInboundConsumer.getId(), dme);
            } catch (PersistenceException pe) {
              JournalLogger.logError(23, 98,_defaultInboundConsumer.getId(), pe);
              //document delivery exception...record it in the audit log...
              PersistenceManager.auditLogDocument(message, null, 4);
            } catch (Throwable t) {
              //we dont know exactly what happened...
              JournalLogger.logError(23, 98,_defaultInboundConsumer.getId(), t);
              PersistenceManager.auditLogDocument(message, null, 4);
            }
          }
        } else {
          break;
        }
      }
    }
  }

  static void deleteStore() {
  }

  static void markMigrationComplete() {
    Configurator.setDefaultStoreMigrationStatus(true);
  }

}
