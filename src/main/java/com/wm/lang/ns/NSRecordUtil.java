package com.wm.lang.ns;

/**
 * Changes to document types as a whole.
 */
public class NSRecordUtil
{
    /**
     * Makes a document type publishable with the given event description, or (for null) an
     * ordinary document type again.
     */
    public static void transform(NSRecord record, EventDescription ed)
    {
        if (record == null)
            return;
        // Null makes it an ordinary document type, since isPublishable checks only the event
        // description.
        record.setEventDescription(ed);
    }
}
