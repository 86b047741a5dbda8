package com.wm.app.b2b.server.stats.resources;

import java.util.ListResourceBundle;

/**
 * Message catalog for uptime text; argument {0} is the day count and {1} to {3} are hours, minutes
 * and seconds.
 */
public class StatisticsResourceBundle extends ListResourceBundle {

    /** 
     * Implementation of ListResourceBundle abstract method
     * @see java.util.ResourceBundle#getContents()
     * @see java.util.ListResourceBundle#getContents()
     * @return list of [key,value] pairs
     */
    public Object[][] getContents() {
        return contents;
    }

    //----------------------------------------------------------------------
    // Message Catalog
    //     [key, message] Arrays
    //     
    //----------------------------------------------------------------------
    static final Object[][] contents = {

        {"UptimeFormatDays", "{0} days {1}h:{2}m:{3}s" },
        {"UptimeFormatDay", "{0} day {1}h:{2}m:{3}s" },
        {"UptimeFormatNoDay", "{1}h:{2}m:{3}s" }
    };
 
}
// end of class
