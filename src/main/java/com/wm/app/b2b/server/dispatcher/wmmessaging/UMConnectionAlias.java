package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.pcbsys.nirvana.client.nAsyncExceptionListener;
import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nChannelAlreadyExistsException;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nChannelNotFoundException;
import com.pcbsys.nirvana.client.nChannelStorePermission;
import com.pcbsys.nirvana.client.nIllegalArgumentException;
import com.pcbsys.nirvana.client.nIllegalChannelMode;
import com.pcbsys.nirvana.client.nNameDoesNotExistException;
import com.pcbsys.nirvana.client.nNamedObject;
import com.pcbsys.nirvana.client.nRealmUnreachableException;
import com.pcbsys.nirvana.client.nReconnectHandler;
import com.pcbsys.nirvana.client.nRequestTimedOutException;
import com.pcbsys.nirvana.client.nSecurityException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAlreadyInitialisedException;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.pcbsys.nirvana.client.nSessionNotConnectedException;
import com.pcbsys.nirvana.client.nSessionPausedException;
import com.pcbsys.nirvana.client.nStorePermission;
import com.pcbsys.nirvana.client.nStorePermissionGenerator;
import com.pcbsys.nirvana.client.nUnexpectedResponseException;
import com.pcbsys.nirvana.client.nUnknownRemoteRealmException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.ResourceUnavailableException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.um.producer.ClientSideQueue;
import com.wm.app.b2b.server.dispatcher.um.producer.ClientSideQueueFactory;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.ServerException;
import com.wm.util.coder.ProtoBufException;
import com.wm.util.coder.ProtobufUtil;
import com.wm.util.synch.LatchedSemaphore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Observer;
import java.util.StringTokenizer;

/**
 * This class extends ConnectionAlias for UM sessions.
 *
 *
 */
public class UMConnectionAlias extends ConnectionAlias {

  private int _tryAgainMaxAttempts;
  private int _publishWaitTime;

  private RequestReplyHandler _requestReplyHandler = null;

  /** If a ClientSideQueue has been configured, this points to it. Otherwise null.*/
  private ClientSideQueue _csq;

  /** The UM realm details (one or more realm URLs) this alias connects to. */
  private String _rnameString;
  
  /** Primary UM session. */
  private nSession _primarySession = null;

  private int _tryAgainAttempt;
  private int _clusterTryAgainAttempt;
  long _timeOfLastReset;
  private LatchedSemaphore _tryAgainLatch;
  private Object _startStopLock;

  /*just one userid and password*/
  private String _umUser;
  private String _umPwd;
  private String _clientAuth;
  private String _ksLoc;
  private String _ksPwd;
  private String _keyAlias;
  private String _tsLoc;
  private String _tsPwd;
  private String _keyStoreAlias;
  private String _trustStoreAlias;
  
  private final ReconnectHandler _reconnectHandler;
  private final AsyncExceptionListener _asyncExceptionListener;
  private boolean _enableRequestReply = true;
  protected boolean _enabled;
  private RUNTIME_STATE _state;
  private String _requestReplyClientID;

  /**
   * Create a UM connection alias.
   * @param data - The runtime data
   * @param initialize - whether to fully initialize the alias or only read its settings
   * @throws Exception
   */
  public UMConnectionAlias(IData data, boolean initialize) throws Exception {
    // With initialize false only the settings are read. State, lock, latch and request-reply
    // handler stay unset, so methods that use them cannot run on such an instance.
    if (initialize) {
      _state = RUNTIME_STATE.STOPPED;
      // -1 in the retry counters and the reset time means no reconnect cycle is in progress.
      _tryAgainAttempt = -1;
      _clusterTryAgainAttempt = -1;
      _timeOfLastReset = -1L;
      _startStopLock = new Object();
      _tryAgainLatch = new LatchedSemaphore(true);
      _reconnectHandler = new ReconnectHandler();
      _asyncExceptionListener = new AsyncExceptionListener();
      _requestReplyHandler = new RequestReplyHandler(this);
      init(data);
    } else {
      setFromData(data);
      _reconnectHandler = new ReconnectHandler();
      _asyncExceptionListener = new AsyncExceptionListener();
    }    
  }
  
  /**
   * Create a UM connection alias.
   * @param data - The runtime data
   * @throws Exception
   */
  protected UMConnectionAlias(IData data) throws Exception {
    _state = RUNTIME_STATE.STOPPED;
    _tryAgainAttempt = -1;
    _clusterTryAgainAttempt = -1;
    _timeOfLastReset = -1L;
    _startStopLock = new Object();
    _tryAgainLatch = new LatchedSemaphore(true);
    _reconnectHandler = new ReconnectHandler();
    _asyncExceptionListener = new AsyncExceptionListener();
    _requestReplyHandler = new RequestReplyHandler(this);
    init(data);
  }

  @Override
  void init(IData data) throws Exception {
    super.init(data);
    IDataCursor dataCur = data.getCursor();
    _clientAuth = IDataUtil.getString(dataCur, "clientAuthType");
    _umUser = IDataUtil.getString(dataCur, "umUser");
    _umPwd = IDataUtil.getString(dataCur, "umPassword");
    _keyStoreAlias = getTrimmedString(IDataUtil.getString(dataCur, "keyStoreAlias"));
    _trustStoreAlias = getTrimmedString(IDataUtil.getString(dataCur, "trustStoreAlias"));
    _keyAlias = getTrimmedString(IDataUtil.getString(dataCur, "keyAlias"));
    // "*****" is the mask getAsData writes for an existing password. Receiving it back means the
    // password already stored for this alias is used.
    if(_umPwd != null && _umPwd.equals("*****")){
      _umPwd = UMClientAuthSettings.retrievePassword(_name);
    }
    // The auth settings are collected before the password is deleted from the data below, because
    // prepareBasicAuthIData reads it from there.
    IData basicAuthSettings = prepareBasicAuthIData(data);
    UMClientAuthSettings.validateAndSaveAuthSettings(basicAuthSettings);
    setSSLProperties(_keyStoreAlias, _trustStoreAlias);
    //Password should not be stored in the IData
    if (dataCur.first("umPassword")) {
      dataCur.delete();
    }
    dataCur.destroy();

    // create the outbound CSQ
    // note that this can return null if no provider has been configured
    ClientSideQueueFactory csqFactory = DispatchFacade.getClientSideQueueFactory();
    // Without a factory _csq stays null, and getCSQCount reports 0.
    if(csqFactory != null) {
      _csq = csqFactory.create(this);
    }//end of if we are configured to use a CSQ for this alias
    else {
      // there is no factory loaded -- either there's no provider library or it couldn't load
      JournalLogger.logCritical(999, 153, 
          "CSQ not created because CSQ Factory not found. The CSQ feature cannot be used at this time.");
    }
    // E.g. host id "h1" and prefix "p" give "h1_p_RequestReplyClient", and the request-reply
    // channel is then "wm/is/h1_p_RequestReplyClient".
    _requestReplyClientID = Configurator.getHostId()+"_"+getPrefix()+"_RequestReplyClient";
  }
  
