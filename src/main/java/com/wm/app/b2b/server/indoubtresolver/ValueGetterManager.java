package com.wm.app.b2b.server.indoubtresolver;

import java.util.HashMap;

/**
 * Maps feature type names to factories; a decision tree node looks up its getter here by its
 * feature name.
 */
public class ValueGetterManager {

    /**
     * Lazily created with no synchronization, so two threads racing on first use may each build an
     * instance.
     */
    private static ValueGetterManager _instance;

    private HashMap _valueGetterRegistry;

    private ValueGetterManager() {
        super();
        _valueGetterRegistry = new HashMap(5);
        // The built-in types are registered first; a later register call with the same name
        // replaces them.
        registerFeatureValueGetter("SVC_EXEC", new ServiceExecutionFactory());
        registerFeatureValueGetter("TBL_VAL", new ProcessingStateFactory());

    }

    public static ValueGetterManager getInstance(){

        // The first call builds the registry, and later calls reuse it.
        if(_instance == null){
            _instance = new ValueGetterManager();
        }
        return(_instance);
    }

    public IFeatureValueGetter createValueGetter(String featureType){
        IFeatureValueGetter fvg = null;
        IFeatureValueGetterFactory fFactory = (IFeatureValueGetterFactory)_valueGetterRegistry.get(featureType);
        // An unknown feature type yields null, and that node's getValue then returns null.
        if(fFactory != null){
            fvg = fFactory.create();
        }
        return(fvg);
    }

    /**
     * Register your own implementation of the IFeatureValueGetter to compute
     * nodes in your decision tree.
     *
     * @param featureType This is typed to classname or coded value that
     *        is specified when the feature is defined.
     *
     * @param fFactory This is your IFeatureValueGetterFactory
     *        implementation that works with your IFeatureValueGetter
     *        implementation.
     *
     */
    public void registerFeatureValueGetter(String featureType, IFeatureValueGetterFactory fFactory) {
        _valueGetterRegistry.put(featureType, fFactory);
    }

}
