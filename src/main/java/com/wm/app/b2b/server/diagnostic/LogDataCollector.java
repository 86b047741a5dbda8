package com.wm.app.b2b.server.diagnostic;

import com.wm.app.audit.AuditException;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Strings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Collects log data for diagnostic collection.
 *
 */
public class LogDataCollector {
    
    /** 
     * Property specifying number of hours worth of audit log 
     * records to return, by default 6
     */
    public static final String DIAG_PROP_LOGPERIOD = "watt.server.diagnostic.logperiod";
    private static final String ZIP_FOLDER_NAME_LOGS = "logs/";
    /** 
     * Gather log data and write it to the zip stream.
     * 
     * @param out zip file OutputStream
     */
    public static synchronized void getLogData(OutputStream out) throws IOException {
        getLogData(out, 0);
    }
    
    /** 
     * Gather log data and write it to the zip stream if maxsize requirement is satisfied. 
     *
     * 
     * @param out zip file OutputStream
     * @param maxSize maximum file size of log file to be included in the zip package
     */
    public static synchronized void getLogData(OutputStream out, long maxSize) throws IOException {
        List<String> filesNotAdded = new ArrayList<String>();
        // Hours of log history, default 6; 0 disables all log collection, including journal and
        // stats logs.
        int logperiod = Integer.getInteger(DIAG_PROP_LOGPERIOD, 6).intValue();
        if (logperiod == 0) return;
        
        // determine the dates to get log files for
        GregorianCalendar today     = new GregorianCalendar();
        GregorianCalendar movingDay = new GregorianCalendar();
        movingDay.add(Calendar.HOUR, (-1 * logperiod));
        Vector<String> dates = new Vector<String>();   
        StringBuffer sb = null;  
    	int curDay      = today.get(Calendar.DAY_OF_YEAR);
    	int curYear     = today.get(Calendar.YEAR);
    	
        // Builds one yyyyMMdd string per day from logperiod hours ago up to today, e.g. a 6-hour
        // period at 03:00 gives yesterday and today; the year test handles periods crossing new
        // year.
        do {
            sb = new StringBuffer();
            sb.append(movingDay.get(Calendar.YEAR));
            sb.append(convert(movingDay.get(Calendar.MONTH) + 1));
            sb.append(convert(movingDay.get(Calendar.DAY_OF_MONTH))); 
            dates.addElement(sb.toString());   
            
            movingDay.add(Calendar.HOUR, (24)); 
        } while (movingDay.get(Calendar.YEAR) < curYear ||
                (movingDay.get(Calendar.YEAR) <= curYear &&
                 movingDay.get(Calendar.DAY_OF_YEAR) <= curDay));   
        
        // get journal log
        ZipOutputStream zipout = (ZipOutputStream)out;
        String logFileName = JournalLog.getLogOption();
        if ( logFileName == null || logFileName.length() == 0 ) {
            logFileName = ZIP_FOLDER_NAME_LOGS+"server.log";
        }

        if(!addFile(zipout, logFileName, maxSize,ZIP_FOLDER_NAME_LOGS))
        {
        	filesNotAdded.add(logFileName);
        }
        
        // get stats logs
        String statsLogFileName = Statistics.getLogFile();
        if ( statsLogFileName == null || statsLogFileName.length() == 0 ) {
            statsLogFileName = ZIP_FOLDER_NAME_LOGS + "stats.log";
        }
        if(!addFile(zipout, statsLogFileName, maxSize,ZIP_FOLDER_NAME_LOGS))
        {
        	filesNotAdded.add(statsLogFileName);
        }
        
        Iterator<String> datesItr = dates.iterator();
        // get logs for period
        String date; 
        while (datesItr.hasNext()) {
            date = datesItr.next();
            // Dated journal logs are expected as <journal name>.<yyyyMMdd> and stats logs as
            // logs/stats<yyyyMMdd>.log; dates whose files do not exist are skipped silently.
            if(!addFile(zipout, logFileName + "." + date,maxSize, ZIP_FOLDER_NAME_LOGS))
            { 
            	filesNotAdded.add(logFileName + "." + date);
            }
            if(!addFile(zipout, ZIP_FOLDER_NAME_LOGS+"stats" + date + ".log", maxSize, ZIP_FOLDER_NAME_LOGS))
            {
            	filesNotAdded.add(ZIP_FOLDER_NAME_LOGS+"stats" + date + ".log");
            }
        }
        // get spy xmlstore log
        addDataDirectLogFiles(zipout, maxSize, filesNotAdded,"spy");
        // get snoop xmlstore log
        addDataDirectLogFiles(zipout, maxSize, filesNotAdded,"snoop");
        
        addEhcacheLogFiles(zipout, maxSize, filesNotAdded);
        
        addProfileLogFiles(zipout, maxSize, filesNotAdded);
        // Audit logs are returned in IData format, convert to string and add to the zip file. 
        // note: the -1 factor gives us the date x hours ago
        GregorianCalendar endCal   = new GregorianCalendar();
        GregorianCalendar startCal = new GregorianCalendar();
        startCal.add(Calendar.HOUR, (-1 * logperiod));
        
        // kk gives hours 1-24, so midnight formats as 24 rather than 00.
        SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        String startDate = sdf.format(startCal.getTime());
        String endDate   = sdf.format(endCal.getTime());
        try { 
            IData[] logRecords;

            // get the service log
            logRecords = AuditLogManager.getAuditLog(Integer.MAX_VALUE, false, startDate, endDate);
            if(!addTempFileToZip(zipout, "service.log", logRecords, maxSize))
            {
            	filesNotAdded.add("service.log");
            }
            
            //	get the service Association log
           logRecords = AuditLogManager.getAuditAssocLog(Integer.MAX_VALUE, false, startDate, endDate);
            if(!addTempFileToZip(zipout, "serviceassoc.log", logRecords, maxSize))
            {
            	filesNotAdded.add("serviceassoc.log");
            }
                       
            // get the error log
            logRecords = AuditLogManager.getErrorLog(Integer.MAX_VALUE, false, startDate, endDate);
            if(!addTempFileToZip(zipout, "error.log", logRecords, maxSize))
            {
            	filesNotAdded.add("error.log");
            }
     
            // get the session log
            logRecords = AuditLogManager.getSessionLog(Integer.MAX_VALUE, false, startDate, endDate);
            if(!addTempFileToZip(zipout, "session.log", logRecords, maxSize))
            {
            	filesNotAdded.add("session.log");
            }
            
            // get the security log
            logRecords = AuditLogManager.getSecurityLog(Integer.MAX_VALUE, false, startDate, endDate);
            if(!addTempFileToZip(zipout, "security.log", logRecords, maxSize))
            {
            	filesNotAdded.add("security.log");
            }
            
            // get the txin log
            logRecords = AuditLogManager.getTxInLog(Integer.MAX_VALUE, false, startDate, endDate);
            
            if(!addTempFileToZip(zipout, "txin.log", logRecords, maxSize))
            {
            	filesNotAdded.add("txin.log");
            }
                  
            // get the txout log
            logRecords = AuditLogManager.getTxOutLog(Integer.MAX_VALUE, false, startDate, endDate); 
            if(!addTempFileToZip(zipout, "txout.log", logRecords, maxSize))
            {
            	filesNotAdded.add("txout.log");
            }
            
            // get the process log
            logRecords = AuditLogManager.getLog("Process Logger", Integer.MAX_VALUE, false, startDate, endDate);
            if(!addTempFileToZip(zipout, "process.log", logRecords, maxSize))
            {
            	filesNotAdded.add("process.log");
            }
            
           	// The warning file is only written when audit logging did not throw, so size skips are
           	// not reported if an AuditException occurs.
           	if(filesNotAdded.size()>0)
           		addErrorFileToZip(zipout,filesNotAdded, maxSize);
           
        } catch(AuditException ae) {
            ae.printStackTrace(); 
        }    
    }

