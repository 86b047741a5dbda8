package wm.server.security;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.coder.IDataXMLCoder;

/**
 * The keystore and truststore aliases of the server: the keyStores and trustStores of
 * config/security/keystore/keystore.cnf, which ISKeyStoreManager reads again after a change.
 */
public final class keystore
{
    /**
     * Adds or replaces the keystore alias "name" (location, type, provider, passwordHandle, ...);
     * the store file, given as base64 "storeContent", is written at its location when none is there.
     */
    public static final void setKeyStoreAlias(IData pipeline) throws ServiceException
    {
        // The whole pipeline, minus storeContent, becomes the alias entry, so every other field
        // given here lands in keystore.cnf.
        change("keyStores", IDataUtil.getString(pipeline.getCursor(), "name"), pipeline);
    }

    /** Deletes the keystore alias "name"; its file stays. */
    public static final void deleteKeyStoreAlias(IData pipeline) throws ServiceException
    {
        // A null store deletes the entry. A name with no entry still rewrites the file and reloads
        // the manager.
        change("keyStores", IDataUtil.getString(pipeline.getCursor(), "name"), null);
    }

    /** Adds or replaces the truststore alias "name", as setKeyStoreAlias does a keystore alias. */
    public static final void setTrustStoreAlias(IData pipeline) throws ServiceException
    {
        change("trustStores", IDataUtil.getString(pipeline.getCursor(), "name"), pipeline);
    }

    /** Deletes the truststore alias "name"; its file stays. */
    public static final void deleteTrustStoreAlias(IData pipeline) throws ServiceException
    {
        change("trustStores", IDataUtil.getString(pipeline.getCursor(), "name"), null);
    }

    /**
     * Synchronized so that two changes never interleave their read, edit and write of
     * keystore.cnf; otherwise one of them would be lost.
     */
    private static synchronized void change(String listKey, String name, IData store) throws ServiceException
    {
        if (name == null) {
            throw new ServiceException("name is required");
        }
        File cnf = new File(Server.getConfDir(), "security" + File.separator + "keystore" + File.separator + "keystore.cnf");
        try {
            if (store != null) {
                // The clone keeps the caller's pipeline as it was, and removing storeContent keeps
                // the store file's bytes out of keystore.cnf.
                store = IDataUtil.deepClone(store);
                IDataCursor sc = store.getCursor();
                String content = IDataUtil.getString(sc, "storeContent");
                String location = IDataUtil.getString(sc, "location");
                IDataUtil.remove(sc, "storeContent");
                sc.destroy();
                File file = location == null ? null : new File(location);
                // A relative location is resolved against the server's home directory, not the
                // working directory.
                if (file != null && !file.isAbsolute()) {
                    file = new File(Server.getHomeDir(), location);
                }
                // An existing file is never overwritten. Content given for a location that already
                // has a file is dropped, and the alias still points at the old file.
                if (content != null && file != null && !file.exists()) {
                    file.getAbsoluteFile().getParentFile().mkdirs();
                    // The MIME decoder accepts base64 that is broken into lines.
                    Files.write(file.toPath(), Base64.getMimeDecoder().decode(content));
                }
            }
            // A missing or empty keystore.cnf starts a fresh configuration instead of failing the
            // XML decoding.
            IData cfg = cnf.isFile() && cnf.length() > 0 ? new IDataXMLCoder().readFromFile(cnf) : IDataFactory.create();
            IDataCursor c = cfg.getCursor();
            IData[] stores = IDataUtil.getIDataArray(c, listKey);
            List<IData> list = new ArrayList<IData>();
            for (int i = 0; stores != null && i < stores.length; i++) {
                // Every entry with the same name is dropped, so a replaced alias moves to the end
                // of the list, and duplicates are merged into one.
                if (!name.equals(IDataUtil.getString(stores[i].getCursor(), "name"))) {
                    list.add(stores[i]);
                }
            }
            if (store != null) {
                list.add(store);
            }
            IDataUtil.put(c, listKey, list.toArray(new IData[list.size()]));
            c.destroy();
            cnf.getParentFile().mkdirs();
            new IDataXMLCoder().writeToFile(cnf, cfg);
            // The manager reads the file again only after it is fully written. A failure here is
            // still reported, though the file has already changed.
            ISKeyStoreManager.getInstance().reloadConfig();
        } catch (Exception e) {
            // Any failure, including a bad base64 string, comes back as a ServiceException.
            throw new ServiceException(e);
        }
    }
}
