package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.comms.BaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;

import java.io.IOException;

public class DefaultInputControl implements IControlObject {
  private String _identity = "DEFAULTINPUTCONTROL";

  private final static boolean _debug = false;

  // take values from Configurator when an instance of this is created
  private int _maxNum = 10;

  private int _minNum = 4;

  private boolean _isRunnable = true; // the mode to run in...async or sync

  private int _stepSize = 0; // the step size

  private IMessageStore _store; // the store for the dispatcher

  private Throttle _state = new Throttle(0, 0, true);

  private String _clientId; // Unique identity of the client

  private IDispatcherManager _dm;

  /**
   * Creats a Default input control for the DUS
   * 
   * @param store
   *            the store the DUS utilizes
   */
  public DefaultInputControl(IDispatcherManager dm, IMessageStore store) {
    _dm = dm;
    _maxNum = Configurator.getDefaultHighMark();
    _minNum = Configurator.getDefaultLowMark();
    _store = store;
    _clientId = "DefaultClient";
    try {
      // A high mark of zero means inbound retrieval starts suspended.
      if (_maxNum == 0)
        suspend();
    } catch (ControlException ce) {
      // Do nothing as it wont be thrown for anycase.
    }
  }

  /**
   * Retrieves the  max number in the dispatcher store
   */
  @Override
  public int getMax() throws ControlException {
    return _maxNum;
  }

  /**
   * Retrieves the min number in the dispatcher store
   */
  @Override
  public int getMin() throws ControlException {
    return _minNum;
  }

  /**
   * Retrieves the current amount of active messages in the dispatcher store
   */
  @Override
  public int getActive() throws ControlException {
    try {
      if (_store == null) {
        throw new ControlException(DispatchExceptionBundle.STORE_MISSING, "com.wm.app.b2b.server.resources.DispatchExceptionBundle", _identity);
      }
      return _store.getMsgStoreSize();
    } catch (TSException tse) {
      throw new ControlException(tse);
    }
  }

  /**
   * Retrieves the current step size
   */
  @Override
  public int getStepSize() throws ControlException {
    return _stepSize;
  }

  /**
   * Returns true if suspended.
   */
  @Override
  public boolean isSuspended() throws ControlException {
    // The pending count acts as the suspend flag: suspend and resume keep it at 0 or 1.
    return _state.getCurrentPending() == 1;
  }
  
  /* (non-Javadoc)
   * @see com.wm.control.IControlObject#isActive()
   */
  @Override
  public boolean isActive() throws ControlException {
	return false;
  }


  /**
   * Sets the max number for the dispatcher store
   */
  @Override
  public synchronized void setMax(int max) throws ControlException {
    // Equal values return early, so nothing is written to the configuration.
    if (max == _maxNum)
      return; // nothing to do, its already the same

    try {
      // saves the property in memory and on disk
      Configurator.setDefaultHighMark(max);
    } catch (IOException ioe) {
      throw new ControlException(ioe);
    }

    // The new value is saved before the in-memory state changes; if saving fails the exception
    // leaves state untouched.
    if (max == 0) {
      // changing from non-zero to a zero value, we need to suspend TICS
      suspend();
      // Interrupt the blocking UM receive thread
      _maxNum = max;
      try {
        // Transport errors here are logged but not rethrown, so the caller still sees a successful
        // suspend.
        BaseTransport baseTransport = _dm.getTransport(_clientId);
        if (baseTransport instanceof BrokerTransport) {
          BrokerTransport brokerTransport = (BrokerTransport) baseTransport;
          brokerTransport.interruptGetEvents();
        }
      } catch (TransportException te) {
        Server.logError(te);
        System.err.println("DefaultInputControl.interruptGetEvents failed: " + te.getMessage());
      } catch (CommException te) {
        Server.logError(te);
        System.err.println("_dm.getTransport failed: " + te.getMessage());
      }

    } else if (_maxNum == 0) {
      _maxNum = max;
      // changing from zero to non-zero value, we need to resume TICS
      resume();
    } else {
      _maxNum = max;
    }

  }

