package com.wm.app.b2b.server.globalvariables;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.globalvariables.resources.GlobalVariablesExceptionBundle;
import com.wm.data.IData;
import com.wm.passman.PasswordManagerException;
import com.wm.util.GlobalVariables;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * This class provides all the methods required for 
 * listing global variables  from the globalVariables.cnf file. 
 * 
 *
 */
public class GlobalVariablesManager{
    private static GlobalVariablesManager instance;

    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    private GlobalVariables globalVariables = null;
    private String configFile = null;

    /**
     * The config path is rootDir/config/globalVariables.cnf, joined with the platform file
     * separator; loading happens here, so a bad file fails construction.
     */
    private GlobalVariablesManager(File rootDir) throws IOException, PasswordManagerException {
        globalVariables = GlobalVariables.getInstance();
        StringBuilder sb = new StringBuilder();
        configFile = sb.append(rootDir).append(FILE_SEPARATOR).append("config").append(FILE_SEPARATOR).append("globalVariables.cnf").toString();
        loadCnfFile();
    }

    /**
     * Only the first call builds the instance; later calls, including a later initializeOffline,
     * are ignored until shutdown clears it.
     */
    public synchronized static void initialize() throws IOException, PasswordManagerException {
        if (null == instance) {
            instance = new GlobalVariablesManager(Server.getHomeDir());
        }
    }
    
    public synchronized static void initializeOffline(File rootDir) throws IOException, PasswordManagerException {
		if (null == instance) {
			instance = new GlobalVariablesManager(rootDir);
			// The outbound password setup runs only when this call creates the instance, and only
			// after the file has been loaded.
			OutboundPasswordAdministrator.initWithAbsolutePathnames(new File(rootDir, "config"));
		}
	}

    /**
     * Returns null before initialize or initializeOffline, and after shutdown.
     */
    public synchronized static GlobalVariablesManager getInstance() {
        return instance;
    }

    /**
     * Load the globalVariables.cnf file and populate the
     * in-memory global variables 
     * 
     * @throws IOException
     *             File read exception
     * @throws PasswordManagerException
     *             Password decrypt error
     */
    private void loadCnfFile() throws IOException, PasswordManagerException {
        File configFile = new File(this.configFile);
        // An empty or missing file is never parsed; it is created empty instead, so the next start
        // takes this branch again.
        if (configFile.length() != 0 && configFile.exists()) {
            IData globalVariables;
            IDataXMLCoder coder = new IDataXMLCoder();
            globalVariables = coder.readFromFile(configFile);
            if (globalVariables != null) {
                populateGlobalVariables(globalVariables);
            }
        }else{
            configFile.createNewFile();
        }
    }
    
    /**
     * Populate the in-memory global variables from IData input
     * 
     * @param idata
     *            IData of global variables
     * @throws IOException 
     *            File read exception
     * @throws PasswordManagerException 
     *            Password decrypt error
     */
    public void populateGlobalVariables(IData idata) throws IOException, PasswordManagerException{
        IDataMap idataMap = new IDataMap(idata);
        // Entries outside a "globalVariables" array are ignored; a missing array leaves the
        // in-memory store unchanged.
        IData[] glList = idataMap.getAsIDataArray("globalVariables");
        if (glList != null) {
            for (IData gv : glList) {
                IDataMap gvMap = new IDataMap(gv);
                String key = gvMap.getAsString("key");
                String value = gvMap.getAsString("value");
                // Values come from the file as stored, so putFromFile, not put, is used to load
                // them.
                boolean isSecure = gvMap.getAsBoolean("isSecure");
                globalVariables.putFromFile(key, value, isSecure);
            }
        }
    }
    
    /**
     * Return all the global variables as an IData object
     */
    public IData getGlobalVariables() {
        IDataMap dataMap = new IDataMap();
        dataMap.put("globalVariables", listGlobalVariables());
        return dataMap.getIData();
    }

