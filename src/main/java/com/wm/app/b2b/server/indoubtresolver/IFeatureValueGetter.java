package com.wm.app.b2b.server.indoubtresolver;

import com.wm.app.b2b.server.indoubtresolver.exceptions.ValueRetrievalException;

import java.util.HashMap;

public interface IFeatureValueGetter {
    /**
     * Takes a HashMap of values and determines the value of
     * a node feature.
     *
     * @param cv A HashMap of values that will be used to compute
     *           a node feature.
     * @exception ValueRetrievalException Throws when retrieval
     *            of value fails.
     */
    public String getValue(HashMap cv) throws ValueRetrievalException;

}
