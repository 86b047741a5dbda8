/*
 * Supplies the US English log texts for the store's damaged data file recovery and data file
 * resize handling as a static ListResourceBundle table. Keys are plain decimal strings "1" through
 * "22", and lookups must match that exact text, e.g. "7" and not "07". Every message uses
 * MessageFormat-style placeholder {0} for the database name and, where present, {1} for the error
 * or the renamed file.
 */
package com.wm.app.store.resources;

import java.util.ListResourceBundle;

/**
 * Defines the English (US) language log messages for the Store component.
 */
public class TSLogMsgs extends ListResourceBundle
{

	 /**
	  * Returns an array of consant messages.
	  * 
	  * @return Object[][] - array of String key, Object value pairs.
	  */
    protected Object[][] getContents() 
	{
	    // Returns the shared static table directly, without copying. Access stays protected as
	    // ListResourceBundle declares it, so callers reach the messages through getString or
	    // getObject rather than through this method.
	    return contents;
	}
    
    // log messages
    static final Object[][] contents = {
        { "1", "Recoverable Error skipped because warnonopen = continue. Db:{0} Error:{1}" },
        { "2", "Recoverable Error encountered but warnonopen = fail. Db:{0} Error:{1}" },
        { "3", "Error deleting damaged data file. Db:{0} Error:{1}" },
        { "4", "Error renaming damaged data file. Db:{0} Error:{1}" },
        { "5", "Error re-creating damaged data file. Db:{0} Error:{1}" },
        { "6", "Damaged data file renamed. Db:{0} renamed:{1}" },
        { "7", "Damaged data file deleted. Db:{0}" },
        { "8", "Damaged data file re-created. Db:{0}" },        
        { "9", "Error during checkDataDevice. Db:{0} Error:{1}" },
        { "10", "Damaged data file detected. Db:{0} Error:{1}" },
        { "11", "Data file resize required. Db:{0}" },
        { "12", "Error cleaning up resized Data file. Db:{0} Error:{1}" },
        { "13", "Error creating resized Data file. Db:{0} Error:{1}" },
        { "14", "Error copying resized Data file. Db:{0}" },
        { "15", "Error renaming original data file. Db:{0} Error:{1}" },
        { "16", "Error closing resized data file. Db:{0} Error:{1}" },
        { "17", "Error renaming resized data file. Db:{0} Error:{1}" },        
        { "18", "Error restoring original data file. Db:{0} Error:{1}" },
        { "19", "Error cleaning up copied Data file. Db:{0} Error:{1}" },
        { "20", "Error closing original Data file. Db:{0} Error:{1}" },
        { "21", "Data file resize completed. Db:{0}" },
        { "22", "Resized Data file recovered. Db:{0}" },
    };
}