    /**
     * Return the list of key-value entries of the global variables
     * as an array of IData objects.
     * 
     * @return array of global variables
     */
    public IData[] listGlobalVariables() {
        // The array is sized from size() before keys are listed; both must reflect the same
        // contents or slots stay null or overflow.
        IData[] iDataGlobalVariables = new IData[globalVariables.size()];
        String[] keyList = globalVariables.listKeys();
        int i=0;
        for(String key: keyList){
            GlobalVariables.GlobalVariableValue valObj = globalVariables.get(key);
            IDataMap globalVariable = new IDataMap();
            globalVariable.put("key", key);
            globalVariable.put("value", valObj.getValue());
            // isSecure is written as the string "true" or "false", which is what
            // populateGlobalVariables reads back through getAsBoolean.
            globalVariable.put("isSecure", Boolean.toString(valObj.isSecure()));
            iDataGlobalVariables[i] = globalVariable.getIData() ;
            i++;
        }
        return iDataGlobalVariables;
    }
    
    /**
     * Add a global variable.  
     * 
     * @param key
     *            key for global variable
     * @param value
     *            value for global variable
     * @param isSecure
     *            if value is secure
     * @throws PasswordManagerException
     *             Password encrypt error
     * @throws IOException 
     *             File write exception
     * @throws GlobalVariablesException
     *             Existing global variable exception
     */
    public void addGlobalVariable(String key, String value, boolean isSecure) throws PasswordManagerException, IOException, GlobalVariablesException{
        isKeyEmpty(key);
        
        // A secure variable may have an empty value, and null becomes "" so the length check below
        // does not fail on it; a plain variable needs a non-empty value.
        if(!isSecure){
            isValueEmpty(value);            
        }else if(null == value){
            value = "";
        }
        
        validateKeyForInvalidChars(key);
        validateKeyValueLength(key,value);
        // Duplicates are rejected before anything is stored or written.
        if(this.globalVariables.get(key) != null){
            throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,
                    GlobalVariablesExceptionBundle.ERROR_GL_ALREADY_EXISTS, null, new Object[] { key });
        }
        