  /**
   * Sets the min number for the dispatcher store
   */
  @Override
  public synchronized void setMin(int min) throws ControlException {
    if (min == _minNum)
      return; // nothing to do, its alreay the same

    try {
      // saves the property in memory and on disk
      Configurator.setDefaultLowMark(min);
    } catch (IOException ioe) {
      throw new ControlException(ioe);
    }

    _minNum = min;
  }

  /**
   * Sets the default step size for the dispatcher store
   */
  @Override
  public void setStepSize(int size) throws ControlException {
    // Zero is accepted; only negative sizes are rejected.
    if (size < 0) {
      String[] args = new String[] {_identity, String.valueOf(size) };
      throw new ControlException(DispatchExceptionBundle.STEP_SIZE_POSITIVE, "com.wm.app.b2b.server.resources.DispatchExceptionBundle", args);
    }
    _stepSize = size;
  }

  /**
   * Sets the priority - this is a no op
   */
  public void setPriority(int priority) throws ControlException {
    // no op
  }

  /**
   * Steps up - this is a no op
   */
  @Override
  public void stepUp(int units) throws ControlException {
    // no op
  }

  /**
   * Steps Down - this is a no op
   */
  @Override
  public void stepDown(int units) throws ControlException {
    // no op
  }

  /**
   * Steps To - this is a no op
   */
  @Override
  public void stepTo(int value) {
    // no op
  }

  /**
   * Steps Up - this is a no op
   */
  @Override
  public void stepUp() throws ControlException {
    // no op
  }

  /**
   * Steps Down - this is a no op
   */
  @Override
  public void stepDown() throws ControlException {
    // no op
  }

  /**
   * Suspends the dispatcher
   */
  @Override
  public synchronized void suspend() throws ControlException {
    if (_state.getCurrentPending() == 0)
      _state.incrPendingCnt();
  }

  /**
   * Resume the dispatcher from the suspended state
   */
  @Override
  public synchronized void resume() throws ControlException {
    if (_state.getCurrentPending() == 1)
      _state.decrPendingCnt();
  }

  @Override
  public int getPriority() throws ControlException {
    return 0;
  }

  /**
   * Retrieves the identity of the dispatcher
   */
  @Override
  public String getIdentity() throws ControlException {
    return _identity;
  }

  @Override
  public void reset() throws ControlException {
    // not implemented
  }

  /**
   * This is invoked by the dispatcher thread to determine if there is any work
   * to do.
   * 
   * @return Consumer object that will pull up to Max messages from the broker
   * @exception CommException,
   *                an error occurred with the transport comms layer.
   */
  public Consumer prepareToExecute() throws CommException {
    Consumer consumer = null;

    try {
      // Check to see if we are suspended..
      // This will block until we are unsuspended by something.
      _state.checkForSuspend(0);
    } catch (InterruptedException ie) {
      // we were canceled somehow while suspended
      return null;
    }

    try {
      if (_store == null || _store.isClosed()) {
        // A missing or closed store gets a longer back-off than the normal 50 ms wait.
        Thread.sleep(5000);
        return null;
      }
      int docsInStore = _store.getMsgStoreSize();
      // Reads only when the store has drained to the low mark, then asks for enough to refill to
      // the high mark: with high 10, low 4 and 3 stored, 7 documents are requested.
      if (docsInStore <= _minNum) {
        int numDocsToRead = _maxNum - docsInStore;
        // If the low mark is at or above the high mark, the count can drop below 1 and nothing is
        // read.
        if (numDocsToRead < 1) {
          Thread.sleep(50);
          return null;
        } else {
          consumer = new Consumer((BrokerTransportFactory) _dm.getTransportFactory(), _clientId, numDocsToRead);
          return consumer;
        }
      } else {
        // store is still quite full, wait a bit
        Thread.sleep(50);
        return null;
      }
    } catch (TSException tse) {
    } catch (InterruptedException ie) {
    }
    // Store errors and interrupts fall through to here with consumer still null.
    return consumer;
  }

}
