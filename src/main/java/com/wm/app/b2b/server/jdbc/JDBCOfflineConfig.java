package com.wm.app.b2b.server.jdbc;

import com.wm.app.b2b.server.resources.JDBCOfflineConfigBundle;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.codec.Base64;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The JDBC configuration files of a server, read and written without the server running:
 * config/jdbc/function/&lt;alias&gt;.xml (functional aliases and the pool each uses),
 * config/jdbc/pool/&lt;alias&gt;.xml (URL, user, password, driver alias) and
 * config/jdbc/driver/&lt;alias&gt;.xml (driver class). A pool password is written encoded; the
 * server moves it into its password store when it reads the pool.
 */
public class JDBCOfflineConfig {

    static final String FUNCTION_DIR = "config/jdbc/function";
    static final String POOL_DIR = "config/jdbc/pool";
    static final String DRIVER_DIR = "config/jdbc/driver";

    private static File gServerDir;
    private static boolean gCreate;
    private static final Hashtable<String, JDBCOfflineConfigData> gFunctions = new Hashtable<String, JDBCOfflineConfigData>();

    private JDBCOfflineConfig() {
    }

    /**
     * Works on the server in serverDir; with create, missing configuration folders are made.
     */
    public static synchronized void init(File serverDir, boolean create) {
        gServerDir = serverDir;
        gCreate = create;
        gFunctions.clear();
        if (create) {
            dir(serverDir, FUNCTION_DIR).mkdirs();
            dir(serverDir, POOL_DIR).mkdirs();
            dir(serverDir, DRIVER_DIR).mkdirs();
        }
    }

    private static File dir(File serverDir, String path) {
        return new File(serverDir, path.replace('/', File.separatorChar));
    }

