/*
 * Turns coded audit values into display text. Each key joins a category prefix to a decimal code,
 * so the caller looks up the prefix plus the number: "STATUS" and 4 give "STATUS4", which maps to
 * "Failed". The class declares no key constants, so callers must build these strings themselves.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

public class AuditDecodeBundle extends B2BListResourceBundle {

    public String getProdComponent() {
        return "S";
    }

    public int getFacility() {
        return 95;
}

    /**
     * Returns the shared static table directly.
     */
    public Object[][] getContents() {
        return contents;
    }
    
    /**
     * Integer.toString gives plain decimal with no padding, so a code is looked up as "TXSTATUS7",
     * not "TXSTATUS07". The STATUS codes are single bits from 1 to 2048, plus four values above
     * 32768: 32769 = 32768 + 1, 32770 = 32768 + 2, 32772 = 32768 + 4 and 32776 = 32768 + 8. A
     * combined value such as 3 has no row. TXSTATUS runs from 1 to 26 without gaps, RESUBMITTABLE
     * turns 0 and 1 into the text "false" and "true", and NULLVALUE has only code 0.
     */
    static final Object[][] contents = {
        // status names
        { "STATUS"+Integer.toString(1), "Started"},
        { "STATUS"+Integer.toString(2), "Ended"},
        { "STATUS"+Integer.toString(4), "Failed"},
        { "STATUS"+Integer.toString(8), "Suspended"},
        { "STATUS"+Integer.toString(16), "Waiting"},
        { "STATUS"+Integer.toString(32), "Cached"},
        { "STATUS"+Integer.toString(64), "Expired"},
        { "STATUS"+Integer.toString(128), "Message"},
        { "STATUS"+Integer.toString(256), "UserData"},
        { "STATUS"+Integer.toString(512), "Too many tries"},
        { "STATUS"+Integer.toString(1024), "Cancelled"},
        { "STATUS"+Integer.toString(2048), "Resumed"},
        { "STATUS"+Integer.toString(32770), "InDoubt"},
        { "STATUS"+Integer.toString(32769), "Rejected"},
        { "STATUS"+Integer.toString(32772), "Retried"},        
        { "STATUS"+Integer.toString(32776), "Activity"},        
    
        // originating system names
        { "SYSTEM"+Integer.toString(1), "IS"},
        { "SYSTEM"+Integer.toString(2), "WF"}, 
      
        // transaction status names
        { "TXSTATUS"+Integer.toString(1), "Start"},
        { "TXSTATUS"+Integer.toString(2), "Stop"},
        { "TXSTATUS"+Integer.toString(3), "Disable"},
        { "TXSTATUS"+Integer.toString(4), "Create"},
        { "TXSTATUS"+Integer.toString(5), "End"},
        { "TXSTATUS"+Integer.toString(6), "Expire"},
        { "TXSTATUS"+Integer.toString(7), "Reset log"},
        { "TXSTATUS"+Integer.toString(8), "Reset logstream"},
        { "TXSTATUS"+Integer.toString(9), "Reset logwriter"},
        { "TXSTATUS"+Integer.toString(10), "Job started"},
        { "TXSTATUS"+Integer.toString(11), "Job restarted"},
        { "TXSTATUS"+Integer.toString(12), "Retry limit"},
        { "TXSTATUS"+Integer.toString(13), "Invoke"},
        { "TXSTATUS"+Integer.toString(14), "Retrieve completed job"},
        { "TXSTATUS"+Integer.toString(15), "Retrieve error"},
        { "TXSTATUS"+Integer.toString(16), "Execute"},
        { "TXSTATUS"+Integer.toString(17), "Job error"},
        { "TXSTATUS"+Integer.toString(18), "Job success"},
        { "TXSTATUS"+Integer.toString(19), "Restart"},
        { "TXSTATUS"+Integer.toString(20), "Expire heuristic"},
        { "TXSTATUS"+Integer.toString(21), "Heuristic retry"},
        { "TXSTATUS"+Integer.toString(22), "Heuristic fail"},
        { "TXSTATUS"+Integer.toString(23), "Job data retrieved"},
        { "TXSTATUS"+Integer.toString(24), "Job data retrieval error"},
        { "TXSTATUS"+Integer.toString(25), "Mapped TID"},
        { "TXSTATUS"+Integer.toString(26), "End oneway"},
        
        // resubmittable flag
        { "RESUBMITTABLE"+Integer.toString(0), "false"},
        { "RESUBMITTABLE"+Integer.toString(1), "true"},
        
        { "NULLVALUE"+Integer.toString(0), "NULL"}
        
    }; 
}
