/*
 * Models a trading-network profile identified by ID and name, optionally carrying extended field
 * assets. Equality and hashing use only the name and identifier, so two profiles with different
 * extended fields still compare equal. Extraction runs the inherited steps and then extracts each
 * extended field, skipping them when the list is null.
 */
package com.zallador.is.metadata.assets.tn;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.ObjectExt;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.text.Collator;
import java.util.List;

public class TNProfileAsset extends TNAsset {
    private final String _id;

    private final String _name;

    private final List<TNExtendedFieldAsset> _extFields;

    public TNProfileAsset(final IData data, final TNGroupAsset tnGroup) {
        super(tnGroup);

        final IDataMap dm = new IDataMap(data);
        // Uses the same TypeID and TypeName keys that the document type reads.
        this._id = dm.getAsString("TypeID");
        this._name = dm.getAsString("TypeName");
        this._extFields = null;
    }

    public TNProfileAsset(final String id, final String name, final List<TNExtendedFieldAsset> extFields,
            final TNGroupAsset tnGroup) {
        super(tnGroup);

        this._id = id;
        this._name = name;
        // The list is kept by reference and may be null.
        this._extFields = extFields;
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
        if(obj instanceof TNProfileAsset) {
            final TNProfileAsset other = (TNProfileAsset)obj;
            final Collator coll = Collator.getInstance();
            // Comparison uses the default-locale collator, so strings that the collator treats as
            // equal may match even when String.equals would not.
            return coll.equals(this.getName(), other.getName())
                        && coll.equals(this.getIdentifier(), other.getIdentifier());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return ObjectExt.createHashCode(this.getName(), this.getIdentifier());
    }

    @Override
    public String toString() {
        // Example: ID P1 and name Partner give the text P1, Partner; a null field prints as null.
        return this._id + ", " + this._name;
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.PROFILE;
    }

    public List<TNExtendedFieldAsset> getExtendedFields() {
        return this._extFields;
    }

    @Override
    public void doExtraction(final IExtraction extraction) throws APException {
        super.doExtraction(extraction);
        // Profiles built from IData carry no extended fields
        if(this.getExtendedFields() != null) {
            for(final TNExtendedFieldAsset extField : this.getExtendedFields()) {
                // Each field is extracted through its own extract call, in list order.
                extField.extract(extraction);
            }
        }
    }

    @Override
    public Class<? extends RegistryBean> getBeanClass() {
        // There is no specific registry bean for TN profiles
        return null;
    }
}
