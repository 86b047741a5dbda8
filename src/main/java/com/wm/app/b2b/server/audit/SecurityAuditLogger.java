/*
 * Writes security audit records after several filters: the logger must be enabled and licensed,
 * startup auditing must be allowed, and the event type and result must be configured. Each record
 * names the user, or SYSTEM when there is none, and the client address while the server runs. For
 * OAuth requests it also adds the client application, the service and the request size. After
 * publishing, it sends a timestamped SecurityEvent to any subscribers. Reading only fills empty
 * parent context IDs.
 */
package com.wm.app.b2b.server.audit;

import com.zallador.is.oauth.OAuthUtil;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.SecurityEvent;
import com.wm.app.b2b.server.util.security.SecurityEventConf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

public class SecurityAuditLogger extends AbstractAuditLogger {

    private ResourceBundle        securityBundle = null;
    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized block below.
     */
    private SimpleDateFormat      dateFormat     = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SS", Locale.getDefault());

    public SecurityAuditLogger() throws AuditException {
        super("Security Logger");
        securityBundle = ResourceBundle.getBundle("com.wm.resources.SecurityMsgBundle", Locale.getDefault());
    }

    @Override
    public IData[] getLogEntries(int numLines, boolean reverse, String startDate, String endDate) throws AuditException {
        IData[] entries = auditReader.readAuditEntries(numLines, reverse, startDate, endDate);
        IDataCursor cursor;
        for (IData entry : entries) {
            cursor = entry.getCursor();
            AuditUtils.replaceNullValue(cursor, "ParentContextID");
            cursor.destroy();
        }
        return entries;
    }

    public void writeLog(String type, String message, String result) {

        IAuditRuntime auditRt = null;
        String currentUser = null;
        String clientID = null;

        if (!isLoggerEnabled() || !AuditLogManager.isSecurityLogLicensed()) {
            return;
        }

        SecurityEventConf conf = SecurityEventConf.getInstance();

        // Before the server is running, events are recorded unless the startup setting is exactly
        // "false".
        if (!Server.isRunning()) {
            if (conf.getAuditOnStartup().equals("false")) {
                return;
            }
        }
        // The configuration decides, per type and result, whether this event is recorded at all.
        if (!conf.isEventAllowed(type, result)) {
            return;
        }

        // With no current user the record names SYSTEM. Otherwise it uses the source name, which
        // is prefixed "local/" for local users.
        if (InvokeState.getCurrentUser() == null)
            currentUser = "SYSTEM";
        else
            currentUser = InvokeState.getCurrentUser().getSourceName();

        try {
            InvokeState invokeState = InvokeState.getCurrentState();
            if (invokeState != null) {
                auditRt = invokeState.getAuditRuntime();
            }
            if (auditRt == null || auditRt.getContextStack().length < 1) {
                auditRt = AuditLogManager.getAuditRuntime();
                auditRt.pushContext();
            }
            IData audit = IDataFactory.create();
            IDataCursor cursor = audit.getCursor();
            cursor.insertAfter("AuditRecordType", "com.wm.app.b2b.server.audit.type.SecurityRecordType");
            // While the server runs, ClientID is added only when there is a current socket; before
            // startup it is inserted as null.
            if (Server.isRunning()) {
                if (InvokeState.getCurrentSocket() != null) {
                    clientID = InvokeState.getCurrentSocket().getInetAddress().getHostAddress();
                    cursor.insertAfter("ClientID", clientID);
                }
            } else {
                cursor.insertAfter("ClientID", null);
            }
            if (currentUser != null) {
                cursor.insertAfter("UserID", currentUser);
            }

            if (type != null) {
                cursor.insertAfter("TYPE", type);
                cursor.insertAfter("MESSAGE", message);
            }
            if (message != null) {
                cursor.insertAfter("MESSAGE", message);
            }
            if (result != null) {
                cursor.insertAfter("RESULT", result);
            }
            // The OAuth fields are added only when the current request is an OAuth request.
            if (OAuthUtil.isOAuthRequest()) {
                cursor.insertAfter("ClientApplication", OAuthUtil.getCurrentClientId());
                NSService svc = InvokeState.getCurrentService();
                if (svc != null) {
                    cursor.insertAfter("ServiceName", svc.toString());
                }

                InvokeState istate = InvokeState.getCurrentState();
                ProtocolInfoIf pi = istate.getProtocolInfoIf();
                if (pi instanceof ProtocolState) {
                    ProtocolState ps = (ProtocolState) pi;
                    String sizeStr = ps.getReqHdr().getFieldValue("Content-Length");
                    try {
                        // A missing Content-Length is recorded as 0; a non-numeric one leaves
                        // RequestSize out.
                        long size = (sizeStr == null) ? 0 : Long.parseLong(sizeStr);
                        cursor.insertAfter("RequestSize", size);
                    } catch (NumberFormatException e) {
                    }
                }

            }
            cursor.destroy();
            auditRt.publishAudit(audit);

            if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.SecurityEvent")) {
                synchronized (dateFormat) {
                    // clientID stays null when no socket address was found, and the event is sent
                    // that way.
                    SecurityEvent event = new SecurityEvent(dateFormat.format(new Date()), clientID, AuditLogManager.getAuditServerId(), currentUser, type, message, result);
                    EventManager.sendEvent(event);
                }
            }

        } catch (Exception e) {
            Server.logError(e);
        }
    }

}
