package com.wm.app.b2b.server.stats.resources;

/**
 * English version of localized message for {@link StatisticsResourceBundle}.
 * @see StatisticsResourceBundle
 */
public class StatisticsResourceBundle_en extends StatisticsResourceBundle {
}
// end of class