        saveGlobalVariable(key, value, isSecure);
    }
    
    /**
     * Edit a global variable. The field "isSecure" value cannot be edited   
     * 
     * @param key
     *            key for global variable
     * @param value
     *            value for global variable
     * @param isSecure
     *            whether value is secure
     * @throws PasswordManagerException
     *             Password encrypt error
     * @throws IOException 
     *             File write exception
     * @throws GlobalVariablesException
     *             Global variable values cannot be edited error 
     */
    public void editGlobalVariable(String key, String value, boolean isSecure) throws IOException, PasswordManagerException, GlobalVariablesException{  
        // Unlike add, edit does not check for empty key or value, so a null key or value fails
        // inside these validators rather than with a bundle error.
        validateKeyForInvalidChars(key);
        validateKeyValueLength(key,value);
        GlobalVariables.GlobalVariableValue valObj;
        valObj = this.globalVariables.get(key);
        if(valObj == null){
            throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,GlobalVariablesExceptionBundle.ERROR_GL_DOES_NOT_EXIST, null, new Object[] { key });
        }
        // The secure flag passed in must match the stored one; a change is refused rather than
        // applied.
        if(valObj.isSecure() != isSecure){
            throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,GlobalVariablesExceptionBundle.ERROR_SECURE_NOT_EDITABLE, null);
        }
        saveGlobalVariable(key, value, isSecure);
    }
    
    /**
     * Add a global variable value in globalVariables.cnf.
     * 
     * @param key
     *            key for global variable
     * @param value
     *            value for global variable
     * @param isSecure
     *            whether value is secure
     * @throws PasswordManagerException
     *             Password encrypt error
     * @throws IOException 
     *             File write exception
     */
    private void saveGlobalVariable(String key, String value, boolean isSecure) throws PasswordManagerException, IOException{
        // The in-memory store is updated first, then the whole set is rewritten; if the write
        // fails the memory copy keeps the new value.
        this.globalVariables.put(key, value, isSecure);
        saveSettings();
    }

    /**
     * Remove the global variable from globalVariables.cnf.
     * 
     * @param key
     *            key for global variable
     * @throws PasswordManagerException
     *             Password error
     * @throws IOException 
     *             File write exception
     * @throws GlobalVariablesException
     *             Could not remove global variable
     */
    public void removeGlobalVariable(String key) throws IOException, PasswordManagerException, GlobalVariablesException {
        // The entry is removed from memory before the file is rewritten; an unknown key changes
        // nothing and writes nothing.
        GlobalVariables.GlobalVariableValue valObj = this.globalVariables.remove(key);
        if(null == valObj){
            throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,
                    GlobalVariablesExceptionBundle.ERROR_GL_DOES_NOT_EXIST, null, new Object[] { key });
        }
        saveSettings();     
    }
    
    /**
     * Get the global variable's value.
     * 
     * @param key
     *            key for global variable
     * @return GlobalVariableValue value of global variable
     * @throws PasswordManagerException
     *             Password decrypt error
     * @throws GlobalVariablesException
     *             Global variable not found
     */
    public GlobalVariables.GlobalVariableValue getGlobalVariableValue(String key) throws PasswordManagerException, GlobalVariablesException {
        GlobalVariables.GlobalVariableValue valObj = this.globalVariables.get(key);
        if(null == valObj){
            throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,GlobalVariablesExceptionBundle.ERROR_GL_DOES_NOT_EXIST, null, new Object[] { key });
        }
        return valObj;
    }
    
    public boolean globalVariableExists(String key){
        return this.globalVariables.keyExists(key);
    }
        
    /**
     * Save the updated list of global variables
     * 
     * @throws IOException 
     *             File write exception
     */
    private void saveSettings() throws IOException {
        // Rewrites the whole file from the current in-memory list, not just the changed entry.
        IDataXMLCoder coder = new IDataXMLCoder();
        File configFile = new File(this.configFile); 
        coder.writeToFile(configFile,this.getGlobalVariables());
    }
    
    /**
     * Calling this when no instance exists throws a NullPointerException on instance.
     */
    public static void shutdown(){
        GlobalVariables.shutdown();
        instance.globalVariables = null;
        instance.configFile = null;
        instance = null;
    }

    /**
     * Both limits are 255 characters inclusive; 255 passes, 256 fails, and the key is checked
     * before the value.
     */
    private void validateKeyValueLength(String key, String value) throws GlobalVariablesException {
        if(key.length() > 255){
            throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,GlobalVariablesExceptionBundle.ERROR_KEY_LENGTH, null);
        }
        if(value.length() > 255){
            throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,GlobalVariablesExceptionBundle.ERROR_VALUE_LENGTH, null);
        }
    }

    /**
     * The pattern is a regex alternation of single characters, so replaceFirst changes the string
     * exactly when at least one listed character is present.
     */
    private void validateKeyForInvalidChars(String oldString) throws GlobalVariablesException {
        String invalidCharactres = "\\?|\\~|`|\\!|@|#|\\$|\\%|\\^|\\&|\\*|\\(|\\)|\\-|\\+|=|\\{|\\}|\\||\\[|\\]|\\\\|:|\"|;|\'|\\<|\\>|,|/";
        String newString = oldString.replaceFirst(invalidCharactres, "");
        if(!oldString.equals(newString)){
            // The argument lists the same characters for the message's {0} placeholder; keep it in
            // step with the pattern above.
            throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,GlobalVariablesExceptionBundle.ERROR_INVALID_CHARS, null, new Object[] {"? ~ ` ! @ # $ % ^ & * ( ) - + = { } | [ ] \\ : \" ; ' < > , /" });
        }
    }

    private void isKeyEmpty(String key) throws GlobalVariablesException {
        if (null == key || key.length() == 0)
            throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,
                    GlobalVariablesExceptionBundle.ERROR_KEY_NULL, null);
    }
    
    private void isValueEmpty(String value) throws GlobalVariablesException {
        if (null == value || value.length() == 0)
            throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,
                    GlobalVariablesExceptionBundle.ERROR_VALUE_NULL, null);
    }


}
