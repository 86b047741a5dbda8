/*
 * Holds one named value attached to a trading-network profile, identified by ID and name. Its only
 * source is the explicit constructor, and TNProfileAsset extracts each such field in turn; no
 * registry bean type is linked to it.
 */
package com.zallador.is.metadata.assets.tn;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.lang.ObjectExt;
import com.zallador.is.metadata.types.AssetCategoryType;

import java.text.Collator;

public class TNExtendedFieldAsset extends TNAsset {
    private final String _id;

    private final String _name;

    private final String _value;

    public TNExtendedFieldAsset(final String id, final String name, final String value, final TNGroupAsset tnGroup) {
        super(tnGroup);

        this._id = id;
        this._name = name;
        this._value = value;
    }

    @Override
    public String getIdentifier() {
        return this._id;
    }

    @Override
    public String getName() {
        return this._name;
    }

    public String getValue() {
        return this._value;
    }

    @Override
    public boolean equals(final Object obj) {
        if(obj instanceof TNExtendedFieldAsset) {
            final TNExtendedFieldAsset other = (TNExtendedFieldAsset)obj;
            final Collator coll = Collator.getInstance();
            // Name, identifier and value must all match under the default-locale collator; unlike
            // the attribute asset, the value is passed without String.valueOf.
            return coll.equals(this.getName(), other.getName())
                        && coll.equals(this.getIdentifier(), other.getIdentifier())
                        && coll.equals(this.getValue(), other.getValue());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same three values that equals compares.
        return ObjectExt.createHashCode(this.getName(), this.getIdentifier(), this.getValue());
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.OTHER;
    }

    @Override
    public Class<? extends RegistryBean> getBeanClass() {
        // There is no specific registry bean for TN extended fields
        return null;
    }
}
