/*
 * Acts as the fixed container asset that the TN asset constructors receive, always named .tnassets
 * and located in TN. Its extraction produces the inherited output and then a server reference
 * through createServerReference.
 */
package com.zallador.is.metadata.assets.tn;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;

public class TNGroupAsset extends Asset {
    public static final String NAME = ".tnassets";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public AssetLocationType getLocation() {
        return AssetLocationType.TN;
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.OTHER;
    }

    @Override
    public String getJAXRClassification() {
        // Unlike the TNAsset subclasses, classifies under ESBPackageAsset rather than TNAsset.
        return "ESBPackageAsset";
    }

    @Override
    public void doExtraction(final IExtraction extraction) throws APException {
        super.doExtraction(extraction);
        // The server reference is created only after the inherited extraction has run.
        createServerReference(extraction);
    }

    @Override
    public Class<? extends RegistryBean> getBeanClass() {
        // There is no specific registry bean for TN groups
        return null;
    }
}
