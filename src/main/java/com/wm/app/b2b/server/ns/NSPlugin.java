package com.wm.app.b2b.server.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;

/**
 * The NSPlugin class is an object containing plugin information that
 * stores and retrieves itself to and from an IData object. This is 
 * used to store a namespace plugin config entry in the server configuration
 * IData.
 * @exclude
 */
public class NSPlugin implements IDataPortable {
    /**
     * This key is used both when writing and when reading the entry, so the two must stay equal
     * for a round trip.
     */
    public static final String KEY_FACTORY_CLASS = "FACTORY_CLASS"; 
    String factoryClass;
    
    public void setFactoryClass( String className ) {
        this.factoryClass = className;
    }
    
    public String getFactoryClass() {
        return this.factoryClass;
    }
    

    /**
     * @see com.wm.data.IDataPortable#getAsData()
     */
    public IData getAsData() {
        Object[][] o = { { KEY_FACTORY_CLASS, factoryClass } };
        return IDataFactory.create(o);
    }
   
    /**
     * @see com.wm.data.IDataPortable#setFromData(com.wm.data.IData)
     */
    public void setFromData(IData values) {
        // A null input leaves the current factory class unchanged. A present IData without the key
        // sets it to null.
        if (values == null) {
            return;
        };
        IDataCursor ic = values.getCursor(); 
        setFactoryClass( IDataUtil.getString( ic, KEY_FACTORY_CLASS ) ); 
        ic.destroy();
    }  
}
