/*
 * Represents one registry endpoint: creating it registers a JAAS login context for its URL, and it
 * holds an in-memory set of locked (package, asset) pairs. Its query methods search the bean
 * registry of a supplied CSConnection and look for exactly one server bean whose hasURI equals
 * that of a new ServerAsset. They then sort packages and namespace assets by whether they are
 * deployed on that server. getPublishedBeans and isAssetPublished build on
 * getPublishedBeansAsBeans, and getPublishedPackages uses it for TN document types. Most failures
 * come back as APException.
 */
package com.zallador.is.metadata.centrasite;

import com.centrasite.resourceaccess.factory.ResourceAccessManagerFactory;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.ServerAsset;
import com.zallador.is.metadata.assets.ns.PackageAsset;
import com.zallador.is.metadata.beans.ISBean;
import com.zallador.is.metadata.beans.ISNSBean;
import com.zallador.is.metadata.beans.IS_Package;
import com.zallador.is.metadata.beans.IS_Server;
import com.zallador.is.metadata.beans.TNDocumentType;
import com.zallador.is.metadata.centrasite.beans.BeansUtil;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.library.Library;
import com.zallador.is.metadata.util.APConfiguration;
import com.zallador.is.metadata.util.APLog;
import com.zallador.lang.StringExt;
import com.zallador.metadata.Registry;
import com.zallador.util.PairList;
import com.webmethods.util.Pair;
import com.wm.app.b2b.server.auth.jaas.ConfigFileUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CSRegistry extends Library {

  public static final String JAAS_CONTEXT_NAME = "CentraSiteISClient";

  /**
   * Does nothing for an empty URL, as StringExt.isEmpty judges it. Otherwise it gets the JAAS
   * entries of the CentraSiteISClient context for that URL from the resource access factory and
   * adds them to the JAAS configuration file. Any failure is thrown to the caller.
   */
  public static void updateURL(String url) throws Exception {
    if (!StringExt.isEmpty(url)) {
      String contextEntries = ResourceAccessManagerFactory.getJAASConfiguration(url, new String[] { JAAS_CONTEXT_NAME });
      ConfigFileUtil.addToConfigFile(JAAS_CONTEXT_NAME, contextEntries);
    }
  }

  /**
   * May be null, in which case getURL falls back to the configured library URL.
   */
  private final String _url;

  /**
   * Lock set keyed by (package name, asset name); it is held only in memory and lasts as long as
   * this instance.
   */
  private final PairList<String, String> _lockedAssets;

  /**
   * The URL is resolved through getURL, so a null URL registers the configured library URL. A JAAS
   * update failure is only logged at debug level, so construction still succeeds.
   */
  CSRegistry(String url) {
    _url = url;
    _lockedAssets = new PairList<String, String>();
    String pURL = getURL();
    try {
      updateURL(pURL);
    } catch (Exception ex) {
      APLog.debug("error updating URL for JAAS: " + ex);
    }
  }

    /**
     * When _url is null the configuration is read on every call, so such a registry follows later
     * changes to the configured library URL.
     */
    public final  String getURL()
    {
      return _url == null ? APConfiguration.getInstance().getLibraryURL() : _url;
    }


  public IExtraction getExtraction(Asset rootAsset) {
    return new CSExtraction(rootAsset);
  }

  /**
   * Matches by building a new Pair of both names, so the result depends on Pair equality; a
   * package name alone never matches.
   */
  public boolean isLocked(String pkgName, String assetName) {
    return _lockedAssets.contains(new Pair<String, String>(pkgName, assetName));
  }

  public void lock(String pkgName, String assetName) {
    _lockedAssets.add(new Pair<String, String>(pkgName, assetName));
  }

  public void unlock(String pkgName, String assetName) {
    _lockedAssets.remove(new Pair<String, String>(pkgName, assetName));
  }

  /**
   * Returns the first locked pair in the list's order, or null when none is locked, which includes
   * an empty list.
   */
  public Pair<String,String> areAnyLocked(PairList<String, String> assets) {
    for (Pair<String,String> asset: assets) {
      if (isLocked(asset.getFirst(), asset.getSecond())) return asset;
    }

    return null;
  }
  
  public void lockAll(PairList<String,String> assets)
  {
    for (Pair<String,String> asset: assets) lock(asset.getFirst(), asset.getSecond());
  }
  
  public void unlockAll(PairList<String,String> assets)
  {
    for (Pair<String,String> asset: assets) unlock(asset.getFirst(), asset.getSecond());
  }

  public boolean checkConnection(CSConnection conn) throws APException {
    return conn.checkConnection();
  }

  public boolean isStoreSetUp(CSConnection connection) throws APException {
    return connection.isStoreSetUp();
  }

  public synchronized boolean isConnected(CSConnection conn) {
    return false;
  }

  /**
   * Returns name/URI pairs for IS_Package beans, chosen by where they are deployed, and returns an
   * empty list unless the server search finds exactly one IS_Server. Example: a package deployed
   * on this server and on one other is listed only for forCurrentIS true. One deployed only
   * elsewhere is listed only for false, and one with no IS_Server deployments is listed for
   * neither.
   */
  public synchronized PairList<String, URI> getPublishedPackages(CSConnection conn, boolean forCurrentIS) throws APException {
    PairList<String, URI> publishedPackages = new PairList<String, URI>();
    try {
      Registry reg = conn.getBeanRegistry();
      List<? extends RegistryBean> pubPkgBeans = reg.search(PackageAsset.REGISTRY_BEAN_CLASS, null, null);
      ServerAsset svr = new ServerAsset();
      List<? extends RegistryBean> pubSvrBeans = reg.search(ServerAsset.REGISTRY_BEAN_CLASS, "hasURI", svr.getHasURI());
      IS_Server iss = null;
      if (!(pubSvrBeans.size() == 1 && pubSvrBeans.get(0) instanceof IS_Server)) return publishedPackages;
      else iss = (IS_Server) pubSvrBeans.get(0);
      for (RegistryBean pkgBean : pubPkgBeans) {
        if (pkgBean instanceof IS_Package) {
          IS_Package isb = (IS_Package) pkgBean;
          Collection<RegistryBean> depls = isb.getDeploy_On();
          boolean deployedHere = false;
          boolean deployedElsewhere = false;
          for (RegistryBean depl : depls) {
            if (depl instanceof IS_Server) {
              IS_Server dsvr = (IS_Server) depl;
              // With forCurrentIS false, a package is added only when no deployment is on this
              // server and at least one is on another server.
              if (dsvr.equals(iss)) deployedHere = true;
              else deployedElsewhere = true;
            }
          }
          // Decided once after all deployments so a package is listed once, not once per
          // deployment.
          if (forCurrentIS ? deployedHere : (!deployedHere && deployedElsewhere)) {
            publishedPackages.add(getBeanNameAndURI(isb));
          }
        }
      }
      // TN document types are not listed one by one. If any qualify, a single pair named .tnassets
      // with a null URI stands for all of them, appended after the packages.
      PairList<String, URI> tnDocTypes = getPublishedBeans(conn, null, "TNDocumentType", forCurrentIS);
      if ((tnDocTypes != null) && (tnDocTypes.size() > 0)) {
        publishedPackages.add(new Pair<String, URI>(".tnassets", null));
      }
    } catch (Throwable t) {
      // Every failure, including an APException from getBeanNameAndURI, is wrapped in a new
      // APException.
      throw new APException(t);
    }
    return publishedPackages;
  }

  /**
   * Converts each bean from getPublishedBeansAsBeans to a name/URI pair in the same order; a
   * single unparsable URI aborts the whole call.
   */
  public synchronized PairList<String, URI> getPublishedBeans(CSConnection conn, String name, String type, boolean forCurrentIS)
      throws APException {
    PairList<String, URI> publishedAssets = new PairList<String, URI>();
    Collection<? extends ISBean> publishedBeans = getPublishedBeansAsBeans(conn, name, type, forCurrentIS);
    for (ISBean pubBean : publishedBeans) {
      publishedAssets.add(getBeanNameAndURI(pubBean));
    }
    return publishedAssets;
  }

  /**
   * The bean's hasURI must parse as a java.net.URI, and a syntax error becomes APException. A null
   * hasURI makes the URI constructor throw NullPointerException, which passes through unwrapped.
   */
  public Pair<String, URI> getBeanNameAndURI(ISBean isBean) throws APException {
    try {
      return new Pair<String, URI>(isBean.getName(), new URI(isBean.getHasURI()));
    } catch (URISyntaxException usex) {
      throw new APException(usex);
    }
  }

  /**
   * Maps the type name to a bean class through BeansUtil and filters on the name attribute only
   * when a name is given; a null name searches by class alone. Any exception is wrapped in
   * APException.
   */
  public List<? extends RegistryBean> searchForBeans(Registry reg, String name, String type) throws APException {
    try {
      Class<? extends RegistryBean> beanClass = BeansUtil.getBeanClassForType(type);
      String nameKey = (name == null ? null : "name");
      String nameVal = (name == null ? null : name);
      return reg.search(beanClass, nameKey, nameVal);
    } catch (Exception e) {
      throw new APException(e);
    }
  }

  /**
   * Returns true at the first deployment that is an IS_Server equal to iss. Entries of other types
   * are skipped, and a bean with no deployments gives false.
   */
  public boolean isDeployedOn(ISNSBean nsBean, IS_Server iss) {
    Collection<RegistryBean> depls = nsBean.getDeploy_On();
    for (RegistryBean depl : depls) {
      if (depl instanceof IS_Server) {
        IS_Server dsvr = (IS_Server) depl;
        if (dsvr.equals(iss)) return true;
      }
    }
    return false;
  }

  /**
   * Unlike getPublishedPackages, forCurrentIS false here keeps every namespace bean not deployed
   * on this server, including beans with no deployments at all. TN document types are kept when
   * their hasURI starts with this server's URI, whatever forCurrentIS is. Beans of any other kind
   * are dropped.
   */
  public synchronized Collection<? extends ISBean> getPublishedBeansAsBeans(CSConnection conn, String name, String type, boolean forCurrentIS)
      throws APException {
    Collection<ISBean> publishedBeans = new ArrayList<ISBean>();
    try {
      Registry reg = conn.getBeanRegistry();

      List<? extends RegistryBean> pubAssetBeans = searchForBeans(reg, name, type);
      ServerAsset svr = new ServerAsset();
      String svrURI = svr.getHasURI();
      List<? extends RegistryBean> pubSvrBeans = reg.search(ServerAsset.REGISTRY_BEAN_CLASS, "hasURI", svrURI);
      // Without exactly one matching IS_Server nothing can be classified, so an empty collection
      // is returned rather than an error.
      if (!(pubSvrBeans.size() == 1 && pubSvrBeans.get(0) instanceof IS_Server)) return publishedBeans;
      IS_Server iss = (IS_Server) pubSvrBeans.get(0);
      for (RegistryBean assetBean : pubAssetBeans) {
        if (assetBean instanceof ISNSBean) {
          ISNSBean nsBean = (ISNSBean) assetBean;
          if (isDeployedOn(nsBean, iss) == forCurrentIS) publishedBeans.add(nsBean);
        } else if (assetBean instanceof TNDocumentType) {
          TNDocumentType tndt = (TNDocumentType) assetBean;
          String tndtURI = tndt.getHasURI();
          if (tndtURI.startsWith(svrURI)) publishedBeans.add(tndt);
        }
      }
    } catch (APException ape) {
      // APException is rethrown as it is, so it is not wrapped twice; other exceptions are
      // wrapped.
      throw ape;
    } catch (Exception e) {
      throw new APException(e);
    }
    return publishedBeans;
  }

  /**
   * True when at least one bean of the type, and of the name if one is given, passes the same test
   * as getPublishedBeans.
   */
  public boolean isAssetPublished(CSConnection connection, String name, String type, boolean forCurrentIS) throws APException {
    PairList<String, URI> pubBeans = getPublishedBeans(connection, name, type, forCurrentIS);
    return pubBeans.size() > 0;
  }

}
