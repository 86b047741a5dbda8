/*
 * Holds the state of one service invocation on the server. User, agent, session, current service,
 * pipeline, content and protocol info, audit settings, tenant and stage IDs and an in-flight flag
 * live in named slots of the FixedData base. The socket, error info, retry, publish, OAuth and
 * format settings live in plain fields. Static helpers reach the running thread's state through
 * the ServerThread's own slot, or through a ThreadLocal on other threads. Setters record flags in
 * a bitmask that checkInvoke tests, and pushService and popService keep the current service in
 * step with a call stack that also drives error stacks and retry counter lookup.
 */
package com.wm.app.b2b.server;

import com.zallador.client.ServerInvokeState;
import com.zallador.g11n.util.iContext;
import com.zallador.is.oauth.OAuthRuntimeData;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.dispatcher.um.producer.PublishOnSuccessEventContainer;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RequestReplyHandler;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.data.FixedData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowState;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.security.ClientSecurityCredentials;
import com.wm.util.Values;

import iaik.security.ssl.KeyAndCert;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import javax.security.auth.Subject;

public class InvokeState
  extends FixedData
{
  static final boolean debug = false;
  /**
   * Flags ORed into bits by the matching setters. canInvoke looks only at the four combined in
   * invokeBits.
   */
  static final int bitUser = 1;
  static final int bitSession = 2;
  static final int bitService = 4;
  static final int bitInput = 8;
  static final int bitCertificate = 16; // unused
  static final int bitContentInfo = 32;
  static final int bitSocket = 64;
  static final int bitAudit = 128; // unused
  static final int bitException = 256; // unused
  /**
   * Equals 15 (1|2|4|8), so user, session, service and input must all have been set before an
   * invoke is allowed.
   */
  static final int invokeBits = bitUser | bitSession | bitService | bitInput;
  /**
   * Slot indexes used with get and set. These thirteen fields appear in the same order as the
   * thirteen entries of InvokeState_schema.
   */
  int USER = nextID(); // User object
  int AGENT = nextID(); // "Mozilla/4.0", etc.
  int SESSION = nextID(); // Session object
  int SERVICE = nextID(); // NS Service
  int PIPELINE = nextID(); // IData object
  int CONTENT_INFO = nextID();
  int PROTOCOL_INFO = nextID();
  int AUDIT_EVENTS = nextID();
  int EXCEPTION_EVENTS = nextID();
  int AUDIT_RUNTIME = nextID(); // IAuditRuntime object
  int TENANT_ID = nextID();

  int STAGE_ID = nextID();
  int IS_IN_FLIGHT = nextID(); // boolean flag to identify service is inflight or not
  private String gListenerKey; // transport listener key for listener used to make a request

  /**
   * Locale policy for this invocation. getIContext may resolve it to the session context, the
   * server default or the neutral context instead of returning it as stored.
   */
  private iContext giContext = new iContext();

  /**
   * Values stored in gProtocolID by setProtocolID. PROTOCOL_BROKERXPORT is not assigned there.
   */
  public static final int PROTOCOL_UNKNOWN = 0;

  public static final int PROTOCOL_HTTP = 1;

  public static final int PROTOCOL_HTTPS = 2;

  public static final int PROTOCOL_SOAP = 3;

  public static final int PROTOCOL_FTP = 4;

  public static final int PROTOCOL_EMAIL = 5;

  public static final int PROTOCOL_BROKERXPORT = 6;

  public static final int NUM_KNOWN_PROTOCOLS = 6;

  static final String PROTOCOL_HTTP_STR = "http";

  static final String PROTOCOL_HTTPS_STR = "https";

  static final String PROTOCOL_SOAP_STR = "soap";

  static final String PROTOCOL_FTP_STR = "ftp";

  static final String PROTOCOL_EMAIL_STR = "email";

  /**
   * Codes stored in gXmlFormat by setXmlFormat.
   */
  public static final int XMLFORMAT_NODE = 0;

  public static final int XMLFORMAT_STREAM = 1;

  public static final int XMLFORMAT_BYTES = 2;

  public static final int XMLFORMAT_ENHANCED = 3;

  /**
   * Codes stored in gJsonFormat by setJsonFormat.
   */
  public static final int JSONFORMAT_PARSED = 0;

  public static final int JSONFORMAT_STREAM = 1;

  public static final int JSONFORMAT_BYTES = 2;

  /**
   * Starts as XMLFORMAT_NODE until setXmlFormat runs.
   */
  protected int gXmlFormat = 0;

  protected int gJsonFormat = 0;
  protected boolean gJsonPrettyPrint = false;
  /**
   * While null, getClientJsonEncoding reports UTF-8.
   */
  private String clientJsonEncoding = null;

  /**
   * Per-thread holder used only when the current thread is not a ServerThread. The no-argument
   * constructor stores every new state here.
   */
  private static ThreadLocal ThreadInvokeState = new ThreadLocal();

  private boolean statelessStatus = false;
  /**
   * Defaults to stateless, unlike the SOAP flag above, which starts as false.
   */
  private boolean docHandlerStatelessStatus = true;

  private boolean closeSocket = false;

  private boolean cleanUpMTOMCachedFiles = true;
  private boolean isRGConnection = false;
  private IData oauthError = null;
  private OAuthRuntimeData oauthRuntimeData = null;
  private ClientSecurityCredentials clientSecurityCredentials = null;
  /**
   * Receives the user name, tenant and stage from setUser, setTenantID and setStageID.
   */
  private ServerInvokeState stateForClient = null;
  private String debuggerSessionId = null;

  int gProtocolID = 0;
  /**
   * Created with capacity 3 on the first setPrivateData. While it is null, getPrivateData returns
   * null and removePrivateData does nothing.
   */
  private Hashtable gPrivateDataStorage = null;

  /**
   * Each setter ORs in its flag even when passed null. A set flag therefore records that the
   * setter ran, not that a value is present.
   */
  private int bits;

  private Socket socket;

  protected Object keyAndChain;

  /**
   * Services pushed by pushService. After popService, the new top becomes the SERVICE slot.
   */
  private Stack callStack;

  private FlowState flowState;

  private String customAuditContextID;

  private IData incomingMsgEnvelope;

  /**
   * Created by updateErrorStack, with one entry per recorded error, and attached to error info as
   * $callStack. Reset to null by clearErrorInfo and clear.
   */
  protected Stack errorStack;

  protected Values errorInfo;

  /**
   * The $errorDump text as received. It is saved before setErrorInfo may replace it with a client
   * message, and getErrorInfoFormatted reads it from here.
   */
  protected String fullErrorDump;

  private String responseStatusCode;

  private String responseReasonPhrase;

  /**
   * True after the no-argument constructor and again after clear.
   */
  protected boolean accessCheckRequired;

  protected EnvelopeData envelope_data;

  /**
   * Null until addDocument or clone runs. A non-empty list makes isUsingPublishOnSuccess return
   * true.
   */
  private Vector documents;

  private PublishOnSuccessEventContainer umEvents = null;

  /**
   * Keyed by tag and created on the first addRequestReplyExchange.
   */
  private HashMap<String, RequestReplyHandler.RequestReplyExchange> umExchangeList = null;

  int retryCount = 0;
  long retryDelay = 0L;
  boolean fromTrigger = false;
  boolean disableRetry = false;

  boolean validateSOAPData = true;
  private JMSInvokeState jmsInvokeState = null;
  /**
   * Retry counters keyed by NSService object. getRetryCounter also searches the call stack for
   * them.
   */
  private HashMap retryMap = new HashMap();

  public boolean isValidateSOAPData() {
    return this.validateSOAPData;
  }

  public void setValidateSOAPData(boolean flag) {
    this.validateSOAPData = flag;
  }

  public static InvokeState create() {
    return new InvokeState();
  }

  /**
   * Slot names with their defaults. Audit and exception events default to true and isInFlight to
   * false; everything else defaults to null, so their getters can unbox without a null check.
   */
  public static Object[][] InvokeState_schema() {
    return new Object[][] { { "user", null }, { "agent", null }, { "session", null }, { "service", null }, { "pipeline", null }, { "contentInfo", null }, { "protocolInfo", null }, { "auditEvents", new Boolean(true) }, { "exceptionEvents", new Boolean(true) }, { "auditruntime", null }, { "tenantID", null }, { "stageID", null }, { "isInFlight", Boolean.valueOf(false) } };
  }

  /**
   * Registering in the ThreadLocal means that on a non-ServerThread, getCurrentState returns the
   * state most recently constructed on that thread.
   */
  public InvokeState() {
    super(InvokeState_schema());

    this.callStack = new Stack();
    this.stateForClient = new ServerInvokeState();

    this.accessCheckRequired = true;

    ThreadInvokeState.set(this);
  }

  /**
   * Appends the subclass slots after the base ones. Unlike the no-argument constructor, this path
   * does not register the state with the current thread.
   */
  protected InvokeState(Object[][] sc_schema) {
    super(merge(InvokeState_schema(), sc_schema));
  }

  @Override
  public Object clone() {
    // The lines below replace the parts that should not be shared between the copy and this state.
    InvokeState invokestate = (InvokeState)super.clone();

    if (this.gPrivateDataStorage != null) {

      // The private data table is copied shallowly, and only the copy loses its tspaceResList
      // entry; the original keeps it.
      Hashtable temp = (Hashtable)this.gPrivateDataStorage.clone();
      invokestate.gPrivateDataStorage = temp;
      temp.remove("tspaceResList");
    }

    // Going through the setters pushes user, tenant and stage into the client state and, when
    // there is a session, into the session too.
    invokestate.setUser(getUser());
    invokestate.setTenantID(getTenantID());
    invokestate.setStageID(getStageID());
    invokestate.setIsInFlight(isInFlight());

    // A fresh call stack and document list keep the copy's service nesting and published documents
    // apart from the original's.
    invokestate.callStack = new Stack();

    invokestate.documents = new Vector();

    if (this.incomingMsgEnvelope != null) {

      // Deep-copied, then passed through the setter, which also applies the envelope's locale
      // entry to the copy.
      IData clone = IDataUtil.clone(this.incomingMsgEnvelope);
      invokestate.setIncomingMsgEnvelope(clone);
    }

    if (this.envelope_data != null) {

      invokestate.envelope_data = new EnvelopeData(this.envelope_data);
    }

    // The runtime is cloned so that context stack changes on the copy do not reach the original's
    // runtime.
    IAuditRuntime auditRuntime = invokestate.getAuditRuntime();

    if (auditRuntime != null)
    {
      invokestate.setAuditRuntime((IAuditRuntime)auditRuntime.clone());
    }

    return invokestate;
  }

  public int getRetryCount() {
    return this.retryCount;
  }

  public long getRetryDelay() {
    return this.retryDelay;
  }

  public boolean isFromTrigger() {
    return this.fromTrigger;
  }

  public boolean shouldDisableRetry() {
    return this.disableRetry;
  }

  public boolean getExceptionEvents() {
    return ((Boolean)get(this.EXCEPTION_EVENTS)).booleanValue();
  }

  public IAuditRuntime getAuditRuntime() {
    return (IAuditRuntime)get(this.AUDIT_RUNTIME);
  }

  public boolean getAuditEvents() {
    return ((Boolean)get(this.AUDIT_EVENTS)).booleanValue();
  }

  /**
   * Falls back to the session's tenantID entry when the slot is null. Returns null if neither has
   * a value.
   */
  public String getTenantID() {
    String tenantID = (String)get(this.TENANT_ID);
    if (tenantID == null) {
      Session session = getSession();
      if (session != null) {
        tenantID = (String)session.get("tenantID");
      }
    }
    return tenantID;
  }

  /**
   * Writes the value to the slot, to the session if there is one, and to the client state, so
   * reads through any of them agree.
   */
  public void setTenantID(String tenantID) {
    set(this.TENANT_ID, tenantID);
    Session session = getSession();
    if (session != null) {
      session.put("tenantID", tenantID);
    }
    this.stateForClient.setTenantId(tenantID);
  }

  /**
   * Same fallback as getTenantID, using the session's stageID entry.
   */
  public String getStageID() {
    String StageID = (String)get(this.STAGE_ID);
    if (StageID == null) {
      Session session = getSession();
      if (session != null) {
        StageID = (String)session.get("stageID");
      }
    }
    return StageID;
  }

  /**
   * Keeps the slot, the session and the client state in step, as setTenantID does.
   */
  public void setStageID(String StageID) {
    set(this.STAGE_ID, StageID);
    Session session = getSession();
    if (session != null) {
      session.put("stageID", StageID);
    }
    this.stateForClient.setStage(StageID);
  }

  public boolean isInFlight() {
    return ((Boolean)get(this.IS_IN_FLIGHT)).booleanValue();
  }

  public void setIsInFlight(boolean isInFlight) {
    set(this.IS_IN_FLIGHT, new Boolean(isInFlight));
  }

  public User getUser() {
    return (User)get(this.USER);
  }

  public String getUserAgent() {
    return (String)get(this.AGENT);
  }

  public Session getSession() {
    return (Session)get(this.SESSION);
  }
  public NSService getService() {
    return (NSService)get(this.SERVICE);
  }
  /**
   * Wraps the current pipeline as Values; both share the same pipeline data.
   */
  public Values getInput() {
    return Values.use(getPipeline());
  }
  public IData getPipeline() {
    return (IData)get(this.PIPELINE);
  }

  /**
   * Returns null when no content info is set.
   */
  public String getContentType() {
    ContentInfo ci = getContentInfo();
    if (ci == null)
    {
      return null;
    }
    return ci.getContentType();
  }

  public Object getKeyAndChain() {
    return this.keyAndChain;
  }
  public ContentInfo getContentInfo() {
    return (ContentInfo)get(this.CONTENT_INFO);
  }
  public String getContentEncoding() {
    ContentInfo ci = getContentInfo();
    if (ci == null)
    {
      return null;
    }
    return ci.getContentEncoding();
  }

  public Socket getSocket() {
    return this.socket;
  }

  public String getListenerKey() {
    return this.gListenerKey;
  }

  public boolean needAccessCheck() {
    return this.accessCheckRequired;
  }
  public void setCheckAccess(boolean flag) {
    this.accessCheckRequired = flag;
  }

  /**
   * The session locale wins. Without a session, the locale of this state's own context is used.
   */
  public Locale getLocale() {
    Session sess = getSession();
    if (sess != null) {
      return sess.getLocale();
    }

    return this.giContext.getJavaLocale(true);
  }

  /**
   * A null or user-default policy resolves to the current thread's session context, or to the
   * server default when that thread has no session. Server-default and neutral map to the shared
   * contexts; any other policy is returned as stored.
   */
  public iContext getIContext() {
    if (this.giContext == null) {
      return getCurrentIContext();
    }
    if (this.giContext.isUserDefault()) {

      return getCurrentIContext();
    }

    if (this.giContext.isServerDefault()) {
      return iContext.getDefault();
    }

    if (this.giContext.isNeutral()) {
      return iContext.getNeutral();
    }

    return this.giContext;
  }

  /**
   * Returns the stored policy without resolving it as getIContext does.
   */
  public iContext getIContextPolicy() {
    return this.giContext;
  }

  /**
   * Without a session, returns a new empty context.
   */
  public iContext getSessionIContext() {
    Session sess = getSession();

    if (sess != null)
      return sess.getIContext();
    return new iContext();
  }

  public void setRetryCount(int count) {
    this.retryCount = count;
  }
  public void setRetryDelay(long delay) {
    this.retryDelay = delay;
  }
  public void setFromTrigger(boolean flag) {
    this.fromTrigger = flag;
  }

  public void setDisableRetry(boolean flag) {
    this.disableRetry = flag;
  }

  public void setAuditRuntime(IAuditRuntime auditRuntime) {
    set(this.AUDIT_RUNTIME, auditRuntime);
  }
  public void setExceptionEvents(boolean enabled) {
    set(this.EXCEPTION_EVENTS, new Boolean(enabled));
  }
  public void setAuditEvents(boolean enabled) {
    set(this.AUDIT_EVENTS, new Boolean(enabled));
  }

  public Object getPrivateData(String key) {
    if (this.gPrivateDataStorage == null) {
      return null;
    }
    return this.gPrivateDataStorage.get(key);
  }

  /**
   * A null user still fills the slot and sets the bit, but skips the client-state update and the
   * tenant and stage sync.
   */
  public void setUser(User user) {
    set(this.USER, user);

    if (user != null) {
      this.stateForClient.setUserName(user.getName());

      checkForILiveIDs();
    }
    this.bits |= bitUser;
  }

  // Syncs tenant and stage IDs from the session when missing here or differing from it.
  private void checkForILiveIDs() {
    // A missing tenant here takes the session's value, even a null one, and a different non-null
    // session value also wins. Example: state T1 with session T2 becomes T2; state T1 with a null
    // session value stays T1.
    Session session = getSession();
    if (session != null) {
      String invokeStID = (String)get(this.TENANT_ID);
      String sessionID = (String)session.get("tenantID");
      if (invokeStID == null || (invokeStID != null && sessionID != null && !invokeStID.equals(sessionID)))
      {
        setTenantID(sessionID);
      }

      // Applies the same rule to the stage ID.
      invokeStID = (String)get(this.STAGE_ID);
      sessionID = (String)session.get("stageID");
      if (invokeStID == null || (invokeStID != null && sessionID != null && !invokeStID.equals(sessionID)))
      {
        setStageID(sessionID);
      }
    }
  }

  public void setUserAgent(String userAgent) {
    set(this.AGENT, userAgent);
  }

  public void setSession(Session session) {
    set(this.SESSION, session);
    this.bits |= bitSession;
  }
  public void setService(NSService service) {
    set(this.SERVICE, service);
    this.bits |= bitService;
  }
  /**
   * Makes the service current and records it so that popService can restore the caller.
   */
  public void pushService(NSService svc) {
    setService(svc);
    this.callStack.push(svc);
  }

  /**
   * With two or more entries, drops the top and makes the new top current, so [A, B] becomes [A]
   * with A current. With one entry, drops it but leaves the SERVICE slot as it was; with none,
   * does nothing.
   */
  public void popService() {
    int depth = this.callStack.size();
    if (depth >= 2) {
      this.callStack.pop();
      setService((NSService)this.callStack.peek());
    }
    else if (depth == 1) {
      this.callStack.pop();
    }
  }

  public Stack getCallStack() {
    return this.callStack;
  }

  /**
   * Lists services from the first pushed to the top, each on a new line followed by a growing run
   * of tabs: one tab after the first name, two after the second, and so on.
   */
  public String getCallStackAsString() {
    Stack stack = getCallStack();

    StringBuffer flowStack = new StringBuffer();
    new ArrayList(stack.size());
    if (stack != null) {
      int numOfTabs = 1;
      Enumeration elements = stack.elements();
      while (elements.hasMoreElements()) {
        NSService ns = (NSService)elements.nextElement();

        NSName nsname = ns.getNSName();
        flowStack.append("\n");
        flowStack.append(nsname.getFullName());
        for (int j = 0; j < numOfTabs; j++) {
          flowStack.append("\t");
        }
        numOfTabs++;
      }
    }

    return flowStack.toString();
  }

  public void setDebuggerSessionId(String sessionId) {
    this.debuggerSessionId = sessionId;
  }

  public String getDebuggerSessionId() {
    return this.debuggerSessionId;
  }

  /**
   * Adds one entry holding the current service's name and, for a flow service with a flow state,
   * its exception path; other services get an empty path. When no service is set, the stack is
   * still created but gets no entry.
   */
  protected void updateErrorStack() {
    if (this.errorStack == null) {
      this.errorStack = new Stack();
    }

    NSService svc = getService();
    if (svc == null)
      return;
    Values v = new Values();
    v.put("$service", svc.toString());
    if (svc.getServiceType().isFlowService() && this.flowState != null) {
      v.put("$currentPath", this.flowState.getExceptionPath());
    } else {
      v.put("$currentPath", "");
    }  this.errorStack.addElement(v);
  }

  /**
   * Null input is ignored. The call stack is attached only when the info has a nested $errorInfo
   * record.
   */
  public void setErrorInfo(Values errInfo, boolean isDeveloper) {
    if (errInfo != null) {

      this.errorInfo = errInfo;

      Values v = this.errorInfo.getValues("$errorInfo");
      if (v != null) {
        updateErrorStack();
        v.put("$callStack", this.errorStack);
      }

      // The full dump is saved first. For non-developers it is then replaced in both the outer and
      // the nested record by a generic client message, so only getErrorInfoFormatted sees the
      // original.
      this.fullErrorDump = (String)this.errorInfo.get("$errorDump");
      if (!isDeveloper) {

        String msg = HTTPMessages.getClientMessage("1");
        this.errorInfo.put("$errorDump", msg);
        if (v != null) {
          v.put("$errorDump", msg);
        }
      }
    }
  }

  /**
   * Keeps only the first error of an invocation. Later calls are ignored until clearErrorInfo or
   * clear runs.
   */
  public void setFirstErrorInfo(Values errInfo, boolean isDeveloper) {
    if (this.errorInfo == null) setErrorInfo(errInfo, isDeveloper);

  }

  public Values getErrorInfo() {
    return this.errorInfo;
  }

  public ErrorInfo getErrorInfoFormatted() {
    return ErrorManager.dataToErrorInfo(this.errorInfo, this.fullErrorDump);
  }

  public void clearErrorInfo() {
    this.errorInfo = null;
    this.errorStack = null;
  }

  /**
   * A null Values gives a null pipeline, but the input bit is still set.
   */
  public void setInput(Values v) {
    IData id = (v == null) ? null : v.getIData();
    set(this.PIPELINE, id);
    this.bits |= bitInput;
  }
  public void setPipeline(IData pipeline) {
    set(this.PIPELINE, pipeline);
    this.bits |= bitInput;
  }
  public void setContentInfo(ContentInfo ci) {
    set(this.CONTENT_INFO, ci);
    this.bits |= bitContentInfo;
  }
  /**
   * Passing null also clears the client credentials. A non-null key leaves the credentials as they
   * are.
   */
  public void setKeyAndChain(Object kac) {
    this.keyAndChain = kac;
    if (kac == null) {
      setClientSecurityCredentials(null);
    }
  }
  /**
   * Does nothing when no content info is set.
   */
  public void setContentEncoding(String encoding) {
    ContentInfo ci = getContentInfo();
    if (ci == null)
    {
      return;
    }
    ci.setContentEncoding(encoding);
  }

  public void setSocket(Socket newSocket) {
    this.socket = newSocket;
    this.bits |= bitSocket;
  }

  public void setListenerKey(String listenerKey) {
    this.gListenerKey = listenerKey;
  }

  public void setLocale(Locale locale) {
    this.giContext = new iContext(locale);
  }

  /**
   * A neutral context is ignored, so the previous policy stays in force.
   */
  public void setIContext(iContext icontext) {
    if (!icontext.isNeutral())
      this.giContext = icontext;
  }

  /**
   * Builds a context from the language tag and applies it under the same rule about neutral
   * contexts.
   */
  public void setIContext(String rfc3066) {
    iContext ic = new iContext(rfc3066);
    setIContext(ic);
  }

  public void setPrivateData(String key, Object value) {
    if (this.gPrivateDataStorage == null) {
      this.gPrivateDataStorage = new Hashtable(3);
    }
    this.gPrivateDataStorage.put(key, value);
  }

  public void removePrivateData(String key) {
    if (this.gPrivateDataStorage == null || key == null) {
      return;
    }
    this.gPrivateDataStorage.remove(key);
  }

  /**
   * Acts only when the current thread's state has a session. If the session has no user and holds
   * a seat, an administrator logging in releases that seat.
   */
  public static void setSessionUser(User newuser) {
    Session session = null;

    InvokeState state = getCurrentState();
    if (state != null) {
      session = state.getSession();
    }
    if (session != null) {
      User currentSessionUser = session.getUser();
      if (currentSessionUser == null) {
        if (session.isUsingLicenseSeat()) {

          if (newuser != null &&
            newuser.isAdministrator()) {
            LicenseManager.releaseSeat();
            session.setUsingLicenseSeat(false);
          }
        }
      } else {

        // When the user changes, going from administrator to non-administrator takes a seat if
        // none is held, and the reverse releases one. A null or unchanged user leaves seats alone.
        if (newuser != null && newuser != currentSessionUser) {
          boolean currentIsAdmin = currentSessionUser.isAdministrator();
          boolean newIsAdmin = newuser.isAdministrator();

          if (!session.isUsingLicenseSeat() && currentIsAdmin && !newIsAdmin) {
            LicenseManager.addSeat();
            session.setUsingLicenseSeat(true);
          } else if (session.isUsingLicenseSeat() && !currentIsAdmin && newIsAdmin) {
            LicenseManager.releaseSeat();
            session.setUsingLicenseSeat(false);
          }
        }
      }

      // Whatever happened with seats, the new user is stored on both the session and the state.
      session.setUser(newuser);
      state.setUser(newuser);
    }
  }

  /**
   * Stops when the subject has no known user or there is no session. It also stops when Default
   * would replace a named user, or when the session user has the same source name as the new one.
   */
  public static void setSessionUser(Subject subject) {
    String userId = AuthenticationManager.getUserFromSubject(subject);
    if (userId == null) {
      return;
    }
    User user = UserManager.getUser(userId);
    if (user == null) return;

    Session session = getCurrentSession();

    if (session == null)
      return;
    if (userId.equals("Default") && session.getUser() != null && !"Default".equals(session.getUser().getName()))
    {
      return;
    }
    if (session.getUser() != null && user.getSourceName().equals(session.getUser().getSourceName()))
    {
      return;
    }
    // The subject is stored before the user switch, so the seat logic and session update run with
    // it in place.
    session.setJaasSubject(subject);

    setSessionUser(user);
  }

  public void setCustomAuditContextID(String id) { this.customAuditContextID = id; }

  public String getCustomAuditContextID() {
    return this.customAuditContextID;
  }

  /**
   * Also derives gProtocolID. A null value clears the slot but leaves the previous protocol ID.
   */
  public void setProtocolInfoIf(ProtocolInfoIf proto) {
    set(this.PROTOCOL_INFO, proto);
    setProtocolID(proto);
  }
  public ProtocolInfoIf getProtocolInfoIf() {
    return (ProtocolInfoIf)get(this.PROTOCOL_INFO);
  }

  /**
   * Example: bits 13 (user, service and input) lacks the session flag, so this returns false.
   */
  public boolean canInvoke() {
    return ((this.bits & invokeBits) == invokeBits);
  }

  /**
   * Throws MISSING_INVOKE_ATTRS with empty arguments whenever canInvoke is false.
   */
  public void checkInvoke() throws ServiceException {
    if (canInvoke()) {
      return;
    }
    String tmp = "";
    throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.MISSING_INVOKE_ATTRS, "", tmp);
  }

  /**
   * Bits are zeroed first, but the setters that follow OR their flags back in, leaving bits at 47
   * (user, session, service, input and content info). canInvoke therefore returns true right after
   * clear.
   */
  public void clear() {
    this.bits = 0;
    setUser(null);
    setSession(null);
    setService(null);
    setPipeline(null);
    setContentInfo(null);
    setProtocolInfoIf(null);
    setCustomAuditContextID(null);
    set(this.TENANT_ID, null);
    set(this.STAGE_ID, null);
    set(this.IS_IN_FLIGHT, Boolean.valueOf(false));

    this.socket = null;

    this.errorInfo = null;
    this.errorStack = null;

    // The table is emptied in place rather than dropped, so a later setPrivateData reuses it.
    if (this.gPrivateDataStorage != null) {
      this.gPrivateDataStorage.clear();
    }

    // The listener key, key and chain, format settings, retry fields and envelope data are not
    // reset here.
    this.accessCheckRequired = true;
    this.debuggerSessionId = null;
  }

  /**
   * Only ServerThreads are updated. On other threads the call has no effect, and the ThreadLocal
   * keeps whatever the last constructor stored.
   */
  public static void setCurrentState(InvokeState state) {
    Thread ct = Thread.currentThread();
    if (ct instanceof ServerThread) {
      ((ServerThread)ct).setInvokeState(state);
    }
  }

  /**
   * The ServerThread slot takes precedence, so the ThreadLocal is read only on other threads. May
   * return null.
   */
  public static InvokeState getCurrentState() {
    Thread ct = Thread.currentThread();
    if (ct instanceof ServerThread) {
      return ((ServerThread)ct).getInvokeState();
    }

    return (InvokeState)ThreadInvokeState.get();
  }

  /**
   * This and the other current-thread helpers below do nothing, or return null, when the thread
   * has no state.
   */
  public static void setCurrentSocket(Socket socket) {
    InvokeState state = getCurrentState();
    if (state != null) {
      state.setSocket(socket);
    }
  }

  public static Socket getCurrentSocket() {
    InvokeState state = getCurrentState();
    if (state != null) {
      return state.getSocket();
    }
    return null;
  }

  public static void setCurrentSession(Session session) {
    InvokeState state = getCurrentState();
    if (state != null) {
      state.setSession(session);
    }
  }

  public static Session getCurrentSession() {
    InvokeState state = getCurrentState();
    if (state != null) {
      return state.getSession();
    }
    return null;
  }

  /**
   * Uses the current session's context, or the server default when there is no session.
   */
  public static Locale getCurrentLocale() {
    iContext ic = getCurrentIContext();
    return ic.getJavaLocale(true);
  }

  public static iContext getCurrentIContext() {
    Session sess = getCurrentSession();

    if (sess == null) {
      return iContext.getDefault();
    }

    return sess.getIContext();
  }

  /**
   * Marks the current session as modified, if there is one.
   */
  public static void setCurSesDirty() {
    Session s = getCurrentSession();
    if (s != null)
      s.setModified();
  }

  public static void setCurrentService(NSService service) {
    InvokeState state = getCurrentState();
    if (state != null) {
      state.setService(service);
    }
  }

  public static NSService getCurrentService() {
    InvokeState state = getCurrentState();
    if (state != null) {
      return state.getService();
    }
    return null;
  }

  public static void setCurrentUser(User user) {
    InvokeState state = getCurrentState();
    if (state != null) {
      state.setUser(user);
    }
  }

  public static User getCurrentUser() {
    InvokeState state = getCurrentState();
    if (state != null) {
      return state.getUser();
    }
    return null;
  }

  public static String getCurrentListenerKey() {
    InvokeState state = getCurrentState();
    if (state != null) {
      return state.getListenerKey();
    }
    return null;
  }

  public static void setCurrentListenerKey(String listenerKey) {
    InvokeState state = getCurrentState();
    if (state != null) {
      state.setListenerKey(listenerKey);
    }
  }

  /**
   * Always records the error as for a non-developer, so the dump is replaced by the client
   * message.
   */
  public static void addCurrentErrorInfo(Values v) {
    InvokeState state = getCurrentState();
    if (state != null) {
      state.setErrorInfo(v, false);
    }
  }

  public static void clearCurrentErrorInfo() {
    InvokeState state = getCurrentState();
    if (state != null) {
      state.clearErrorInfo();
    }
  }

  /**
   * Returns an empty Values rather than null when the thread has no state.
   */
  public static Values getCurrentErrorInfo() {
    InvokeState state = getCurrentState();
    if (state != null) {
      return state.getErrorInfo();
    }
    return new Values();
  }

  /**
   * Replaces the runtime with a new one from AuditLogManager. If that fails, the stack trace is
   * printed and the previous runtime stays.
   */
  public static void resetAuditRuntime() {
    InvokeState state = getCurrentState();
    if (state != null)
      try {
        state.setAuditRuntime(AuditLogManager.getAuditRuntime());
      } catch (AuditException e) {
        e.printStackTrace();
      }
  }
  @Override
  public String toString() {
    // Concatenation prints null for a missing user or service, for example "null/null" after
    // clear.
    return getUser() + "/" + getService();
  }

  public int getProtocolID() {
    return this.gProtocolID;
  }

  public IData getIncomingMsgEnvelope() {
    return this.incomingMsgEnvelope;
  }

  /**
   * The envelope is read right away, so it must not be null. Its locale entry, if present, becomes
   * this state's context.
   */
  public void setIncomingMsgEnvelope(IData envelope) {
    this.incomingMsgEnvelope = envelope;

    String locale = IDataUtil.getString(this.incomingMsgEnvelope.getCursor(), "locale");
    if (locale != null)
      setIContext(locale);
  }

  /**
   * Checks transport keys in the order http, ftp, email. With no transport or no matching key, the
   * previous ID stays.
   */
  void setProtocolID(ProtocolInfoIf proto) {
    if (proto != null) {

      IData transport = (IData)proto.getProtocolProperty("transport");
      if (transport != null) {

        IDataCursor idc = transport.getCursor();
        // HTTP becomes SOAP when requestUrl contains "soap", for example a URL of /soap/x gives 3.
        // Otherwise it becomes HTTPS when the transport's own subprotocol entry equals HTTPS,
        // ignoring case.
        if (idc.first("http")) {

          this.gProtocolID = PROTOCOL_HTTP;
          IData http = (IData)idc.getValue();
          if (http != null) {
            IDataCursor dc = http.getCursor();
            if (dc.first("requestUrl")) {
              String url = (String)dc.getValue();
              if (url != null && url.indexOf("soap") != -1)
                this.gProtocolID = PROTOCOL_SOAP;
            }
          }
          if (this.gProtocolID != PROTOCOL_SOAP) {
            if (idc.first("subprotocol")) {
              String protocol = (String)idc.getValue();
              if (protocol.equalsIgnoreCase("HTTPS"))
                this.gProtocolID = PROTOCOL_HTTPS;
            }
          }
        } else if (idc.first("ftp")) {

          this.gProtocolID = PROTOCOL_FTP;
        }
        else if (idc.first("email")) {

          this.gProtocolID = PROTOCOL_EMAIL;
        }
      }
    }
  }

  public void setFlowState(FlowState state) {
    this.flowState = state;
  }

  public FlowState getFlowState() {
    return this.flowState;
  }

  /**
   * Synchronized on this so that concurrent callers end up with one runtime. An existing runtime
   * is returned unchanged.
   */
  public IAuditRuntime initializeAuditRuntime() throws AuditException {
    IAuditRuntime auditruntime = null;
    synchronized (this) {
      auditruntime = getAuditRuntime();

      if (auditruntime != null)
      {
        return auditruntime;
      }

      EnvelopeData envelopedata = getEnvelopeData();
      IData in_envelope = getIncomingMsgEnvelope();

      // Envelope data is built from the incoming envelope only when none exists yet. Its non-empty
      // audit and audited context arrays then seed the new runtime's stacks.
      if (envelopedata == null && in_envelope != null)
      {
        envelopedata = initializeEnvelopeData();
      }

      auditruntime = AuditLogManager.getAuditRuntime();

      if (envelopedata != null) {

        String[] auditIDs = envelopedata.getAuditContextArray();
        if (auditIDs != null && auditIDs.length > 0)
        {
          auditruntime.setContextStack(auditIDs);
        }
        String[] auditedIDs = envelopedata.getAuditedContextArray();
        if (auditedIDs != null && auditedIDs.length > 0)
        {
          auditruntime.setAuditedContextStack(auditedIDs);
        }
      }

      setAuditRuntime(auditruntime);
      return auditruntime;
    }
  }

  /**
   * Replaces any existing envelope data. It is built from the incoming envelope when there is one,
   * otherwise it starts empty.
   */
  public EnvelopeData initializeEnvelopeData() {
    EnvelopeData envelopedata = null;
    IData envelope = getIncomingMsgEnvelope();

    if (envelope != null) {
      envelopedata = new EnvelopeData(envelope);
    } else {
      envelopedata = new EnvelopeData();
    }  setEnvelopeData(envelopedata);

    return envelopedata;
  }

  public void setEnvelopeData(EnvelopeData envlope) {
    this.envelope_data = envlope;
  }

  public EnvelopeData getEnvelopeData() {
    return this.envelope_data;
  }

  public void addDocument(Object doc) {
    if (this.documents == null)
    {
      this.documents = new Vector();
    }

    this.documents.addElement(doc);
  }

  public PublishOnSuccessEventContainer getPublishOnSuccessEventContainer() {
    return this.umEvents;
  }

  public void setPublishOnSuccessEventContainer(PublishOnSuccessEventContainer events) {
    this.umEvents = events;
  }

  public HashMap<String, RequestReplyHandler.RequestReplyExchange> getRequestReplyExchangeList() {
    return this.umExchangeList;
  }

  /**
   * A null tag or exchange is ignored. An existing tag is replaced.
   */
  public void addRequestReplyExchange(String tag, RequestReplyHandler.RequestReplyExchange umExchange) {
    if (umExchange == null || tag == null) {
      return;
    }

    if (this.umExchangeList == null) {
      this.umExchangeList = new HashMap<>();
    }
    this.umExchangeList.put(tag, umExchange);
  }

  /**
   * Closes each exchange, then empties the map. A throwable from any close is logged and ends the
   * loop before clear, so the map then keeps all its entries.
   */
  public void clearRequestReplyExchange() {
    if (this.umExchangeList != null) {

      try {
        Iterator<RequestReplyHandler.RequestReplyExchange> it = this.umExchangeList.values().iterator();
        while (it.hasNext()) {
          RequestReplyHandler.RequestReplyExchange exch = it.next();
          exch.close();
        }
        this.umExchangeList.clear();
      }
      catch (Throwable t) {
        Server.logError(t);
      }
    }
  }

  /**
   * Created on first access, so this never returns null.
   */
  public JMSInvokeState getJMSInvokeState() {
    if (this.jmsInvokeState == null) {
      this.jmsInvokeState = new JMSInvokeState();
    }
    return this.jmsInvokeState;
  }

  public void setJMSInvokeState(JMSInvokeState jmsInvokeState) {
    this.jmsInvokeState = jmsInvokeState;
  }

  public Vector getDocuments() {
    return this.documents;
  }

  /**
   * True when documents are queued or an event container is set.
   */
  public boolean isUsingPublishOnSuccess() {
    if ((this.documents != null && !this.documents.isEmpty()) || this.umEvents != null) {

      return true;
    }

    return false;
  }
  /**
   * Returns whether a session was present to flag.
   */
  public boolean setAuthFailedOnSession() {
    Session session = getSession();
    if (session != null) {
      session.setLastAuthFailed(true);
      return true;
    }
    return false;
  }

  public int getXmlFormat() {
    return this.gXmlFormat;
  }

  /**
   * Recognized values are matched ignoring case. Anything else, including null, falls back to the
   * watt.server.http.xmlFormat property, which defaults to node. Example: null format with the
   * property set to enhanced gives 3.
   */
  public void setXmlFormat(String format) {
    if ("stream".equalsIgnoreCase(format)) {
      this.gXmlFormat = XMLFORMAT_STREAM;
    } else if ("bytes".equalsIgnoreCase(format)) {
      this.gXmlFormat = XMLFORMAT_BYTES;
    } else if ("node".equalsIgnoreCase(format)) {
      this.gXmlFormat = XMLFORMAT_NODE;
    } else if ("enhanced".equalsIgnoreCase(format)) {
      this.gXmlFormat = XMLFORMAT_ENHANCED;
    } else {
      // An unrecognized property value ends up as XMLFORMAT_NODE.
      String defFormat = System.getProperty("watt.server.http.xmlFormat", "node");

      if ("stream".equalsIgnoreCase(defFormat)) {
        this.gXmlFormat = XMLFORMAT_STREAM;
      } else if ("bytes".equalsIgnoreCase(defFormat)) {
        this.gXmlFormat = XMLFORMAT_BYTES;
      } else if ("enhanced".equalsIgnoreCase(defFormat)) {
        this.gXmlFormat = XMLFORMAT_ENHANCED;
      } else {
        this.gXmlFormat = XMLFORMAT_NODE;
      }
    }
  }

  public int getJsonFormat() {
    return this.gJsonFormat;
  }

  /**
   * Same scheme as setXmlFormat, using the watt.server.http.jsonFormat property. Unknown values
   * resolve to JSONFORMAT_PARSED.
   */
  public void setJsonFormat(String format) {
    if ("stream".equalsIgnoreCase(format)) {
      this.gJsonFormat = JSONFORMAT_STREAM;
    } else if ("bytes".equalsIgnoreCase(format)) {
      this.gJsonFormat = JSONFORMAT_BYTES;
    } else if ("parsed".equalsIgnoreCase(format)) {
      this.gJsonFormat = JSONFORMAT_PARSED;
    } else {
      String defFormat = System.getProperty("watt.server.http.jsonFormat", "parsed");

      if ("bytes".equalsIgnoreCase(defFormat)) {
        this.gJsonFormat = JSONFORMAT_BYTES;
      } else if ("stream".equalsIgnoreCase(defFormat)) {
        this.gJsonFormat = JSONFORMAT_STREAM;
      } else {
        this.gJsonFormat = JSONFORMAT_PARSED;
      }
    }
  }

  public boolean getJsonPrettyPrint() {
    return this.gJsonPrettyPrint;
  }

  /**
   * Anything other than true or false defers to the watt.server.json.prettyPrint system property,
   * which counts only when it equals "true" ignoring case.
   */
  public void setJsonPrettyPrint(String prettyPrint) {
    if ("true".equalsIgnoreCase(prettyPrint)) {
      this.gJsonPrettyPrint = true;
    } else if ("false".equalsIgnoreCase(prettyPrint)) {
      this.gJsonPrettyPrint = false;
    } else {

      this.gJsonPrettyPrint = Boolean.getBoolean("watt.server.json.prettyPrint");
    }
  }

  protected String getClientJsonEncoding() {
    return (this.clientJsonEncoding == null) ? "UTF-8" : this.clientJsonEncoding;
  }

  protected void setClientJsonEncoding(String encoding) {
    this.clientJsonEncoding = encoding;
  }

  public void resetRetryCounter() {
    if (this.retryMap != null) {
      this.retryMap.clear();
    }
  }
  /**
   * The counter is keyed by the current service object. Nothing is recorded when no service is
   * set.
   */
  public void setRetryCounter(int count) {
    Object currSvc = getService();
    if (currSvc != null) {
      if (this.retryMap.containsKey(currSvc)) {
        this.retryMap.remove(currSvc);
      }
      this.retryMap.put(currSvc, new Integer(count));
    }
  }
  /**
   * Checks the current service first, then walks the call stack from the outermost entry inward
   * and returns the first counter found, or 0. Example: stack [A, B], current B with no entry and
   * A at 2, gives 2.
   */
  public int getRetryCounter() {
    Object currSvc = getService();
    if (this.retryMap.containsKey(currSvc)) {
      Integer retryI = (Integer)this.retryMap.get(currSvc);
      return retryI.intValue();
    }

    for (int i = 0; i < this.callStack.size(); i++) {
      currSvc = this.callStack.elementAt(i);
      if (this.retryMap.containsKey(currSvc)) {
        Integer retryI = (Integer)this.retryMap.get(currSvc);
        return retryI.intValue();
      }
    }
    return 0;
  }

  public boolean isSOAPServiceStateless() {
    return this.statelessStatus;
  }

  public void setSOAPServiceStatelessStatus(boolean status) {
    this.statelessStatus = status;
  }

  public boolean isDocHandlerStateless() {
    return this.docHandlerStatelessStatus;
  }
  public void setDocHandlerStatelessStatus(boolean status) {
    this.docHandlerStatelessStatus = status;
  }

  public void setResponseStatusCode(String code) {
    this.responseStatusCode = code;
  }
  public void setResponseReasonPhrase(String phrase) {
    this.responseReasonPhrase = phrase;
  }
  public String getResponseStatusCode() {
    return this.responseStatusCode;
  }
  public String getResponseReasonPhrase() {
    return this.responseReasonPhrase;
  }

  public boolean closeSocket() {
    return this.closeSocket;
  }
  public void setCloseSocket(boolean status) {
    this.closeSocket = status;
  }

  public boolean cleanUpMTOMCachedFiles() {
    return this.cleanUpMTOMCachedFiles;
  }

  public void setCleanUpMTOMCachedFiles(boolean cleanUpMTOMCachedFiles) {
    this.cleanUpMTOMCachedFiles = cleanUpMTOMCachedFiles;
  }

  /**
   * Reads the flag from the current thread's state, and returns false when there is none.
   */
  public static boolean isRGConnection() {
    InvokeState state = getCurrentState();
    if (state != null) {
      return state.isRGConnection;
    }
    return false;
  }

  public static void setRGConnection(boolean flag) {
    InvokeState state = getCurrentState();
    if (state != null) {
      state.isRGConnection = flag;
    }
  }
  public void setOAuthError(IData oAuthError) {
    this.oauthError = oAuthError;
  }
  public IData getOAuthError() {
    return this.oauthError;
  }

  public void setOAuthRuntimeData(OAuthRuntimeData oauthRuntimeData) {
    this.oauthRuntimeData = oauthRuntimeData;
  }
  public OAuthRuntimeData getOAuthRuntimeData() {
    return this.oauthRuntimeData;
  }

  public ClientSecurityCredentials getClientSecurityCredentials() {
    return this.clientSecurityCredentials;
  }

  public void setClientSecurityCredentials(ClientSecurityCredentials clientSecurityCredentials) {
    this.clientSecurityCredentials = clientSecurityCredentials;
  }
  /**
   * When the thread has no state, creates one, which the constructor registers in the ThreadLocal,
   * and setCurrentState also places it in the ServerThread slot. The key is set before the
   * credentials so that a null key does not wipe out the credentials passed here.
   */
  public static void setKACtoInvokeState(ClientSecurityCredentials clientCreds, KeyAndCert kac) {
    InvokeState is = getCurrentState();
    if (is == null) {
      is = new InvokeState();
      setCurrentState(is);
    }
    is.setKeyAndChain(kac);
    is.setClientSecurityCredentials(clientCreds);
  }
}
