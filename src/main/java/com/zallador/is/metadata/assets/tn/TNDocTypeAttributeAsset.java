/*
 * Represents one attribute of a trading-network document type, holding an ID, name and type read
 * from an IData record or given directly. It takes part in the document type's list equality and
 * has no registry bean of its own.
 */
package com.zallador.is.metadata.assets.tn;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.lang.ObjectExt;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.text.Collator;

public class TNDocTypeAttributeAsset extends TNAsset {
    private final String _id;

    private final String _name;

    private final String _type;

    /**
     * Values are stored as given, without null checks.
     */
    public TNDocTypeAttributeAsset(final String id, final String name, final String type, final TNGroupAsset tnGroup) {
        super(tnGroup);

        this._id = id;
        this._name = name;
        this._type = type;
    }

    public TNDocTypeAttributeAsset(final IData data, final TNGroupAsset tnGroup) {
        super(tnGroup);

        final IDataMap dm = new IDataMap(data);
        this._id = dm.getAsString("AttributeID");
        this._name = dm.getAsString("AttributeName");
        this._type = dm.getAsString("AttributeType");
    }

    @Override
    public String getIdentifier() {
        return this._id;
    }

    @Override
    public String getName() {
        return this._name;
    }

    @Override
    public boolean equals(final Object obj) {
        if(obj instanceof TNDocTypeAttributeAsset) {
            final TNDocTypeAttributeAsset other = (TNDocTypeAttributeAsset)obj;
            // Names and identifiers are compared with the default-locale collator; the type goes
            // through String.valueOf, so a null type on both sides matches as the text null.
            final Collator coll = Collator.getInstance();
            return coll.equals(this.getName(), other.getName())
                        && coll.equals(this.getIdentifier(), other.getIdentifier())
                        && coll.equals(String.valueOf(this._type), String.valueOf(other._type));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, with the type again passed through
        // String.valueOf.
        return ObjectExt.createHashCode(this.getName(), this.getIdentifier(), String.valueOf(this._type));
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.OTHER;
    }

    @Override
    public Class<? extends RegistryBean> getBeanClass() {
        // There is no specific registry bean for TN doc type attributes
        return null;
    }
}
