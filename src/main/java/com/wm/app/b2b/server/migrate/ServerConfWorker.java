package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * ServerConfWorker - This is the worker used for server configuration file conversion and filtering
 */

public class ServerConfWorker implements IWorker
{

    private Properties srcProperties;
    private IData userInputs;

    /**
     * preProcess
     * 
     * @param srcFile
     *            File
     * @param inputs
     *            IData
     */
    @Override
    public void preProcess(File srcFile, IData inputs) throws MigrationException
    {
        // load the properties in the src file to the internal
        // Properties object
        srcProperties = MigrationUtil.loadWattProperties(srcFile);
        userInputs = inputs;
    }

    /**
     * postProcess. This method is called when the migration framework has
     * finished copying the src file to the destination file. make use of this
     * hook to do any post processing on the destination file.
     * 
     * @param destFile
     *            File
     */
    @Override
    public void postProcess(File destFile) throws MigrationException
    {

        // load the properties in the destination file to a
        // Properties object
        Properties destProperties = MigrationUtil.loadWattProperties(destFile);

        // compile on-the-fly
        String value = srcProperties.getProperty("watt.server.compile");

        // If the value is "", replace it with the value from the destination properties
        if (value != null && value.trim().length() != 0) {
          destProperties.put("watt.server.compile", value);
        }

        // Check if we need to skip extendedSettingsList
        InstallationData installationData = MigrationApp
            .getUserFeedbackProvider().getInstallationData();
        // On an over-install, the destination extendedSettingsList is left as loaded and not
        // merged with the source.
        if (!installationData.isOverInstall()) {
          value = srcProperties.getProperty("watt.server.extendedSettingsList");

          // If the value is "", skip it because it is not needed.
          if (value != null && value.trim().length() != 0) {
             
              String extendedSettings = destProperties.getProperty("watt.server.extendedSettingsList");
              if (extendedSettings != null && extendedSettings.trim().length() != 0) {
                 // empty tokens are dropped by cleanExtendedSettings, so an extra separator is harmless
                 value = extendedSettings + ";" + value;
              }
              
              value = cleanExtendedSettings(value);
             
              destProperties.put("watt.server.extendedSettingsList", value);
          }
        }

        // Retreive the config properties present and set it explicitly here
        IDataCursor cur = userInputs.getCursor();
        // User-supplied property values are applied last, so they override both merged and source
        // values.
        Values propValues = (Values) IDataUtil.get(cur, "migrateCfgPropVals");
        if (propValues != null)
        {
          for (Enumeration<?> en=propValues.keys(); en.hasMoreElements();)
          {
            String key = (String) en.nextElement();
            destProperties.put(key, propValues.getString(key));
          }
        }

        // log all the changes
        logChanges(destProperties);

        // write out the changes to the destination file
        try
        {
          MigrationUtil.saveWattProperties(destFile, destProperties);
        }
        catch (IOException ex)
        {
          throw new MigrationException(ex);
        }
    }

    /**
     * Logs the changes made to the specific properties file
     * 
     * @param destProperties
     *            The destination properties compared against the source properties
     */
    private void logChanges(Properties destProperties)
    {
        // Only keys present in the destination are compared, so a source-only property is never
        // logged.
        for ( Object temp : destProperties.keySet()) {
            String tempStr = (String) temp;
            logStringChange(tempStr, srcProperties.getProperty(tempStr), destProperties.getProperty(tempStr));
        }
    }

    /**
     * checks if the property value has changed and logs a message if it has.
     * 
     * @param propName
     *            the name of the property to compare
     * @param value1
     *            The source property value
     * @param value2
     *            The destination property value
     */
    private void logStringChange(String propName, String value1, String value2)
    {
        // handle nulls
        value1 = value1 == null ? "" : value1;
        value2 = value2 == null ? "" : value2;

        // compare
        if (!value1.equals(value2))
        {
            MigrationUtil.recordMessage("cmdMigrationDriverPropertyChange",
                    new Object[] { propName, value1.equals("") ? null : value1,
                            value2 });
        }
    }
    
    /**
     * cleans up extendedSettingsList property list, handling duplicates
     * for example:  before:watt.c8y.pub.medStoreOnlyOnFailure=false;watt.c8y.pub.medStoreOnlyOnFailure=false
    *                after: watt.c8y.pub.medStoreOnlyOnFailure=false
     * 
     * @param value
     *            the extended settings list string with duplicates
     */
    private String cleanExtendedSettings(String value)
    {
       if (value == null)
       {
         return value;
       }

       ArrayList<String> propList = new ArrayList<String>();
       
        // find all the unique extendedSettings names
        StringTokenizer st = new StringTokenizer(value, ";");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // Deduplication matches whole name=value tokens. The same name with two different
            // values keeps both entries.
            if(!propList.contains(token)) {
                propList.add(token);
            }
        }
        
        //rebuild extendedSettings with no dups
        String newExtendedSettingsValue = "";
        for(String propKey : propList) {
            newExtendedSettingsValue += propKey + ";";
        }
              
        return newExtendedSettingsValue;
    }

}