	private static void addDataDirectLogFiles(ZipOutputStream zipout,
			long maxSize, List<String> filesNotAdded,String folderName) throws IOException {
		File folder = new File(DataCollector.RESOURCES.getLogDir(),folderName); 
		if(folder == null || !folder.isDirectory())
			return;			
		    
		// listFiles can return null if the directory cannot be read, which would fail this loop.
		File[] files = folder.listFiles(); 

		for(File file :files ) 
		{
			if(file.isFile())
			{
				if(!addFile(zipout, file, maxSize, ZIP_FOLDER_NAME_LOGS+folderName+'/'))
					filesNotAdded.add(file.getName());
			}
		}
	}

	private static void addEhcacheLogFiles(ZipOutputStream zipout,
			long maxSize, List<String> filesNotAdded) throws IOException {
		File folder = DataCollector.RESOURCES.getLogDir(); 
		if(folder == null || !folder.isDirectory())
			return;			
	    		
		String[] logFiles = folder.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				File tempFile = new File(dir, name); 
				if(tempFile.isFile() && name.toLowerCase().startsWith("ehcache"))
				{
					return true;
				}
				return false; 
			}
		}); 
		
		if(logFiles==null )
			return;
	
		for(String file :logFiles)
		{
				// Joined with "/" rather than File.separator; Java file APIs accept it on Windows
				// as well.
				if(!addFile(zipout, folder.getPath()+"/"+file, maxSize, ZIP_FOLDER_NAME_LOGS))
					filesNotAdded.add(file);
			
		}
		  
		String tclogsFolder = System.getProperty("com.zallador.tc.client.logs.directory");
		if(Strings.isEmpty(tclogsFolder))
			return;
		folder = new File(tclogsFolder); 
		if(folder == null || !folder.isDirectory())
			return;	
		
		String[] tclogs = folder.list();
		if(tclogs==null )
			return;
		
		for(String file :tclogs)
		{
			// Lock files are held open by the client and are not log content.
			if(file.endsWith(".lock"))
				continue;//ignore .lock files
			if(!addFile(zipout, tclogsFolder+"/"+file, maxSize, ZIP_FOLDER_NAME_LOGS+"tc-client-logs/"))
				filesNotAdded.add(file);
		} 
	}
	
	/**
	 * Add logs for profiles - platform.log, sag-osgi.log, wrapper.log
	 */
	private static void addProfileLogFiles(ZipOutputStream zipout,
			long maxSize, List<String> filesNotAdded) throws IOException {
		File folder = DataCollector.RESOURCES.getProfilesLogsDir(); 
		if(folder == null || !folder.isDirectory())
			return;	 		
		
		String[] logFileNames = {"platform.log","sag-osgi.log","wrapper.log"};
		for(String file : logFileNames)
		{
				if(!addFile(zipout, folder.getPath()+"/"+file, maxSize, "profiles/logs/"))
					filesNotAdded.add(file);
			
		}
	}
    /** 
     * Add a temporary log file to the zip file being returned and 
     * return true if the actual audit log to be included into zip file
     * is less than or equal to the maxSize, else return false
     *  
     * @param zos zip file OutputStream
     * @param fname filename
     * @param records records to be written to file 
     * @param maxSize maximum File size of log file to be included in the zip package
     */
    private static boolean addTempFileToZip(ZipOutputStream zos, String fname, IData[] records, long maxSize) throws IOException {
        // 0. protect against null record set from ASM 
        if (records == null || records.length == 0)
            return true;

        // 1. add records set to zip 
        String dir = ZIP_FOLDER_NAME_LOGS.substring(0, ZIP_FOLDER_NAME_LOGS.length()-1);
        File file = createTempFile(dir, fname, records);
        boolean isFileAdded = addFile(zos, file, maxSize, ZIP_FOLDER_NAME_LOGS);
        
        // 2. clean up
        file.delete();
        
        return isFileAdded;    
    } 
    
    
    /** 
     * Add a file to the zip file that contains message about warning(filesnotAdded) to be included into zip file
     *  
     * @param zos zip file OutputStream
     * @param filesNotAdded files that could not be added to zip file
     * @param maxSize maximum size of log file to be included in the zip package
     */
    private static void addErrorFileToZip(ZipOutputStream zos, List<String> filesNotAdded,long maxSize) throws IOException {
    	if (filesNotAdded.size() > 0) {
    		String dir = ZIP_FOLDER_NAME_LOGS.substring(0, ZIP_FOLDER_NAME_LOGS.length()-1);
    		File file = new File(dir, "diagnosticwarning.txt");
    		// The warning message always blames the size limit, although any file listed here was
    		// rejected only for size.
    		PrintWriter pw = new PrintWriter(new FileWriter(file));
    		String msg = "Following log files are not added in the zip file, as it exceeds maximum size specified in bytes - "
    			+ maxSize + ".";
    		pw.println(msg);
    		pw.println(filesNotAdded.toString());
    		pw.flush();
    		// maxSize 0 so the warning file itself is never rejected for size.
    		addFile(zos, file, 0, ZIP_FOLDER_NAME_LOGS);
    		pw.close();
    		file.delete();
    	}  
    } 
    
    /** 
     * Create a temporary file containing the log file records.
     * 
     * @param dir directory of the file
     * @param fname filename
     * @param records records to be written to file 
     */
    private static File createTempFile(String dir, String fname, IData[] records) throws IOException {
        File file = new File(dir, fname);
        PrintWriter pw = new PrintWriter(new FileWriter(file));  
        IDataCursor cur;
        StringBuffer sb = new StringBuffer(); 
        for (IData record : records ) {
            sb.setLength(0);
            cur = record.getCursor();
            while(cur.next()) {
                Object val = cur.getValue(); 
                if(val != null) {
                    if(val instanceof String) {
                        sb.append(val);
                    } else if(val instanceof String[]) {
                        // one line per array element
                        for(String str : (String[])val) {
                            sb.append(str);
                            sb.append('\n');
                        }
                        // Drops the newline after the last element; an empty array would make the
                        // length negative and throw.
                        sb.setLength(sb.length()-1);
                    } else {
                        throw new IOException("Unexpected datatype: " + val.getClass().getName());
                    }
                    // Tab separates fields; whether a trailing tab appears depends on later null
                    // values being skipped.
                    if ( cur.hasMoreData() ) {
                        sb.append('\t');
                    }
                }   
            }
            pw.println(sb.toString());
            cur.destroy();
        }
        pw.close();
        return file;
    } 
    
    /**
     * Read in the contents of the filename and add to the zipstream.
     * return false if the actual file to be included into zip file
     * is greater than the maxSize
     * @param zipout
     * @param filename
     * @throws ZipException
     * @throws IOException
     */
    private static boolean addFile (ZipOutputStream zipout, String filename, long maxSize, String zipFolderName) throws ZipException, IOException {
        File f = new File(filename);
        // Missing files and directories are reported as added, so they never appear in the warning
        // list.
        if (f.exists() && f.isDirectory() == false) {
        	return addFile(zipout, f, maxSize, zipFolderName);
        }  
        return true;
    }
    
    /**
     * Read in the contents of the file and add to the zipstream.
     * return false if the actual file to be included into zip file
     * is greater than the maxSize
     * @param zipout
     * @param file
     * @throws ZipException
     * @throws IOException
     */
    private static boolean addFile (ZipOutputStream zipout, File file,long maxSize, String zipFolderName) throws ZipException, IOException {
    	
         // maxSize 0 means unlimited; a file larger than a positive limit is skipped and false is
         // returned.
         if(file.length()>maxSize && maxSize!=0)
         {
        	 return false;
         }  
        StringBuffer entryName = new StringBuffer(zipFolderName);
        entryName.append(file.getName());
        // Only the file name is kept under the zip folder, so files with the same name from
        // different folders would collide and throw ZipException.
        zipout.putNextEntry(new ZipEntry(entryName.toString()));
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), DiagUtil.BUFFER_SIZE);
        DiagUtil.pipeStreams(bis, zipout, DiagUtil.BUFFER_SIZE);
        zipout.closeEntry();
        // The input stream is not closed if the copy throws.
        bis.close();
        return true;
    } 
    
    // simple utility to convert 1-digit nums to 2
    private static String convert(int value) {
        if (value >= 10) {
            return new Integer(value).toString();   
        } else {
            return "0" + value;
        }    
    }  
    
}
