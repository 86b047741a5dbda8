package com.wm.app.log;

import com.wm.app.log.impl.basic.BasicLogManager;
import com.wm.app.log.impl.sc.SCLogManager;

import java.util.Properties;

/**
 * Makes journal log managers: "basic" hands entries straight to the consumers' listeners,
 * "common" passes them as globalized events to log4j loggers.
 */
public class JournalLogFactory {

    public static final String MGR_TYPE = "journal.log.manager.type";
    public static final String MGR_ID = "journal.log.manager.id";
    public static final String MGR_TYPE_BASIC = "basic";
    public static final String MGR_TYPE_COMMON = "common";

    private JournalLogFactory() {
    }

    public static JournalLogManager createManager(Properties props) throws JournalLogException {
        // With no properties, or no type set, the manager is "common".
        String type = props == null ? MGR_TYPE_COMMON : props.getProperty(MGR_TYPE, MGR_TYPE_COMMON);
        // The id may be null; it is passed to the manager as it is.
        String id = props == null ? null : props.getProperty(MGR_ID);
        if (MGR_TYPE_BASIC.equals(type))
            return new BasicLogManager(id);
        if (MGR_TYPE_COMMON.equals(type))
            return new SCLogManager(id);
        // Type names are matched exactly and case-sensitively, so "Basic" or " basic" ends up
        // here.
        throw new JournalLogException("Unknown journal log manager type: " + type);
    }
}
