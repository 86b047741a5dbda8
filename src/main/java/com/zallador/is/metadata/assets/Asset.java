/*
 * Base for each asset extracted from the server: subclasses supply the name, location, category
 * and bean class, and the base derives physical and logical URIs from the location, category and
 * name through URIFactory with the IS source type. Extraction has two paths. extract(IExtraction)
 * hands the asset back to the extractor, and extract(BeanExtraction) publishes it through
 * getPublishBean. Most hooks here are empty or return null, so subclasses override only what they
 * need. Ordering rests on the physical URI, and checksum data on the name, digest and type data.
 */
package com.zallador.is.metadata.assets;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.beans.ISBean;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.types.AssetSourceType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.types.PublishType;
import com.zallador.is.metadata.types.ReusableType;
import com.zallador.is.metadata.util.URIFactory;
import com.zallador.is.metadata.util.URIFactory.UriType;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public abstract class Asset implements IAsset, Comparable<Asset>
{
    /**
     * Both flags start true; setReusable can change reusability, and setAsPublished sets the
     * published flag to true.
     */
    private boolean _isPublished = true;
    private boolean _isReusable = true;

    public static final AssetSourceType SOURCE_TYPE_IS = AssetSourceType.IS;

    /**
     * Get a CentraSite Type taxonomy Concept corresponding to the given asset type.
     */
    public static Concept assetTypeToConcept(BeanExtraction beanExtr,
                                             AssetType assetType)
    {
        return assetType.getAsConcept(beanExtr);
    }

    public static Concept publishTypeToConcept(BeanExtraction beanExtr,
                                               PublishType publishType)
    {
        return publishType.getAsConcept(beanExtr);
    }

    public static Concept reusableTypeToConcept(BeanExtraction beanExtr,
                                                ReusableType reusableType)
    {
        return reusableType.getAsConcept(beanExtr);
    }

    public static Concept stringToConcept(BeanExtraction beanExtr,
                                          String type)
    {
        // A null type name yields null without asking beanExtr for a concept.
        return type == null ? null : beanExtr.getConcept(type);
    }

    public static URI createURI(AssetLocationType location,
                                AssetCategoryType assetCategory,
                                String name,
                                UriType uriType)
    {
        return URIFactory.createURI(SOURCE_TYPE_IS, location, assetCategory, name, uriType);
    }

    public static URI createURI(AssetLocationType location,
                                AssetCategoryType assetCategory,
                                String name,
                                String identifier)
    {
        return URIFactory.createURI(SOURCE_TYPE_IS, location, assetCategory, name, identifier);
    }

    public static URI createURI(String server,
                                String category,
                                String name,
                                boolean physical)
    {
        // The flag picks the URI form: true gives a physical URI, false a logical one.
        return URIFactory.createURI(server, category, name, physical ? UriType.Physical : UriType.Logical);
    }

    public static URI createURI(String server,
                                String category,
                                String name,
                                UriType uriType)
    {
        return URIFactory.createURI(server, category, name, uriType);
    }

    // This gets the identifier exactly as stored in the repository (bean Name).
    public String getIdentifier()
    {
        // The identifier is the name, so a subclass that changes getName also changes the name
        // part of every URI built by createURI(UriType).
        return getName();
    }

    abstract public String getName();

    @Override
    public String getDisplayName()
    {
        return getName();
    }

    public final void extract(IExtraction extr) throws APException
    {
        // Hands this asset to the extractor, which does the work; the method is final, so
        // subclasses cannot replace this hand-off.
        extr.extract(this);
    }

    public void setAssociations(BeanExtraction beanExtr, Collection<Asset> added, Collection<Asset> deleted)
    {
    }

    public void onRetracting(BeanExtraction beanExtr,
                             Collection<RegistryBean> beansForRetract,
                             RegistryBean bean)
    {
    }

    public void addToExtraction(IExtraction extr, URI identityPredicate, String logicalURI) {
        // Registers the logical URI as an individual under the given identity predicate, passing
        // true for both flags.
        extr.addIndividual(identityPredicate, logicalURI, true, true);
    }

    public void createServerReference(IExtraction extr) throws APException
    {
        // A fresh ServerAsset is linked from this asset as "DeployedOn", passing false as the
        // flag. The server is then extracted itself, so the link is added before the server's own
        // extraction.
        ServerAsset svr = new ServerAsset();
        extr.addReference
            (this,
             "DeployedOn",
             svr,
             false);
        svr.extract(extr);
    }

    public String toString()
    {
        return getName();
    }

    public URI getPhysicalURI()
    {
        return getURI(URIFactory.UriType.Physical);
    }

    public URI getLogicalURI()
    {
        return getURI(URIFactory.UriType.Logical);
    }

    public URI getURI(UriType type)
    {
        // Both getPhysicalURI and getLogicalURI route through createURI(UriType), so a subclass
        // overriding that method changes every URI form.
        return createURI(type);
    }

    public URI createURI(UriType type)
    {
        // The URI is built from the subclass's location, category and identifier plus the
        // requested form.
        return createURI(getLocation(),
                         getCategory(),
                         getIdentifier(),
                         type);
    }

    public String getDescription()
    {
        return null;
    }

    public abstract AssetLocationType getLocation();

    abstract public AssetCategoryType getCategory();

    @Deprecated
    public String getAssetType()
    {
        return getCategory().toString();
    }

    public String getJAXRClassification()
    {
        return null;
    }

    public String getClassification()
    {
        return getJAXRClassification();
    }

    public void doExtraction(IExtraction extr) throws APException
    {
    }

    @Override
    public int compareTo(Asset other) {
        // Orders assets by physical URI, so sorted collections of assets follow URI order; a null
        // other throws NullPointerException.
        return getPhysicalURI().compareTo(other.getPhysicalURI());
    }

    public abstract Class<? extends RegistryBean> getBeanClass();

    public void extract(BeanExtraction beanExtr)
        throws APException
    {
        // The BeanExtraction path publishes by default; subclasses can override to extract
        // differently.
        extractAsPublished(beanExtr);
    }

    public void extractAsPublished(BeanExtraction beanExtr)
        throws APException
    {
        // Asks the extraction for the published bean of this asset; the returned value is not used
        // here.
        beanExtr.getPublishBean(this);
    }

    public void setAsPublished()
    {
        _isPublished = true;
    }

    public void setAsReferenced()
    {
    }

    public void setBean(BeanExtraction beanExtr, RegistryBean bean)
        throws BeanExtractionException
    {
    }

    public URI getURI()
    {
        // The default URI is the physical one, whereas getHasURI uses the logical one.
        return getPhysicalURI();
    }

    public String getHasURI()
    {
        return getLogicalURI().toString();
    }

    public void setAssetBean(ISBean assetBean)
    {
        // The bean receives the logical URI string, the registry name and the description, which
        // is null unless a subclass overrides getDescription.
        String uri = getHasURI().toString();
        assetBean.setHasURI(uri);

        String name = getName();
        assetBean.setName(name);

        String desc = getDescription();
        assetBean.setDescription(desc);
    }

    public boolean isPublished()
    {
        return _isPublished;
    }

    public void setReusable(boolean isReusable)
    {
        _isReusable = isReusable;
    }

    public boolean isReusable()
    {
        return _isReusable;
    }

    public String getDigest()
    {
        return null;
    }

    public AssetType getType()
    {
        return null;
    }

    public Map<String,String> getChecksumData()
    {
        // A TreeMap keeps keys sorted, so for the base class the map iterates as checksum, name,
        // nodeType. A null digest is stored as a null value. Type data is added last, so its keys
        // overwrite name or checksum if they collide.
        Map<String,String> data = new TreeMap<String,String>();
        data.put("name", getName());
        data.put("checksum", getDigest());
        data.putAll(getTypeData());
        return data;
    }

    public Map<String,String> getTypeData()
    {
        Map<String,String> data = new TreeMap<String,String>();
        // The base type data holds the key with a null value; subclasses can override to supply a
        // node type.
        data.put("nodeType", null);
        return data;
    }
}
