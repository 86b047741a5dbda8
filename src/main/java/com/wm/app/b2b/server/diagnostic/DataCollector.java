package com.wm.app.b2b.server.diagnostic;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.Config;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipOutputStream;

/**
 * Collects diagnostic data such as server configuration, runtime
 * information, JVM status, and log files.
 *
 * The data collector creates a zip file in the server's logs 
 * directory.  Or, the location of the zip file can be 
 * specified in the system property wm.internal.diag.zipdir.  If the zip
 * file cannot be saved to disk, the invoking service gets a
 * <tt>java.io.ByteArrayOutputStream</tt> containing the byte stream.
 *
 */
public class DataCollector {
    private static final String ZIPFILE_BASENAME  = "diagnostics_";   // base part of the name of the zip file that diagnostic data will be returned in
    public  static final Resources RESOURCES = new Resources(Server.getHomeDir(), false);
 
    /** 
     * IS service that provides diagnostic data.  Returns a 
     * BufferedInputStream containing the diagnostic data, and the 
     * name of the zip file.
     *
     * @param pipe contains input params: filename and maxLogSize
     */
    public static synchronized void getDiagnosticData(IData pipe) throws ServiceException {
        try {
            _getDiagnosticData(pipe);
        } catch (Throwable t) {
            Server.logError(t);
            ServiceException se = new ServiceException( t ); 
            throw se;
        }
    }
    
    /**
     * @param pipe contains input params: maxLogSize, filename
     */
    private synchronized static void _getDiagnosticData(IData pipe) throws IOException {
        // open a zip file
        IDataMap pipeline            = new IDataMap(pipe);
        boolean  zip                 = true;
        ZipOutputStream out          = null;
        // Holds the whole output in memory when the zip file cannot be opened or a write to it
        // fails; returned as $diag_bytestream instead of a file stream.
        ByteArrayOutputStream baos   = new ByteArrayOutputStream(); // in case we can't zip
        File logdir                  = null;
        // A non-empty wm.internal.diag.zipdir overrides the server log directory as the place the
        // zip is written.
        String zipdir                = System.getProperty("wm.internal.diag.zipdir");
        if ( zipdir == null || zipdir.length() == 0 ) {
            logdir = Server.getLogDir();
        } else {
            logdir = new File(zipdir);
        }
        File zipfile                 = null;

        String inputFilename = pipeline.getAsNonEmptyString("filename");
        // A null filename yields a generated name; any non-null name is used exactly as given, so
        // the containment check below is what keeps it inside the directory.
        String zipFilename = getZipFileName(inputFilename);

        // if we can't write to the directory or create the file, 
        // return the zip file in a byte[] rather than on disk.
        if ( logdir.canWrite() ) {
            zipfile = new File(logdir, zipFilename);
            // Compares canonical paths, so names with ".." or absolute paths that resolve outside
            // logdir are rejected before any file is created or deleted.
            if ( !isWithinDir(logdir, zipfile) ) {
                throw new IOException("Invalid zip file name: " + zipFilename);
            }
            // Any earlier file of the same name is replaced, not appended to.
            if ( zipfile.exists() ) 
                zipfile.delete();                                
            try {
                // A failure to create or open the file is not fatal; collection falls back to the
                // in-memory stream with zip set to false.
                zipfile.createNewFile();
                out     = new ZipOutputStream(new FileOutputStream(zipfile)); 
            } catch (IOException ioe ) {
                // note: the error is not logged
                zip = false;
            }
        } else {
            zip = false; // the log directory, or its parent, is read-only.  return a byte[]
        }

        // config data
        try {
            if (zip) {
                ConfigDataCollector.getConfigData(zip, out);
            } else {
                ConfigDataCollector.getConfigData(zip, baos);
            }
        } catch (IOException ioe) {
            Server.logError(ioe);
            // Once a zip write fails, zip stays false for every later step, so the remaining data
            // goes to baos and log files are skipped.
            if (zip) {
                // retry into the in-memory stream
                zip = false;
                try {
                    ConfigDataCollector.getConfigData(zip, baos);
                } catch (IOException retryIoe) {
                    Server.logError(retryIoe);
                }
            }
        }
   
        // runtime data
        try {
            if (zip) {
                RuntimeDataCollector.getRuntimeData(zip, out);
            } else {
                RuntimeDataCollector.getRuntimeData(zip, baos);
            }
        } catch (IOException ioe ) {
            Server.logError(ioe);
            if (zip) {
                // retry into the in-memory stream
                zip = false;
                try {
                    RuntimeDataCollector.getRuntimeData(zip, baos);
                } catch (IOException retryIoe) {
                    Server.logError(retryIoe);
                }
            }
        }
               
        // log data
        if (zip) {
            try {
                // A missing maxLogSize becomes 0, which LogDataCollector treats as no size limit.
                long maxSize = pipeline.getAsLong("maxLogSize",0L);

                LogDataCollector.getLogData(out, maxSize);

            } catch ( IOException ioe ) {
                Server.logError(ioe);
            }
        }
                
        if (zip) {
            // The zip must be closed before reopening it for reading, or the stream handed back
            // would lack the central directory.
            out.close();          

            pipeline.put("$diag_zipstream", new BufferedInputStream(new FileInputStream(zipfile), DiagUtil.BUFFER_SIZE));
            pipeline.put("$diag_filename", zipFilename);
        } else {
            baos.flush();
            pipeline.put("$diag_bytestream", baos);
        }    
    } 
    
    private static boolean isWithinDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // Appending the separator keeps a sibling such as "logs2" from matching a base of "logs".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        // The length check rejects a path equal to the directory itself.
        return path.startsWith(base) && path.length() > base.length();
    }

    /** 
     * Print prettied-up header with 'detail' line underneath. For custom
     * data collectors to use.
     * @param writer
     * @param heading
     */
    public static void printHeader(PrintWriter writer, String heading) {
        DiagUtil.printHeader(writer, heading);
    }
    
    /**
     * @param inputFilename
     *            may be null or empty
     * @return the filename that will be used for the zip file
     */
    public static String getZipFileName(String inputFilename) throws UnknownHostException {
        if (inputFilename == null) {
            // Example name: diagnostics_host1_5555_20240101120000.zip, using the host name,
            // watt.server.port (default 5555) and the current time to the second.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String timestamp = sdf.format(new Date());
            StringBuffer sb = new StringBuffer(ZIPFILE_BASENAME);
            sb.append(Config.getLocalHost().getHostName()).append('_');
            sb.append(Config.getProperty("5555", "watt.server.port")).append('_');
            sb.append(timestamp);
            sb.append(".zip");
            return sb.toString();
        } 
        return inputFilename;
    }
}
