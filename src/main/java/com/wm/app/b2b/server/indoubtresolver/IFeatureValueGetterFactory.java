/*
 * Supplies a new feature value getter on each call to create.
 */
package com.wm.app.b2b.server.indoubtresolver;

public interface IFeatureValueGetterFactory {

    public IFeatureValueGetter create();
}
