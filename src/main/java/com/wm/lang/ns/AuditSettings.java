package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * When a service or trigger is audited: on start, on error, on completion, and when its
 * pipeline is included (0 never, 1 on errors only, 2 always).
 */
public class AuditSettings implements java.io.Serializable
{
    /**
     * Fixed, so stored settings stay readable as long as the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    public static final int DOCUMENT_NEVER = 0;
    public static final int DOCUMENT_ON_ERROR = 1;
    public static final int DOCUMENT_ALWAYS = 2;

    private boolean startAudit;
    private boolean errorAudit;
    private boolean completeAudit;
    /**
     * Auditing is off by default, and the pipeline is never included.
     */
    private int documentAudit = DOCUMENT_NEVER;

    public AuditSettings()
    {
    }

    public AuditSettings(boolean start, boolean error, boolean complete, int document)
    {
        startAudit = start;
        errorAudit = error;
        completeAudit = complete;
        documentAudit = document;
    }

    public void setFromAuditSettings(AuditSettings other)
    {
        // A null source leaves all four settings as they were.
        if (other == null)
            return;
        startAudit = other.startAudit;
        errorAudit = other.errorAudit;
        completeAudit = other.completeAudit;
        documentAudit = other.documentAudit;
    }

    public boolean isStartAuditEnabled()
    {
        return startAudit;
    }

    public void setStartAuditEnabled(boolean b)
    {
        startAudit = b;
    }

    public boolean isErrorAuditEnabled()
    {
        return errorAudit;
    }

    public void setErrorAuditEnabled(boolean b)
    {
        errorAudit = b;
    }

    public boolean isCompleteAuditEnabled()
    {
        return completeAudit;
    }

    public void setCompleteAuditEnabled(boolean b)
    {
        completeAudit = b;
    }

    /** When the pipeline is included: 0 never, 1 on errors only, 2 always. */
    public int isDocumentAuditEnabled()
    {
        return documentAudit;
    }

    public void setDocumentAuditEnabled(int d)
    {
        // The value is stored as given; values outside 0 to 2 are not rejected.
        documentAudit = d;
    }

    public IData getAsData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        // Keys differ from the field names: completion is "stopExecution". Values are strings such
        // as "true" and "2", and setFromData reads the same keys.
        c.insertAfter("startExecution", String.valueOf(startAudit));
        c.insertAfter("stopExecution", String.valueOf(completeAudit));
        c.insertAfter("onError", String.valueOf(errorAudit));
        c.insertAfter("document_data", Integer.toString(documentAudit));
        c.destroy();
        return d;
    }

    public void setFromData(IData d)
    {
        if (d == null)
            return;
        // Missing keys turn the setting off, and the pipeline is never included.
        startAudit = NSNode.getBool(d, "startExecution", false);
        completeAudit = NSNode.getBool(d, "stopExecution", false);
        errorAudit = NSNode.getBool(d, "onError", false);
        documentAudit = NSNode.getInt(d, "document_data", DOCUMENT_NEVER);
    }
}