  /*collect the client authentication settings to validate and save, resolving a hidden password*/
  private IData prepareBasicAuthIData(IData data){
    IData basicAuthProps = IDataFactory.create();
    IDataCursor bapCur = basicAuthProps.getCursor();
    IDataCursor dataCur = data.getCursor();
    
    String clientAuth = IDataUtil.getString(dataCur, "clientAuthType");
    IDataUtil.put(bapCur, "clientAuthType", clientAuth);
    // Only the fields of the chosen auth type are copied. For any other type just the type and the
    // alias name are passed on.
    if(ClientAuthType.BASIC.toString().equals(clientAuth)){
      IDataUtil.put(bapCur, "umUser", IDataUtil.getString(dataCur, "umUser"));
      String pwd = IDataUtil.getString(dataCur, "umPassword");
      if(pwd != null && pwd.equals("*****")){
        pwd = UMClientAuthSettings.retrievePassword(_name);
      }
      IDataUtil.put(bapCur, "umPassword", pwd);
    }
    else if(ClientAuthType.SSL.toString().equals(clientAuth)){
      IDataUtil.put(bapCur, "keyStoreAlias", getTrimmedString(IDataUtil.getString(dataCur, "keyStoreAlias")));
      IDataUtil.put(bapCur, "keyAlias", getTrimmedString(IDataUtil.getString(dataCur, "keyAlias")));
      IDataUtil.put(bapCur, "trustStoreAlias", getTrimmedString(IDataUtil.getString(dataCur, "trustStoreAlias")));
    } 
    IDataUtil.put(bapCur, "alias", _name);

    dataCur.destroy();
    bapCur.destroy();
    
    return basicAuthProps;
   }
  
  public String getRequestReplyClientID() {
    return _requestReplyClientID;
  }

  public String getRequestReplyChannelName() {
    return "wm/is/"+_requestReplyClientID;
  }

  public String getDefaultClientID() {
    return getPrefix()+"_DefaultClient";
  }

  public String getDefaultHostID() {
    return Configurator.getHostId()+"_DefaultClient";
  }

  public String getDefaultChannelName() {
    return "wm/is/"+getDefaultClientID();
  }
  
  /* (non-Javadoc)
   * @see com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias#updateFromData(com.wm.data.IData)
   */
  @Override
  public void updateFromData(IData data) throws MessagingSubsystemException, ServerException {
    setFromData(data);
    IDataCursor dataCur = data.getCursor();
    // Auth settings are validated before the fields below are assigned. If validation throws, the
    // old auth fields remain, but setFromData has already applied the connection settings.
    UMClientAuthSettings.validateAndSaveAuthSettings(prepareBasicAuthIData(data));
    _clientAuth = IDataUtil.getString(dataCur, "clientAuthType");
    _umUser = IDataUtil.getString(dataCur, "umUser");
    _umPwd = IDataUtil.getString(dataCur, "umPassword");
    _keyStoreAlias = getTrimmedString(IDataUtil.getString(dataCur, "keyStoreAlias"));
    _trustStoreAlias = getTrimmedString(IDataUtil.getString(dataCur, "trustStoreAlias"));
    _keyAlias = getTrimmedString(IDataUtil.getString(dataCur, "keyAlias"));
    setSSLProperties(_keyStoreAlias, _trustStoreAlias);

    if (dataCur.first("umPassword")) {
      dataCur.delete();
    }

    dataCur.destroy();
    // A masked password resolves to the one already stored for this alias.
    if(_umPwd != null && _umPwd.equals("*****")){
      _umPwd = UMClientAuthSettings.retrievePassword(_name);
    }
  }

