/*
 * Caps how many publish-on-success documents may be queued across invoke states, through one
 * shared control object. addDocument rejects work while suspended, then checks the active count
 * against the max and raises it under the object's lock, then attaches a cloned message to the
 * invoke state. If attaching fails, the count is rolled back. clearDocuments lowers the count by
 * the state's queued documents and empties them. The max is read from configuration at
 * construction and on reset, and the step methods move it without going below zero.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.control.IControlObject;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.Vector;

/**
 * A ControlledPublishOnSuccess is a controllable limit enforced by ControlledPublishOnSuccessStrategy
 * <P>
 * It sets the maximum number of PublishOnSuccess messages that can be enqued
 * during a session.  The default maximum is DEFAULT_MAX_PUBLISH_ON_SUCCESS.
 */
public class ControlledPublishOnSuccess implements IControlObject {
  private static final boolean debug = false;

  /**
   * Name of Controlled PublishOnSuccess Control Object
   */
  static public final String NAME = "Controlled PublishOnSuccess Control Object";

  public static final int DEFAULT_MAX_PUBLISH_ON_SUCCESS = 10000;

  /**
   * The name of the key to get the maximum number of PublishOnSuccess messages from
   * Config properties. The key is <code>
   *          "watt.server.control.maxPublishOnSuccess"
   * </code>.
   */
  public static final String WATT_KEY_MAX_PUBLISH_ON_SUCCESS = "watt.server.control.maxPublishOnSuccess";

  // the controlled pulbishonsuccess limit
  private static final ControlledPublishOnSuccess current = new ControlledPublishOnSuccess();
  static {
	  //register the strategy that controls the modification of PublishOnSuccess
    ControlledPublishOnSuccessStrategy.getInstance().register(current);
  }

  /**
   * Number of documents currently queued; addDocument and clearDocuments change it under the
   * object's lock, and volatile lets isActive and getActive read it without that lock.
   */
  private volatile int _active;
  private int _stepSize;
  private int _priority;
  private boolean _suspended;
  /**
   * Once _active reaches this value, addDocument throws CPOS_EXCEEDED.
   */
  private int _max;

  private ControlledPublishOnSuccess() {
    init();
  }

  public static ControlledPublishOnSuccess getInstance() {
    return current;
  }

  // ControlledObject interface
  @Override
  public int getStepSize() {
    return _stepSize;
  }

  @Override
  public int getMax() {
    return _max;
  }

  @Override
  public int getMin() {
    return 0;
  }

  @Override
  public boolean isActive() {
    return (_active > 0);
  }

  @Override
  public int getActive() {
    return _active;
  }

  @Override
  public void setMin(int min) {
    // do nothing
  }

  public void setPriority(int p) {
    _priority = p;
  }

  @Override
  public void setMax(int max) {
    Object[] o = { String.valueOf(_max), String.valueOf(max) };
    JournalLogger.logInfo(71, 98, NAME, o);
    _max = max;
  }

  @Override
  public void setStepSize(int size) {
    _stepSize = size;
  }

  @Override
  public void stepUp(int units) {
    _max += units;
  }

  @Override
  public void stepDown(int units) {
    // A max of zero rejects every new document until the max is raised or reset.
    _max -= units;
    if (_max < 0)
      _max = 0;
  }

  @Override
  public void stepUp() {
    _max += _stepSize;
  }

  @Override
  public void stepTo(int value) {
  }

  @Override
  public String getIdentity() {
    return NAME;
  }

  @Override
  public void stepDown() {
    _max -= _stepSize;
    if (_max < 0)
      _max = 0;
  }

  @Override
  public boolean isSuspended() {
    return _suspended;
  }

  @Override
  public void suspend() {
    _suspended = true;
    JournalLogger.logInfo(69, 98, NAME);
  }

  @Override
  public void resume() {
    _suspended = false;
    JournalLogger.logInfo(70, 98, NAME);
  }

  @Override
  public int getPriority() {
    return _priority;
  }

  @Override
  public void reset() {
    init();
    JournalLogger.logInfo(72, 98, NAME);
  }

  private void init() {
    // initialize the object
    _active = 0;
    _stepSize = 0; // initially zero, changed through setStepSize
    _priority = 0;
    _suspended = false;

    // read the max from configuration properties
    try {
      // If the property holds a non-numeric value, parseInt throws and the catch falls back to
      // 10000.
      String maxStr = Config.getProperty(String.valueOf(DEFAULT_MAX_PUBLISH_ON_SUCCESS), WATT_KEY_MAX_PUBLISH_ON_SUCCESS);
      _max = Integer.parseInt(maxStr);
    } catch (Exception ex) {
      _max = DEFAULT_MAX_PUBLISH_ON_SUCCESS;
    }
  }

  public void addDocument(InvokeState state, DispatcherMessage dm, boolean localPublish, boolean isReply, NSName replyDoc) throws CommException {
    // check suspended
    if (_suspended) {
      // A suspended object rejects documents whatever the count is.
      throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.CPOS_SUSPENDED, "");
    }

    synchronized (this) {
      // check exceeded
      if (_active >= _max) {
        JournalLogger.logError(73, 98, dm.getMsgID());
        throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.CPOS_EXCEEDED, "");
      }

      // add it in
      _active++;
    }
    try {
      try {
    	state.addDocument(new PublishOnSuccessMessage(DispatcherMessage.deepClone(dm), localPublish, isReply, replyDoc));
      } catch (OutOfMemoryError oom) {
        // After OutOfMemoryError, it makes up to three more attempts, sleeping 3 seconds before
        // each; a success returns with the count kept.
        JournalLogger.logError(77, 98);
        int maxtries = 3;
        int tries = 0;
        do {
          tries++;

          try {
            Thread.sleep(3000);
          } catch (InterruptedException ie) { // ignore
          }

          try {
            state.addDocument(new PublishOnSuccessMessage(DispatcherMessage.deepClone(dm), localPublish, isReply, replyDoc));
            JournalLogger.logError(79, 98);
            return;
          } catch (OutOfMemoryError o) {
            // note this error
            oom = o;
          }
        } while (tries < maxtries);
        JournalLogger.logError(78, 98);
        // The last error is rethrown so the outer catch undoes the increment.
        throw oom;
      }
    } catch (Throwable ioe) {
      // Any failure, including the rethrown OutOfMemoryError, gives back the reserved slot and is
      // wrapped in a CommException.
      synchronized (this) {
        _active--;
      }
      throw new CommException(ioe);
    }
  }

  public void clearDocuments(InvokeState state) {
    if (state == null)
      return;

    Vector documents = state.getDocuments();
    if (documents == null)
      return;

    synchronized (this) {
      // Subtracts the size of the state's vector, clamped at zero; clearing the vector afterwards
      // means a second call for the same state subtracts nothing.
      _active -= documents.size();
      if (_active < 0) // should not happen
        _active = 0;
    }
    documents.clear();
  }
}
