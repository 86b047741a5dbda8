package com.wm.app.b2b.server.indoubtresolver;

import com.wm.app.b2b.server.indoubtresolver.impl.ProcessingStateValueGetter;

/**
 * A factory for creating processing state objects.
 *
 */
class ProcessingStateFactory implements  IFeatureValueGetterFactory{

    /**
     * Creates a processing state value getter.
     *
     * @see com.wm.app.b2b.server.indoubtresolver.IFeatureValueGetterFactory#create()
     */
    public IFeatureValueGetter create() {
        // Registered under the "TBL_VAL" feature type by ValueGetterManager.
        return(new ProcessingStateValueGetter());
    }

}
