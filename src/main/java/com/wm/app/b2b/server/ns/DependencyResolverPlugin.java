package com.wm.app.b2b.server.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;

/**
 * Plugs a DependencyResolver into system
 */
public class DependencyResolverPlugin implements IDataPortable {
	
	/**
	 * The IData key under which the resolver class name is stored.
	 */
	public static final String DEPENDENCY_RESOLVER_CLASS		= "DEPENDENCY_RESOLVER_CLASS";		 

    String resolverClass;

	public void setResolverClass( String className) {
		resolverClass = className;
	}

	public String getResolverClass() {
		return resolverClass;
	}

    public IData getAsData() {
        // creates an IData object from this plugin.
        Object[][] o = {
							{DEPENDENCY_RESOLVER_CLASS		, resolverClass}
					   };

        return IDataFactory.create(o);
    }

    public void setFromData(IData values) {
        // fills in the attributes of this plugin from an IData object.
        if (values == null)
            return;

        IDataCursor ic = values.getCursor();
        
        // If the key is absent, the class name is set to null.
        setResolverClass(IDataUtil.getString(ic, DEPENDENCY_RESOLVER_CLASS));

        ic.destroy();
    }
}
