package com.wm.app.b2b.server.diagnostic;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/** 
* Interface an object must implement to return diagnostic configuration, 
* runtime, or configuration files.  A diagnostic data collector registers 
* itself as a data collection plug-in with the server, and specifies with 
* a property the collector should implement, ConfigurationFiles, ConfigurationData,
* or RuntimeData.
*/
// Java Doc SKIP 
public interface IDiagnosticData {

    /**
     * Get any non-file (non-"information") type of configuration data.  
     * Configuration data types could be this list of installed packages, 
     * server extension information, etc.  Data should be written to the
     * PrintWriter as simple line-based stream. 
     * 
     * @param writer The writer to which the configuration data should be written.
     */
    String getConfigData(PrintWriter writer);
   
    /**
     * Get any configuration file.  If the collector implements this method, then
     * it should explicitly not implement the getConfigData(PrintWriter) method.
     * Implementers may wish to capture this names of the files to which the data
     * was written in order to return that information for the getCompletionInfo()
     * method.
     * 
     * @param zos OutputStream the stream to write to.
     * @return a String containing collection instructions, or an empty String.
     */
    String getConfigFile(OutputStream zos) throws IOException;
   
    /**
     * Get any runtime data.  Data should be written to the PrintWriter as simple 
     * line-based stream.  
     * 
     * @param writer The writer to which the configuration data should be written.
     * @return a String containing collection instructions, or an empty String.
     */
    String getRuntimeData(PrintWriter writer);
}
