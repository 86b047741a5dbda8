/*
 * Models a trading-network document type with its ordered list of attribute assets, built either
 * from an IData record or from explicit values. Equality combines the locale-collated name,
 * identifier and description with list equality of the attributes. Extraction adds description and
 * unique ID literals after the inherited extraction. setBean fills a TNDocumentType registry bean
 * and rebuilds its deployed-on list, so references to other servers survive while this server's
 * reference is replaced.
 */
package com.zallador.is.metadata.assets.tn;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.ServerAsset;
import com.zallador.is.metadata.beans.IS_Server;
import com.zallador.is.metadata.beans.TNDocumentType;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.lang.ObjectExt;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.types.ProductType;
import com.zallador.is.metadata.types.PublishType;
import com.zallador.is.metadata.types.ReusableType;
import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TNDocTypeAsset extends TNAsset {
    /**
     * Returned by getBeanClass; setBean(BeanExtraction, RegistryBean) casts its bean argument to
     * this type, so that bean must be a TNDocumentType.
     */
    public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = TNDocumentType.class;

    private final String _id;

    private final String _description;

    private final String _name;

    private final List<TNDocTypeAttributeAsset> _attributes;

    public TNDocTypeAsset(final IData data, final TNGroupAsset tnGroup) {
        super(tnGroup);

        final IDataMap dm = new IDataMap(data);
        this._id = dm.getAsString("TypeID");
        this._description = dm.getAsString("TypeDescription");
        this._name = dm.getAsString("TypeName");
        this._attributes = new ArrayList<TNDocTypeAttributeAsset>();
        // A record without an Attributes array yields an empty list rather than null; each entry
        // becomes one TNDocTypeAttributeAsset sharing the same group.
        final IData[] attrData = dm.getAsIDataArray("Attributes");
        if(attrData != null) {
            for(final IData ad : attrData) {
                this._attributes.add(new TNDocTypeAttributeAsset(ad, tnGroup));
            }
        }
    }

    public TNDocTypeAsset(final String id, final String name, final String description,
            final List<TNDocTypeAttributeAsset> attributes, final TNGroupAsset tnGroup) {
        super(tnGroup);

        this._id = id;
        this._name = name;
        // A null description is stored as an empty string here, while the IData constructor keeps
        // whatever getAsString returns; the attribute list is kept by reference and may be null.
        this._description = description == null? "" : description;
        this._attributes = attributes;
    }

    @Override
    public String getName() {
        return this._name;
    }

    @Override
    public String getIdentifier() {
        return this._id;
    }

    @Override
    public String getDescription() {
        return this._description;
    }

    public List<TNDocTypeAttributeAsset> getAttributes() {
        return this._attributes;
    }

    @Override
    public boolean equals(final Object obj) {
        if(obj instanceof TNDocTypeAsset) {
            final TNDocTypeAsset other = (TNDocTypeAsset)obj;
            // Collator for the default locale, so text equality follows its comparison rules
            // rather than String.equals. The attribute lists compare element by element in order,
            // so the same attributes in a different order are unequal.
            final Collator coll = Collator.getInstance();
            return collEquals(coll, this.getName(), other.getName())
                        && collEquals(coll, this.getIdentifier(), other.getIdentifier())
                        && collEquals(coll, this.getDescription(), other.getDescription())
                        && (this.getAttributes() == null ? other.getAttributes() == null
                        : this.getAttributes().equals(other.getAttributes()));
        }
        return false;
    }

    private static boolean collEquals(final Collator coll, final String a, final String b) {
        // Null-tolerant wrapper: two nulls are equal, a null and a non-null are not, and only two
        // non-null strings reach the collator.
        return a == null ? b == null : b != null && coll.equals(a, b);
    }

    @Override
    public String getHasURI() {
        return getPhysicalURI().toString();
    }

    @Override
    public int hashCode() {
        return ObjectExt.createHashCode(this.getName(), this.getIdentifier(), this.getDescription(),
                this.getAttributes());
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.DOCTYPE;
    }

    @Override
    public String getJAXRClassification() {
        return "TNDocumentTypeAsset";
    }

    @Override
    public void doExtraction(final IExtraction extraction) throws APException {
        super.doExtraction(extraction);
        // Runs after the inherited extraction; the unique ID is written under a namespaced
        // property name.
        extraction.addLiteral(this, "description", this.getDescription());
        extraction.addLiteral(this, "{http://namespaces.zallador.com/webMethods/metadata}uniqueID", this.getIdentifier());
    }

    @Override
    public Class<? extends RegistryBean> getBeanClass() {
        return REGISTRY_BEAN_CLASS;
    }

    @Override
    public void setBean(final BeanExtraction beanExtr, final RegistryBean bean) throws BeanExtractionException {
        final TNDocumentType docBean = (TNDocumentType)bean;
        setBean(beanExtr, docBean);
    }

    public void setBean(final BeanExtraction beanExtr, final TNDocumentType docBean)
            throws BeanExtractionException {
        setAssetBean(docBean);

        // Setup the deployed on references, maintain existing ones that are not part of this server
        final RegistryBean existing = beanExtr.getExistingBean(this);
        final Collection<RegistryBean> deployedOn = new ArrayList<RegistryBean>();
        final ServerAsset svrAsset = new ServerAsset();
        // URI of the current server; existing IS_Server entries with this same URI are dropped so
        // the fresh publish bean added below replaces them instead of duplicating them.
        final String svrUri = svrAsset.getHasURI();
        if(existing instanceof TNDocumentType) {
            final TNDocumentType existingBean = (TNDocumentType)existing;
            try {
                final Collection<RegistryBean> depls = existingBean.getDeployed_On();
                // Example: existing entries for servers A and B, with B being this server, leave
                // only A here; adding B's publish bean afterwards gives A, B. Entries that are not
                // IS_Server are not copied.
                for(final RegistryBean depl : depls) {
                    if(depl instanceof IS_Server) {
                        final IS_Server svr = (IS_Server)depl;
                        if(!svrUri.equals(svr.getHasURI())) {
                            deployedOn.add(svr);
                        }
                    }
                }
            } catch(final Exception e) {
                // Any failure while reading the existing bean is unwrapped to its underlying cause
                // and rethrown as BeanExtractionException.
                final Throwable cause = APException.unrollException(e);
                throw new BeanExtractionException(cause);
            }
        }
        final IS_Server svrBean = (IS_Server)beanExtr.getPublishBean(svrAsset);
        deployedOn.add(svrBean);
        docBean.setDeployed_On(deployedOn);

        docBean.setUniqueID(this.getIdentifier());
        // Reusable state and publish status are set to concepts only when the flags are true;
        // otherwise null is set on the bean.
        docBean.setReusable_State(this.isReusable() ? ReusableType.REUSABLE_ASSET.getAsConcept(beanExtr) : null);
        docBean.setPublish_Status(this.isPublished() ? PublishType.PUBLISHED.getAsConcept(beanExtr) : null);
        docBean.setProduct(ProductType.WEBMETHODS_TRADING_NETWORKS.getAsConcept(beanExtr));
        docBean.setTNAssetType(AssetType.TN_DOCUMENT_TYPE.getAsConcept(beanExtr));
    }
}