  /**
   * Set data
   * 
   * @param data  Configuration IData
   * @throws MessagingSubsystemException
   *
   */
  @Override
  protected void setFromData(IData data) throws MessagingSubsystemException {
    IDataCursor cr = data.getCursor();
    _rnameString = IDataUtil.getString( cr, "um_rname" );
    _enabled = IDataUtil.getBoolean( cr, "enabled", false ); 
    _tryAgainMaxAttempts = IDataUtil.getInt(cr, "um_tryAgainMaxAttempts", 5);
    _publishWaitTime = IDataUtil.getInt(cr, "um_publishWaitTime", 30000);
    String rp = IDataUtil.getString(cr, "enableRequestReply");
    // A missing value keeps request-reply on. Only "true" and "on" enable it, and any other string
    // turns it off.
    if (rp == null || rp.equals("true") || rp.equals("on")) {
      _enableRequestReply = true;
    } else {
      _enableRequestReply = false;
    }

    // The realm check comes after the fields above are assigned. A missing realm therefore throws
    // with those fields already changed, but before the base class settings are applied.
    if(_rnameString == null || _rnameString.length() < 1) {
      throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "rname");
    }
    super.setFromData(data);
  }

  /* (non-Javadoc)
   * @see com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias#getAsData(boolean)
   */
  @Override
  public IData getAsData(boolean includeRuntimeData) {
    IData data = super.getAsData(includeRuntimeData);
    if (data != null) {
      IDataCursor cr = data.getCursor();
      IDataUtil.put(cr, "um_rname", _rnameString);
      IDataUtil.put(cr, "enabled", String.valueOf(_enabled));
      IDataUtil.put(cr, "state", _state.name());
      IDataUtil.put(cr, "um_tryAgainMaxAttempts", String.valueOf(_tryAgainMaxAttempts));
      IDataUtil.put(cr, "um_publishWaitTime", String.valueOf(_publishWaitTime));
      IDataUtil.put(cr, "enableRequestReply", _enableRequestReply);
      IDataUtil.put(cr, "clientAuthType", _clientAuth);
      if(ClientAuthType.BASIC.toString().equals(_clientAuth)){
        IDataUtil.put(cr, "umUser", _umUser);
        // The password itself is never returned. A non-empty one appears as the mask, and an empty
        // or missing one as null.
        IDataUtil.put(cr, "umPassword", (_umPwd != null && _umPwd.length() > 0)?"*****":null);
      }
      else if(isSSL()){
        IDataUtil.put(cr, "keyStoreAlias", _keyStoreAlias);
        IDataUtil.put(cr, "keyAlias", _keyAlias);
        IDataUtil.put(cr, "trustStoreAlias", _trustStoreAlias);
      }
      cr.destroy();
    }
    return data;
  }

  /**
   * Returns the RequestReplyHandler for this alias.
   * 
   * @return the RequestReplyHandler 
   */
  public RequestReplyHandler getRequestReplyHandler() throws MessagingSubsystemException {
    // Disabled request-reply and a missing handler fail with different messages. The handler is
    // null on instances built without initialization.
    if (!shouldEnableRequestReply()) {
      throw new MessagingSubsystemException(MessagingBundle.REQ_REP_HANDLER_NOT_CONFIGURED, getName());
    } 
    if (_requestReplyHandler == null) {
      throw new MessagingSubsystemException(MessagingBundle.REQ_REP_HANDLER_NULL, getName());
    }
    return _requestReplyHandler;
  }
  
  /* (non-Javadoc)
   * @see com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias#getType()
   */
  @Override
  public TYPE getType() {
    return TYPE.UM;
  }

  @Override
  public void setEnabled(boolean enabled) {
    this._enabled = enabled;
    // Changing the enabled flag either way clears the failure count.
    _failedAttempts = 0;
  }
  
  /**
   * Returns the UM realm details of this alias.
   * @return String the UM realm details
   */
  public String getRnameString() {
    return _rnameString;
  }
  
  @Override
  public boolean isEnabled() {
    return _enabled;
  }

  /**
   * Check to see if using UM request reply is required by not.
   *
   * This returns true if the alias was configured to be able to 
   * use UM request reply.
   * 
   * @return boolean A value of true indicates that UM request reply can be used.
   * A value of false indicates that it cant be used.
   */
  public boolean shouldEnableRequestReply() {
    return _enableRequestReply;
  }

  public void setTryAgainMaxAttempts(int tryAgainMaxAttempts) {
    this._tryAgainMaxAttempts = tryAgainMaxAttempts;
  }

  public int getTryAgainMaxAttempts() {
    return _tryAgainMaxAttempts;
  }

  public void setPublishWaitTime(int publishWaitTime) {
    this._publishWaitTime = publishWaitTime;
  }

  public int getPublishWaitTime() {
    return _publishWaitTime;
  }
  

  /**
   * Check if a valid UM Session is established
   * @return boolean - True if a valid UM Session exists, false otherwise.
   */
  @Override
  public boolean isConnected() {
    boolean connected = false;    
    // a session that is starting or reconnecting is not treated as connected
    if (_primarySession != null && !_state.equals(RUNTIME_STATE.STARTING) && 
        !_state.equals(RUNTIME_STATE.RECONNECTING) ) {
      connected = _primarySession.isConnected();
    }
    return connected;
  }

  public boolean isAuthTypeBasic(){
    return (_clientAuth != null && ClientAuthType.BASIC.toString().equals(_clientAuth));
  }
  /**
   * 
   * @return user defined for UM basic authentication. 
   */
  public String getUser() {
    return _umUser;
  }

  /**
   *
   * Compute whether we can start a Connection Alias. We do this by
   * checking the current state of the session, and number of retries
   * the alias has attempted
   * 
   * @return boolean - True if the alias can be started, false otherwise. 
   */
  @Override
  public boolean canStart() {
    // if we are not connected, then we check based on
    // how long the connection alias has been retrying
    // if cumulative total exceeds the max retry, then we
    // force a stop connection and allow the alias to start.
    boolean connected = isConnected();
    if(!connected) {
      JournalLogger.logDebugPlus(2, 998, 153, 
          "[WMM.UM.ALIAS.00] Alias "+getName()+" checking canStart: "+_tryAgainAttempt+", "+_clusterTryAgainAttempt);

      // While either retry counter is above -1 a reconnect cycle is in progress. The alias then
      // counts as busy and may not be started again unless the time budget below has run out.
      if(_tryAgainAttempt > -1 || _clusterTryAgainAttempt > -1) {
        connected = true;
        if (_timeOfLastReset > 0) {
          long timeSinceLastReset = System.currentTimeMillis() - _timeOfLastReset;
          // The retry budget is eight seconds per allowed attempt. With the default of 5 attempts,
          // a retry cycle may run for 40000 ms after its last reset before it is forcibly stopped.
          int maxRetryTime = getTryAgainMaxAttempts() * 8000;
          if (timeSinceLastReset > maxRetryTime) {
            JournalLogger.logInfo(998, 153, 
                "[WMM.UM.ALIAS.01] Alias "+getName()+" forcing shutdown: "+_state+", "+_tryAgainAttempt+", "+_clusterTryAgainAttempt);
            stopConnection();
            connected = false;
          }
        }
      }
    }
    // The flag is inverted here. Starting is allowed only when the alias is neither connected nor
    // inside an active retry window.
    return !connected;
  }

  public boolean canSend(int waitTime) {
    boolean connected = isConnected();
    if(!connected && waitTime > 0) {
      // This waits only while a reconnect cycle is active. The latch is posted when the session
      // reconnects or the alias stops, so the wait can end before waitTime. An interrupt also ends
      // the wait, and the connection is then checked again.
      if(_tryAgainAttempt > -1 || _clusterTryAgainAttempt > -1) {
        // Let's wait for M milliseconds to see if it's back up.
        JournalLogger.log(8, 153, new String[]{getName(), String.valueOf(waitTime)});

        try {
          waitForTryAgain(waitTime);
        } catch (InterruptedException e) {
        }
        connected = isConnected();
      }
    }
    return connected;
  }

  public boolean waitForReconnect(int waitTime) {
    boolean keepRetrying = true;
    // Returns false only once the alias is stopping or stopped. Otherwise it may wait, then return
    // true even if still disconnected.
    if(_state.equals(RUNTIME_STATE.STOPPED) || _state.equals(RUNTIME_STATE.STOPPING)) {
      keepRetrying = false;
    } else {
      if(!isConnected() && waitTime > 0) {
        // Only the client retry counter is checked here, not the cluster counter.
        if(_tryAgainAttempt > -1) {
          // Let's wait N milliseconds to see if it's back up.
          JournalLogger.logDebugPlus(2, 83, 153, 
              new String[]{getName(), String.valueOf(waitTime)});
  
          try {
            waitForTryAgain(waitTime);
          } catch (InterruptedException e) {
          }
        }
      }
    }
    return keepRetrying;
  }

  /**
   * Get the CSQ for this connection alias
   * 
   * @return ClientSideQueue the CSQ if one has been configured for this alias or the dispatcher; null otherwise.
   *  
   */
  public ClientSideQueue getOutboundCSQ() {
    return _csq;
  }
  
  /**
   * Get the number of messages sitting in the CSQ for this alias
   * 
   * @return long
   *  
   */
  @Override
  public long getCSQCount() {
    // Reports 0 when no CSQ is configured.
    return (_csq != null) ? _csq.getMessageCount() : 0;
  }

  @Override
  protected void startConnection() throws MessagingSubsystemException {
    
    if (!isEnabled()) {
      return;
    }
    
    // Starting an alias that is already started, starting or reconnecting is logged and ignored,
    // not thrown.
    if (!_state.equals(RUNTIME_STATE.STOPPED)) {
      JournalLogger.logInfo(998, 153, 
          "[WMM.UM.ALIAS.02] Unable to start connection alias "+getName()+". Connection alias is not stopped. Current state = "+_state);
      return;
    }
    
    // Basic auth needs both a non-empty user and a non-empty password before any session is
    // attempted.
    if(ClientAuthType.BASIC.toString().equals(_clientAuth) 
        && (_umUser == null || _umUser.length()== 0 || _umPwd == null ||_umPwd.length() ==0 )){
      throw new MessagingSubsystemException(MessagingBundle.UM_BA_NO_USER_PWD_FND);    
    }
    
    // STARTING keeps isConnected false and makes the reconnect handler ignore disconnects until
    // the session is up. postTryAgain clears counters left from an earlier run.
    _state = RUNTIME_STATE.STARTING;
    postTryAgain();
    
    try {
      synchronized (_startStopLock) {
        _primarySession = createSession(_rnameString);
        
        // enable request reply
        if (shouldEnableRequestReply()) {
          // The ID is recomputed on every start, so it follows the current host id and prefix.
          _requestReplyClientID = Configurator.getHostId()+"_"+getPrefix()+"_RequestReplyClient";
          _requestReplyHandler.startListener();
        }
      } //end synchronize
    } catch (MessagingSubsystemException  e) {
      // On failure the alias returns to STOPPED with its session closed and counters cleared, so a
      // later start is allowed.
      setLastError(e);
      _state = RUNTIME_STATE.STOPPED;
      closeSessions();
      postTryAgain();
      throw e;
    }
    // The state is set before the channels are created. A failure for one channel is logged and
    // does not fail the start.
    _state = RUNTIME_STATE.STARTED;
    createDocumentTypeChannels();
    setLastError(null);
    setFailedAttempts(0);
    JournalLogger.logInfo(7, 153, getName());
    super.setChanged();
    // Observers see STARTED only after channel creation has been attempted.
    super.notifyObservers(RUNTIME_STATE.STARTED);
  }
  
  @Override
  public void addObserver(Observer o) {
    super.addObserver(o);
  }
 
  @Override
  public void deleteObserver(Observer o) {
    super.deleteObserver(o);
  }

  private nSession createSession(String realmDetails) throws MessagingSubsystemException {
    return createSession(realmDetails, 0, _reconnectHandler, _asyncExceptionListener);
  }

  /**
   * A threadCount of 0 leaves threading off. A null reconnectHandler gives a session without
   * reconnect callbacks, as used for temporary sessions that must not change this alias's state.
   */
  private nSession createSession(String realmDetails, int threadCount, ReconnectHandler reconnectHandler, AsyncExceptionListener asyncExceptionListener) throws MessagingSubsystemException {

    nSession session = null;
    nSessionAttributes sa = null;

    try {
      int initialRetryCount = getInitialRetryCount(realmDetails);
      sa = new nSessionAttributes(realmDetails, initialRetryCount);
      setSessionAttributesForSSL(sa);
      sa.setName("IS Connection Alias: "+getName());
    } catch (Exception ex) {
      throw new MessagingSubsystemException(MessagingBundle.ERROR_CREATING_UM_SESSION_ATTRIBUTES, 
          new String[]{getName(), ex.toString()});
    }

    // try and create the session object
    try {
      if (reconnectHandler != null) {
        // Credentials are passed only for basic auth with both user and password present.
        if(ClientAuthType.BASIC.toString().equals(_clientAuth) && _umUser != null && _umPwd != null){
          session = nSessionFactory.create(sa, reconnectHandler, _umUser, _umPwd);
        }
        else{
          session = nSessionFactory.create(sa, reconnectHandler);
        }
      } else {
        if(ClientAuthType.BASIC.toString().equals(_clientAuth) && _umUser != null && _umPwd != null){
          session = nSessionFactory.create(sa, _umUser, _umPwd);
        }
        else{
          session = nSessionFactory.create(sa);
        }
      }
      if (asyncExceptionListener != null) {
        session.addAsyncExceptionListener(asyncExceptionListener);
      }
      if (threadCount > 0) {
        session.enableThreading(threadCount);
      }
    } catch (Exception e) {
      throw new MessagingSubsystemException(MessagingBundle.ERROR_CREATING_SESSION, e.toString());
    }

    // session, try to connect
    try {
      // A security failure becomes MessagingSubsystemException. An unreachable realm or an
      // unconnected session becomes ResourceUnavailableException. In each case the session is
      // closed first. An already initialised session is returned as it is.
      session.init(true);
    } catch (nSecurityException sec) {
      session.close();
      throw new MessagingSubsystemException(MessagingBundle.ERROR_CREATING_UM_SESSION, sec.toString());
    } catch (nRealmUnreachableException rue) {
      session.close();
      throw new ResourceUnavailableException(MessagingBundle.ERROR_CREATING_UM_SESSION, rue.toString());
    } catch (nSessionNotConnectedException snce) {
      session.close();
      throw new ResourceUnavailableException(MessagingBundle.ERROR_CREATING_UM_SESSION, snce.toString());
    } catch (nSessionAlreadyInitialisedException ex) {
      // session has already been initialised - using reconnects
      JournalLogger.logDebugPlus(1, 47, 153);
    }

    return session;

  }

  private int getInitialRetryCount(String realmDetails) {

    // Realm URLs may be separated by commas or semicolons. The session gets one fewer retry than
    // the number of URLs, e.g. "a,b,c" gives 2 and a single URL gives 0.
    StringTokenizer st = new StringTokenizer(realmDetails, ",;");
    int count = st.countTokens();
    
    if (count > 1) {
      return count - 1;
    }

    return 0;    
  }

  /**
   * Get the UM connection where publishing should occur. If the
   * alias session is down this will throw a ResourceUnavailableException
   * to indicate to the callee that publishing is not available.
   * @return A valid UM session to which a publisher can be attached.
   * @throws MessagingSubsystemException, ResourceUnavailableException
   */
  public nSession getProducerSession() throws MessagingSubsystemException, ResourceUnavailableException {
    
    // Producer sessions are handed out only in STARTED, so callers fail at once during STARTING
    // and RECONNECTING.
    if (!_state.equals(RUNTIME_STATE.STARTED)) {
      throw new ResourceUnavailableException(new Exception("Cannot create primary UM session. The connection alias is not started. State = "+_state.name()));
    } 
    
    if (_primarySession == null) {
      throw new MessagingSubsystemException(MessagingBundle.CANNOT_CREATE_MP_SESSION_NULL);
    }
    return _primarySession;
  }
    
  @Override
  protected synchronized void stopConnection() {
    // STOPPING blocks a concurrent start and makes waitForReconnect return false. postTryAgain
    // releases any waiting senders.
    _state = RUNTIME_STATE.STOPPING;
    postTryAgain();
    closeSessions();
    JournalLogger.logInfo(6, 153, getName());
    if (_requestReplyHandler != null) {
      _requestReplyHandler.stopListener();
    }
    super.setChanged();
    // Observers are told STOPPED while the state is still STOPPING; the state changes only
    // afterwards.
    super.notifyObservers(RUNTIME_STATE.STOPPED);
    _state = RUNTIME_STATE.STOPPED;
  }
  
  /**
   * Close the primary session
   */
  private void closeSessions(){
    // lock on same lock used to create session
    synchronized (_startStopLock) {
      // close prime session
      try {
        if (_primarySession != null) {
          _primarySession.close();
        }
      } catch (Exception e) {
        // Errors while closing are logged at debug level only, so stopping always completes.
        JournalLogger.logDebugPlus(2, 22, 153, new String[] { "prime", getName(), e.toString() });
      }
    }
  }

  private class ReconnectHandler implements nReconnectHandler {

    public void disconnected(nSession session) {

      JournalLogger.logError(998, 153, "[WMM.UM.ALIAS.03] Alias "+getName()+" was disconnected: "
          + "state = "+(_state.toString())+"; clusterTryAgainAttempt = "+_clusterTryAgainAttempt);
      //while starting call back will be disconnect only and no reconnect&tryagain cbs will follow
      if (!_state.equals(RUNTIME_STATE.STARTING)) {
        // A further disconnect while already reconnecting counts against the cluster budget. Once
        // that budget exceeds the maximum, the alias is stopped.
        if (_state.equals(RUNTIME_STATE.RECONNECTING)) {
          _clusterTryAgainAttempt++;
          if (_clusterTryAgainAttempt > getTryAgainMaxAttempts()) {
            JournalLogger.logError(998, 153,
                "Alias "+getName()+
                " was unable to reconnect to a cluster quorum. UM connection alias will now be stopped. "
                + "IS will continue to attempt to restart the UM connection alias.");   
                stopConnection();
          }
        } else {
          JournalLogger.logError(49, 153, new String[]{getName(),String.valueOf(getTryAgainMaxAttempts()) });
  
          // This is the first disconnect of a running session. The error is recorded, the state
          // becomes RECONNECTING and a fresh retry window starts. resetTryAgain also closes the
          // latch, so canSend and waitForReconnect block until the cycle ends or their timeout
          // passes.
          setLastError(new MessagingSubsystemException(MessagingBundle.DISCONNECTED_FROM_UM_EX, String.valueOf(getTryAgainMaxAttempts())));
          _state = RUNTIME_STATE.RECONNECTING;
          resetTryAgain();
        }
      }
    }

    public void reconnected(nSession session) {
      JournalLogger.logInfo(50, 153, getName());
      _state = RUNTIME_STATE.STARTED;
      setLastError(null);
      // Clearing the counters and posting the latch releases any thread waiting in canSend or
      // waitForReconnect.
      postTryAgain();
      if (_csq != null) {
        // Outbound CSQ delivery resumes once the session is back.
        _csq.startTask();
      }
    }
    public boolean tryAgain(nSession session) {
      // Counting starts at 0 after a reset. With a maximum of 5 the client may retry five times,
      // and the sixth call stops the alias and returns false to end the client's retries.
      _tryAgainAttempt++;
      if (_tryAgainAttempt > getTryAgainMaxAttempts()) {
        JournalLogger.logInfo(60, 153, new String[]{getName(), String.valueOf(getTryAgainMaxAttempts())});
        stopConnection();
        return false;
      }
      JournalLogger.logInfo(59, 153, new String[]{getName(), String.valueOf(_tryAgainAttempt), String.valueOf(getTryAgainMaxAttempts())});
      return true;
    }
  }

  private class AsyncExceptionListener implements nAsyncExceptionListener {
    public void handleException(nBaseClientException e) {
      Server.logError(e);
    }
  }

  /**
   * Marks that no retry cycle is active, with -1 in both counters and the reset time. It also
   * opens the latch, so waiters return at once.
   */
  private void postTryAgain() {
    _timeOfLastReset = -1L;
    _tryAgainAttempt = -1;
    _clusterTryAgainAttempt = -1;
    _tryAgainLatch.semPost();
  }

  /**
   * Starts a retry window. The timestamp feeds the time budget in canStart, and the reset latch
   * makes waitForTryAgain block for up to its timeout.
   */
  private void resetTryAgain() {
    _timeOfLastReset = System.currentTimeMillis();
    _tryAgainAttempt = 0;
    _clusterTryAgainAttempt = 0;
    _tryAgainLatch.semReset();
  }

  private void waitForTryAgain(int waitTime) throws InterruptedException {
    _tryAgainLatch.semWait(waitTime);
  }

  /**
   * Lookup a chanel
   * @param channelName
   * @return a nChannel object if it exists
   * @throws MessagingSubsystemException
   * @throws ResourceUnavailableException
   */
  public nChannel lookupChannel(String channelName) throws MessagingSubsystemException, ResourceUnavailableException {
    return lookupChannel(_primarySession, channelName);
  }
  
  /**
   * Lookup a channel.
   * @param session - must not be null
   * @param channelName the name of the channel
   * @return a nChannel object if it exists
   * @throws MessagingSubsystemException
   * @throws ResourceUnavailableException
   */
  public nChannel lookupChannel(nSession session, String channelName) 
  throws MessagingSubsystemException, ResourceUnavailableException {
    
    // always convert the channel to UM format before continuing
    String name = formatChannelName(channelName);
    nChannelAttributes nca = new nChannelAttributes();
    nChannel myChannel;
    try {
      nca.setName(name);
      myChannel = null;
    } catch (nIllegalArgumentException e) {
      throw new MessagingSubsystemException(e);
    }

    try {
      
      // UM errors are mapped by kind. A paused or unconnected session becomes
      // ResourceUnavailableException, and every other failure becomes MessagingSubsystemException.
      myChannel = session.findChannel(nca);
      
    } catch (nChannelNotFoundException e) {
      
      throw new MessagingSubsystemException(e);

    } catch (nSessionPausedException e) {
      
      throw new ResourceUnavailableException(e);

    } catch (nUnknownRemoteRealmException e) {
      
      throw new MessagingSubsystemException(e);

    } catch (nSecurityException e) {
      
      throw new MessagingSubsystemException(e);

    } catch (nSessionNotConnectedException e) {

      throw new ResourceUnavailableException(e);

    } catch (nIllegalArgumentException e) {
      
      throw new MessagingSubsystemException(e);

    } catch (nUnexpectedResponseException e) {
      
      throw new MessagingSubsystemException(e);

    } catch (nRequestTimedOutException e) {

      throw new MessagingSubsystemException(e);

    } catch (nIllegalChannelMode e) {

      throw new MessagingSubsystemException(e);

    }
    debug("Channel Lookup: "+channelName);
    nca = myChannel.getChannelAttributes();
    // The descriptor check only feeds debug output. Any error in it is printed, and the channel is
    // still returned.
    try {
      byte[][] desc = nca.getProtobufDescriptorSets();
      if (desc != null) {
        debug("Got Descriptor for channel: "+channelName);      
      } else {
        debug("Did Not Get Descriptor for channel: "+channelName);
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    }

    return myChannel;
  }
  
  /**
   * Convert an IS name into a slash-separated UM channel name
   * @param eventName
   * @return formatted UM channel name
   */
  public String formatChannelName(String eventName) {
    // Only the "::" separator is replaced, e.g. "a::b" becomes "a/b". Single colons and dots are
    // left as they are.
    return eventName.replace("::", "/");
  }

  public NSRecord channelNameToDocType(String channelName) {
    
    String formattedName = null;
    NSRecord nsr = null;
    
    // Only channels under "wm/is/" map to document types; for any other name the result is null.
    if (channelName.startsWith("wm/is/")) {
      formattedName = channelName.substring(6);
    }

    if (formattedName != null) {
      int sep = formattedName.lastIndexOf("/");
      if (sep != -1) {
        // The last slash becomes the namespace colon and the other slashes become dots, e.g.
        // "wm/is/a/b/c" becomes "a.b:c". A name without a slash is looked up unchanged.
        formattedName = formattedName.substring(0, sep) + ":" + formattedName.substring(sep+1);
        formattedName = formattedName.replace('/', '.');
      }
      
      // see if there is a full match with the first search
      NSNode node = Namespace.current().getNode(formattedName);
      if (node == null) {
        // take off the last part assuming it is a replyTo
        sep = formattedName.lastIndexOf("_");
        if (sep != -1) {
          formattedName = formattedName.substring(0, sep);
          node = Namespace.current().getNode(formattedName);
        }
      }
      
      // A node that is not a document type also yields null.
      if (node instanceof NSRecord) {
        nsr = (NSRecord)node;
      }
    }

    debug("channelNameToDocType channel: "+channelName+" Doctype:"+formattedName);

    return nsr;
  }

  /**
   * Create a channel for an EventDescription object.
   * @param ed EventDescription from which the channel name is extracted
   * @return boolean True if the channel was created false if it already exits.
   * @throws MessagingSubsystemException
   * @throws ResourceUnavailableException
   */
  public boolean createChannel(EventDescription ed) throws MessagingSubsystemException {
    if (ed == null) {
      throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, 
          "UMConnectionAlias#createChannel.ed");
    }
    String channelName = ed.getBrokerEventTypeName().toString();
    int ttl = ed.getTimeToLive();
    return createChannel(channelName, ttl);
  }

  protected boolean createChannel(String channelName, long ttl) throws MessagingSubsystemException {

    // Channel creation is allowed while STARTING as well as STARTED.
    if (!_state.equals(RUNTIME_STATE.STARTED) && !_state.equals(RUNTIME_STATE.STARTING)) {
      MessagingSubsystemException me = new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED, 
          new String[] {"create channel", "The connection alias is not started."});
      throw new ResourceUnavailableException(me);
    }
    
    if (_primarySession == null) {
      MessagingSubsystemException me = new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED, 
          new String[] {"create channel", "The primary session is null."});
      throw me;
    }
    
    byte[][]descriptors = (byte[][])null;
    String formattedChannelName = formatChannelName(channelName);
    boolean isCreated = false;
    nChannelAttributes channelAttributes = null;
    
    try {  
      NSNode nsr = channelNameToDocType(formattedChannelName);
      if(nsr instanceof NSRecord) {
        
        // A descriptor is compiled only when protobuf is not disabled for the type and none exists
        // yet. A compile failure fails the channel creation.
        if (!((NSRecord)nsr).isDisableProtoBuf()) {          
          // check if protobuf is set
          if (((NSRecord)nsr).getProtoBufDescriptorBytes() == null) {
            debug("Compiling protobuf for: "+channelName);
            try {
              String protobufString = ProtobufUtil.doctypeToProtobuf((NSRecord)nsr); 
              if (protobufString != null) {
                ProtobufUtil.compileProto((NSRecord)nsr, protobufString);
              }
            } catch (ProtoBufException ex) {
              // channel creation fails if the protobuf compile fails
              MessagingSubsystemException me = new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED, 
                  new String[] {"create channel", ex.toString()});
              throw me;
            }
          }
        }
          
        // At most one descriptor set is attached, taken from the document type.
        if (((NSRecord)nsr).isProtobuf()) {
          byte[]bytes = ((NSRecord)nsr).getProtoBufDescriptorBytes();
          if (bytes != null) {
            descriptors = new byte[1][bytes.length];
            descriptors[0] = bytes;
          }
        }
      }
      
      channelAttributes = new nChannelAttributes(formattedChannelName);
      channelAttributes.setType(3);
      channelAttributes.setClusterWide(true);
      channelAttributes.useJMSEngine(true);
      // doubtful if any other types would matter!
      channelAttributes.setChannelMode(100);
      channelAttributes.getProperties().setPerformAutomaticMaintenance(true);

      if (descriptors != null) {
        channelAttributes.setProtobufDescriptorSets(descriptors);
        debug("Channel set Protobuf Descriptors: "+channelName);
      }

      // Every user ("*@*") gets full privileges on the new channel.
      List<nStorePermission> permissionList = new ArrayList<nStorePermission>();
      EnumSet<nChannelStorePermission> permissionSet = EnumSet.of(nChannelStorePermission.FULL_PRIVILEGES);
      long permissionMask = nStorePermissionGenerator.getChannelPermissions(permissionSet);
      nStorePermission permission = nStorePermission.createForUser("*@*", permissionMask);
      permissionList.add(permission);

      try {
        // If cluster-wide creation is refused for security reasons, the same attributes are
        // retried as a non-cluster-wide channel. A second failure propagates.
        _primarySession.createChannel (channelAttributes, 0L, permissionList);
      }
      catch (nSecurityException e)
      {
        // in case there is no privilege the channel is created without being cluster wide
        channelAttributes.setClusterWide(false);
        _primarySession.createChannel (channelAttributes, 0L, permissionList);
      }

      // true only for a newly created channel. An existing channel leads to false.
      isCreated = true;
    } catch (nChannelAlreadyExistsException ncaee) {
      try {
        // channel already exists, is it defined for protobuf
        debug("Existing Channel Found During Create: "+formattedChannelName);
        // An existing channel is changed only when descriptors were built. Only the first
        // descriptor set is compared, and the definitions are updated when it differs or the
        // channel has none.
        if (descriptors != null) {
          nChannel existingChannel = lookupChannel(_primarySession, channelName);
          nChannelAttributes existingNca = existingChannel.getChannelAttributes();
          byte[][] existingDesc = existingNca.getProtobufDescriptorSets();
          if (existingDesc != null && Arrays.equals(existingDesc[0], descriptors[0])) {
            debug("Matching Descriptor definition found, skipping recreate: "+channelName);
          } else {
            debug("Updating Protobuf Definition for channel: "+formattedChannelName);
            existingChannel.updateProtobufDefinitions(descriptors);
          }
        }
      } catch (Throwable ex) {
        debug("Error recreating existing Channel: "+formattedChannelName);
        MessagingSubsystemException me = new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED, 
            new String[] {"create channel", ex.toString()});
        throw me;
      }
    } catch (Throwable e) {
      Server.logError(e);
      // MessagingSubsystemExceptions raised above, such as a protobuf compile failure, are logged
      // and rethrown as they are. Anything else is wrapped.
      if (e instanceof MessagingSubsystemException) {
        throw (MessagingSubsystemException)e;
      }
      MessagingSubsystemException me = new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED, 
          new String[] {"create channel", e.toString()});
      throw me;
    }
    return isCreated;
  }
  
  /**
   * Creates the channels of the publishable document types that publish through this alias
   * (named in their event description, or none named while this is the default alias).
   */
  private void createDocumentTypeChannels() {
    String defaultAlias = DispatchFacade.getRuntimeConfiguration().getDefaultConnectionAliasName();
    for (Enumeration<Name> e = EventTypeRegistry.current().getEventTypeNames(); e.hasMoreElements();) {
      NSNode node = Namespace.current().getNode(EventTypeRegistry.current().resolve(e.nextElement()));
      EventDescription ed = node instanceof NSRecord ? ((NSRecord) node).getEventDescription() : null;
      String aliasName = ed == null ? null : ed.getConnectionAliasName();
      // A document type with a missing or empty alias name belongs to the default alias.
      if (ed != null && getName().equals(aliasName == null || aliasName.length() == 0 ? defaultAlias : aliasName)) {
        try {
          createChannel(ed);
        } catch (MessagingSubsystemException ex) {
          JournalLogger.logError(98, 153, new String[] {formatChannelName(ed.getBrokerEventTypeName().toString()), getName(), ex.toString()});
        }
      }
    }
  }

  /**
   * Delete the channel for an EventDescription object.
   * @param ed EventDescription from which the channel name is extracted
   * @return true if deleted, false otherwise
   * @throws MessagingSubsystemException
   */
  public boolean deleteChannel(EventDescription ed) throws MessagingSubsystemException {
    if (ed == null) {
      throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, 
          "UMConnectionAlias#deleteChannel.ed");
    }
    // The name is converted here, because the private overload uses it as given.
    String channelName = formatChannelName(ed.getBrokerEventTypeName().toString());
    return deleteChannel(channelName);
  }

  /**
   * deleteChannel()
   *
   * @param channelName String
   * @return boolean
   * @throws MessagingSubsystemException
   */
  private boolean deleteChannel(String channelName) throws MessagingSubsystemException {
    // Nothing is deleted while the session is missing or disconnected, and false is returned.
    if (_primarySession != null && _primarySession.isConnected()) {
      nChannelAttributes channelAttributes = null;
      try{
        channelAttributes = new nChannelAttributes(channelName);
        channelAttributes.setClusterWide(true);
        try
        {
          // A missing channel counts as not deleted. On a security refusal the delete is retried
          // as non-cluster-wide. Other errors are wrapped in MessagingSubsystemException.
          _primarySession.deleteChannel (channelAttributes);
          return true;
        }
        catch (nChannelNotFoundException e1) {}
        catch (nSecurityException e) {
          try
          {
            channelAttributes.setClusterWide(false);
            _primarySession.deleteChannel (channelAttributes);
            return true;
          }
          catch (nChannelNotFoundException e2)
          {
            e2.printStackTrace();
          }
        }
        return false;
      }catch(Throwable e){
        MessagingSubsystemException me = new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED, 
            new String[] {"delete channel", e.toString()});
        throw me;
      }
    }
    return false;
  }
  /**
   * Requests the specified UM Channel, finds the nNamedObject
   * representing this trigger, and requests that UM
   * Server perform a registration request on behalf of this trigger. 
   *
   * @param channel nChannel
   * @param nameStr String
   * @param trigger Trigger   *
   * @return The newly registered named object (nNamedObject) if successful.
   * 
   * @throws MessagingSubsystemException
   */
  public nNamedObject registerSharedNamedObject(nChannel channel, String nameStr, Trigger trigger) throws MessagingSubsystemException {

    nNamedObject nameObj = null;
    String name = ((trigger == null) ? "IS named object" : trigger.getName());
    try {
      nameObj = channel.getNamedObject(nameStr);
    } catch (nNameDoesNotExistException e1) {
      // nameObj will be null
    } catch ( nBaseClientException e2 ) {
      throw new MessagingSubsystemException(e2);
    }

    // An existing non-shared object is deleted and recreated as shared, unless the client prefix
    // is shared.
    if (nameObj != null && !nameObj.isShared() && !isClientPrefixShared()) {
      // we have a named object but it is not shared and it SHOULD be
      removeNamedObject(channel, nameStr);
      nameObj = null;
    }
        
    if (nameObj == null) {
      try {
        // register the trigger as a shared named object with durable = true 
        nameObj = channel.createSharedNamedObject(nameStr, true, true, -1L);
        JournalLogger.logDebugPlus(2, 95, 153, new String[]{name, nameStr, channel.getName()});
      } catch (nUnexpectedResponseException e) {
        // try to create without durable = true
        try {
          nameObj = channel.createSharedNamedObject(nameStr, true, false, -1L);
          JournalLogger.logDebugPlus(2, 95, 153, new String[]{name, nameStr, channel.getName()});
        } catch (nBaseClientException e1) {
          throw new MessagingSubsystemException(e1);
        }
      } catch ( nBaseClientException e2 ) {
        throw new MessagingSubsystemException(e2);
      }
    }
    return nameObj;
  }
  
  /**
   * Requests the specified UM Channel, finds the nNamedObject
   * representing this trigger, and requests that UM
   * Server perform a registration request on behalf of this trigger. 
   *
   * @param channel nChannel
   * @param nameStr String
   * @param trigger Trigger   *
   * @return The newly registered named object (nNamedObject) if successful.
   * 
   * @throws MessagingSubsystemException
   */
  public nNamedObject registerPriorityNamedObject(nChannel channel, String nameStr, Trigger trigger) throws MessagingSubsystemException {

    nNamedObject nameObj = null;
    String name = ((trigger == null) ? "IS priority named object" : trigger.getName());
    try {
      nameObj = channel.getNamedObject(nameStr);
    } catch (nNameDoesNotExistException e1) {
      // nameObj will be null
    } catch ( nBaseClientException e2 ) {
      throw new MessagingSubsystemException(e2);
    }

    // An existing object without priority is deleted and recreated with it, unless the client
    // prefix is shared.
    if (nameObj != null && !nameObj.isPriorityEnabled() && !isClientPrefixShared()) {
      // we have a named object but it is not enabled and it SHOULD be
      removeNamedObject(channel, nameStr);
      nameObj = null;
    }
        
    if (nameObj == null) {
      try {
        // register the trigger as a priority named object with durable = true 
        nameObj = channel.createNamedObject(nameStr, -1L, true, true, true);
        JournalLogger.logDebugPlus(2, 93, 153, new String[]{name, nameStr, channel.getName()});
      } catch (nUnexpectedResponseException e) {
        // try to create without durable = true
        try {
          nameObj = channel.createNamedObject(nameStr, -1L, true, false, true);
          JournalLogger.logDebugPlus(2, 93, 153, new String[]{name, nameStr, channel.getName()});
        } catch (nBaseClientException e1) {
          throw new MessagingSubsystemException(e1);
        }
      } catch ( nBaseClientException e2 ) {
        throw new MessagingSubsystemException(e2);
      }
    }
    return nameObj;
  }
  
  /**
   * Remove the named object from the specified channel, using a
   * temporary session to the given realm.
   * 
   * @param realmDetails String
   * @param channelName String
   * @param nameStr String
   */
  public void removeNamedObject(String realmDetails, String channelName, String nameStr) {
  
    nChannel channel = null;
    nSession tempSession = null;
    try {
      // The temporary session has no reconnect handler, so its disconnects do not touch this
      // alias's state. It is closed in every case, and errors are logged, not thrown.
      tempSession = createSession(realmDetails, 0, null, _asyncExceptionListener);
      channel = lookupChannel(tempSession, channelName);
      removeNamedObject(channel,nameStr);
    } catch (Throwable e1) {
      JournalLogger.logError(105, 153, new String[]{nameStr, channelName, getName(), e1.toString()});
      return;
    } finally {
      // close it down
      if (tempSession != null) {
        tempSession.close();
      }
    }
    
  }

    /**
   * Remove the named object from the specified channel.
   *
   * @param nameStr String
   */
  private void removeNamedObject(nChannel channel, String nameStr) {
    try {
      // A name that is already gone counts as removed. Other errors are logged and not thrown.
      channel.delNamedObject(nameStr);
      JournalLogger.logInfo( 104, 153, new String[] {nameStr, channel.getName(), getName()});
    }
    catch ( nNameDoesNotExistException e1 )
    {
      // do nothing it is deleted
    }
    catch (Throwable e)
    {
      JournalLogger.logError( 105, 153, new String[] {nameStr, channel.getName(), getName(), e.toString()});
      Server.logError(e);
    }
  }
  
  private void debug(String msg) {
    boolean debug = JournalLogger.isLogEnabledDebugPlus(2, 1, 154);
    if (debug) {
      JournalLogger.logDebugPlus(2, 1, 154, "UMConnectionAlias - "+msg);
    }
  }
  
  /**
   * set the sessions attributes with the SSL credentials
   */
  public void setSessionAttributesForSSL(nSessionAttributes sa){
    // Keystore and truststore are applied only for SSL, and each only when its location was
    // resolved.
    if(isSSL()){
      if(_ksLoc != null){
        sa.setKeystore(_ksLoc, _ksPwd, _keyAlias);
      }
      if(_tsLoc != null){
        sa.setTruststore(_tsLoc, _tsPwd);
      }
    }
  }
  
  private boolean isSSL(){
    return ClientAuthType.SSL.toString().equals(_clientAuth);
  }
  
  /*retrieve the key store and trust store locations and passwords*/
  private void  setSSLProperties(String keyStoreAlias, String trustStoreAlias) throws ServerException{
   // For other auth types the stored locations and passwords are left as they were.
   if(isSSL()){ 
    _ksLoc = UMClientAuthSettings.getKeyStoreLocation(keyStoreAlias);
    _ksPwd = UMClientAuthSettings.getStorePassword(keyStoreAlias);
    _tsLoc = UMClientAuthSettings.getTrustStoreLocation(trustStoreAlias);
    _tsPwd = UMClientAuthSettings.getStorePassword(trustStoreAlias);
   }
  }

  private String getTrimmedString(String value){
    // null passes through unchanged.
    return value != null ? value.trim(): value;
  }
}
