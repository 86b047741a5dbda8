/*
 * Factory that returns a new ServiceExecutionValueGetter each time create is called.
 */
package com.wm.app.b2b.server.indoubtresolver;

import com.wm.app.b2b.server.indoubtresolver.impl.ServiceExecutionValueGetter;

class ServiceExecutionFactory implements IFeatureValueGetterFactory {

    public IFeatureValueGetter create(){
        return(new ServiceExecutionValueGetter());
    }
}
