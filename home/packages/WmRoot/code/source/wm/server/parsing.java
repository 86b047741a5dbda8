package wm.server;

import java.io.File;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.parsing.ParsingManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The XML parser's settings, kept by ParsingManager in config/parsing.cnf; they take effect when
 * the server starts again.
 */
public final class parsing
{
    /**
     * Saves the settings given: defaultPartitionBytes, useCache, maximumHeapBytes,
     * maximumDocBytes, maximumBigMemoryBytes, useBigMemory. Returns "status" SUCCESS and "message".
     */
    public static final void saveSettings(IData pipeline) throws ServiceException
    {
        ParsingManager pm = ParsingManager.getInstance();
        // With no manager the service fails before any setting is read.
        if (pm == null) {
            throw new ServiceException("The parsing settings are not loaded");
        }
        IDataCursor c = pipeline.getCursor();
        String v;
        // Only keys present in the pipeline are changed; the rest keep their current values. The
        // sizes are passed on as text.
        if ((v = IDataUtil.getString(c, ParsingManager.DEFAULT_PARTITION_BYTES)) != null) {
            pm.setDefaulPartitionBytes(v);
        }
        if ((v = IDataUtil.getString(c, ParsingManager.MAX_HEAP_BYTES)) != null) {
            pm.setMaximumHeapBytes(v);
        }
        if ((v = IDataUtil.getString(c, ParsingManager.MAX_DOC_BYTES)) != null) {
            pm.setMaximumDocBytes(v);
        }
        if ((v = IDataUtil.getString(c, ParsingManager.MAX_BIG_MEM)) != null) {
            pm.setMaximumBigMemory(v);
        }
        if ((v = IDataUtil.getString(c, ParsingManager.USE_CACHE)) != null) {
            // Boolean.parseBoolean treats only "true", ignoring case, as true; "yes" or "1" turn
            // the setting off.
            pm.setUseCache(Boolean.parseBoolean(v));
        }
        if ((v = IDataUtil.getString(c, ParsingManager.USE_BIG_MEM)) != null) {
            pm.setBigMemory(Boolean.parseBoolean(v));
        }
        try {
            pm.saveSettings();
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
        // status and message are set only after saveSettings succeeds; a failure throws and sets
        // neither.
        IDataCursor o = pipeline.getCursor();
        IDataUtil.put(o, "status", "SUCCESS");
        IDataUtil.put(o, "message", "Parsing settings saved");
        o.destroy();
    }

    /** Deletes parsing.cnf: the server starts with the default settings. */
    public static final void deleteParsingConfig(IData pipeline) throws ServiceException
    {
        File cnf = new File(Server.getConfDir(), ParsingManager.CONFIG_FILENAME);
        // A missing file is not an error; only a failed delete of an existing file throws.
        if (cnf.exists() && !cnf.delete()) {
            throw new ServiceException("cannot delete " + cnf);
        }
    }
}
