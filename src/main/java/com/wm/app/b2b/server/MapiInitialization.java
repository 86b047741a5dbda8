/*
 * Switches a monitoring feature on or off by setting JVM system properties and then saving the
 * server configuration. Switching on first chooses a provider URL: the
 * watt.server.optimize.jms.server.url property if it is set and non-empty, otherwise one built
 * from the broker transport factory's host and name. With a URL, initializeProperties sets the
 * provider properties and turns the monitoring flag on. A missing factory, a blank host or name,
 * or an exception sets the flag to "false" and logs an error, and Server.saveConfiguration still
 * runs in the finally block.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.util.JournalLogger;

import java.io.IOException;

public  class  MapiInitialization {

  public static void switchOnMAPIInitialization() {
            try {
                String  mapiJmsUrl = System.getProperty("watt.server.optimize.jms.server.url");
                BrokerTransportFactory transFac = (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
                if ( transFac != null) {
                    // Only an unset or empty property falls back to the broker's host and name.
                    if ( mapiJmsUrl == null || mapiJmsUrl.isEmpty() ) {
                        String jmsHost = transFac.getBrokerHost();
                        String jmsServerName = transFac.getBrokerName();
                        // If either part is null or empty no URL can be built, so monitoring is
                        // forced off.
                        if ((jmsHost == null) || (jmsServerName == null) || (jmsHost.length() == 0) || (jmsServerName.length() == 0)) {
                          System.setProperty("watt.server.optimize.monitoring", "false");
                          JournalLogger.logError(46, 25, mapiJmsUrl);
                        } else {
                            // format broker host and name as a URL
                            StringBuffer jmsurl = new StringBuffer();
                            jmsurl.append( "broker://" );
                            jmsurl.append(jmsHost);
                            jmsurl.append('/');
                            jmsurl.append(jmsServerName);
                            mapiJmsUrl = jmsurl.toString();
                            initializeProperties(mapiJmsUrl);
                        }
                      }  else {
                            initializeProperties(mapiJmsUrl);
                      }
                 } else {
                    JournalLogger.logError(48, 25);
                   System.setProperty("watt.server.optimize.monitoring", "false");
                 }
            } catch(Exception ex) {
                JournalLogger.logError(47, 25, ex);
                System.setProperty("watt.server.optimize.monitoring", "false");
            } finally{
                try{
                  // An IOException from saving is ignored, so the property changes above still
                  // hold in this JVM.
                  Server.saveConfiguration();
                }catch(IOException ex){}
            }
      }
   
  public static void switchOffMAPIInitialization() {
    // examining current setting
    try {
      // Boolean.getBoolean is true only when the property equals "true" ignoring case;
      // configuration is saved only when monitoring was on.
      boolean doMonitoring = Boolean.getBoolean("watt.server.optimize.monitoring");
      if (doMonitoring) {
        System.setProperty("watt.server.optimize.monitoring", "false");
        Server.saveConfiguration();
        JournalLogger.logDebug(52, 25);
      }
    } catch (Exception ex) {
      JournalLogger.logError(53, 25, ex);
    } 
   
  }
   
  /**
   * @param jmsUrl
   */
  private static void initializeProperties(String jmsUrl) {
   // Both property spellings get the same URL. The monitoring flag is set last, after the URL is
   // logged.
   System.setProperty("MAPI.JNDI.PROVIDER.URL",jmsUrl);
   System.setProperty("mapi.jms.provider.url", jmsUrl);
   System.setProperty("MAPI.EVENT.QUEUE.SIZE", "100000");
   JournalLogger.logInfo(45, 25, jmsUrl);
   System.setProperty("watt.server.optimize.monitoring", "true");
  }
}