    /**
     * Reads every functional alias with the pool and driver it uses; aliases without a pool are
     * left out.
     */
    public static synchronized void loadAllJDBCFunctions() throws IOException {
        if (gServerDir == null)
            throw new IllegalStateException(JDBCOfflineConfigData.message(JDBCOfflineConfigBundle.NOT_INITALIZED, null));
        gFunctions.clear();
        File[] files = dir(gServerDir, FUNCTION_DIR).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (!files[i].isFile() || !files[i].getName().toLowerCase().endsWith(".xml"))
                continue;
            IJDBCFunctionConfig fc = loadFnConfig(files[i]);
            String pool = fc.getConnPoolAlias();
            if (pool == null || pool.length() == 0)
                continue;
            JDBCOfflineConfigData d = loadPool(pool);
            if (d == null)
                continue;
            d.setFuncAliases(fc.getName());
            d.setJDBCFunctionConfig(fc);
            gFunctions.put(fc.getName(), d);
        }
    }

    /** The configurations loaded, one JDBCOfflineConfigData per functional alias. */
    public static Enumeration getJDBCFunctions() {
        return gFunctions.elements();
    }

    public static JDBCOfflineConfigData getJDBCFunction(String alias) {
        return alias == null ? null : gFunctions.get(alias);
    }

    /** Reads one functional alias file. */
    public static IJDBCFunctionConfig loadFnConfig(File f) throws IOException {
        if (!f.exists())
            throw new FileNotFoundException(JDBCOfflineConfigData.message(JDBCOfflineConfigBundle.MISSING_FUNC_CFG_FILE, f.getPath()));
        IData data = new IDataXMLCoder().readFromFile(f);
        JDBCFunctionConfig fc = new JDBCFunctionConfig();
        fc.setFromData(data);
        return fc;
    }

    private static JDBCOfflineConfigData loadPool(String pool) throws IOException {
        File pf = new File(dir(gServerDir, POOL_DIR), pool + ".xml");
        if (!pf.isFile())
            return null;
        IData p = new IDataXMLCoder().readFromFile(pf);
        IDataCursor c = p.getCursor();
        JDBCOfflineConfigData d = new JDBCOfflineConfigData(gServerDir);
        d.setAlias(pool);
        d.setDbURL(IDataUtil.getString(c, "dbURL"));
        d.setUsername(IDataUtil.getString(c, "userid"));
        Object pw = IDataUtil.get(c, "pswd");
        if (pw instanceof byte[] && ((byte[]) pw).length > 0)
            d.setPwd(new String(Base64.decode((byte[]) pw), "UTF-8"));
        Object min = IDataUtil.get(c, "minConns");
        Object max = IDataUtil.get(c, "maxConns");
        if (min instanceof Integer)
            d.setMinConns(((Integer) min).intValue());
        if (max instanceof Integer)
            d.setMaxConns(((Integer) max).intValue());
        d.setDescription(IDataUtil.getString(c, "description"));
        String driverAlias = IDataUtil.getString(c, "driverAlias");
        c.destroy();
        d.setDriverAlias(driverAlias);
        if (driverAlias != null) {
            File df = new File(dir(gServerDir, DRIVER_DIR), driverAlias + ".xml");
            if (df.isFile()) {
                IData dd = new IDataXMLCoder().readFromFile(df);
                IDataCursor dc = dd.getCursor();
                String cls = IDataUtil.getString(dc, "jdbcDriver");
                dc.destroy();
                if (cls != null)
                    d.setDriverClassName(cls);
            }
        }
        return d;
    }

    /**
     * Writes the pool, its driver (when the driver has no file yet) and each of its functional
     * aliases, pointed at the pool, under serverDir.
     */
    public static synchronized void saveConfiguration(String serverDir, JDBCOfflineConfigData cfg) throws IOException {
        File sd = new File(serverDir);
        File poolDir = dir(sd, POOL_DIR);
        File driverDir = dir(sd, DRIVER_DIR);
        File fnDir = dir(sd, FUNCTION_DIR);
        poolDir.mkdirs();
        driverDir.mkdirs();
        fnDir.mkdirs();

        IData pool = IDataFactory.create();
        IDataCursor c = pool.getCursor();
        c.insertAfter("alias", cfg.getAlias());
        c.insertAfter("minConns", Integer.valueOf(cfg.getMinConns()));
        c.insertAfter("maxConns", Integer.valueOf(cfg.getMaxConns()));
        c.insertAfter("expireTime", Integer.valueOf(60000));
        c.insertAfter("dbURL", cfg.getDbURL());
        c.insertAfter("userid", cfg.getUsername());
        String pw = cfg.getPwd();
        c.insertAfter("pswd", Base64.encode((pw == null ? "" : pw).getBytes("UTF-8"), false));
        c.insertAfter("driverAlias", cfg.getDriverAlias());
        c.insertAfter("description", cfg.getDescription());
        c.destroy();
        new IDataXMLCoder().writeToFile(new File(poolDir, cfg.getAlias() + ".xml"), pool);

        if (cfg.getDriverAlias() != null) {
            File df = new File(driverDir, cfg.getDriverAlias() + ".xml");
            if (!df.exists() && cfg.getDriverClassName() != null) {
                IData drv = IDataFactory.create();
                IDataCursor dc = drv.getCursor();
                dc.insertAfter("alias", cfg.getDriverAlias());
                dc.insertAfter("jdbcDriver", cfg.getDriverClassName());
                dc.insertAfter("maxConns", Integer.valueOf(0));
                dc.insertAfter("description", cfg.getDriverAlias());
                dc.destroy();
                new IDataXMLCoder().writeToFile(df, drv);
            }
        }

        String[] fns = cfg.getFuncAliasList();
        for (int i = 0; i < fns.length; i++) {
            File ff = new File(fnDir, fns[i] + ".xml");
            JDBCFunctionConfig fc = new JDBCFunctionConfig();
            if (ff.isFile())
                fc.setFromData(new IDataXMLCoder().readFromFile(ff));
            else
                fc.setName(fns[i]);
            fc.setConnPoolAlias(cfg.getAlias());
            new IDataXMLCoder().writeToFile(ff, fc.getAsData());
        }
    }
}
