/*
 * Maps extracted assets to registry beans and publishes them in one batch. Beans are cached by the
 * asset's hasURI string. A lookup checks this cache, then searches the registry for a bean with a
 * matching hasURI, and only then creates a new instance of the asset's bean class. publish sends
 * every cached bean to the registry in a single call, in the TreeMap's URI order.
 */
package com.zallador.is.metadata.centrasite;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.centrasite.beans.BeansUtil;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.util.APLog;
import com.zallador.metadata.Registry;
import com.zallador.metadata.RegistryException;
import com.wm.app.b2b.server.Server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CSBeanExtraction implements BeanExtraction
{

	private final Registry _beanRegistry ;
	/**
	 * Keyed by hasURI; each URI holds one bean, and a later put for the same URI replaces it.
	 */
	private final Map<String,RegistryBean> _assetURIsToBeans ;

	public CSBeanExtraction( Registry beanRegistry )
	{
		_beanRegistry= beanRegistry ;
		_assetURIsToBeans= new TreeMap<String,RegistryBean>() ;
	}
	
	
	public Collection<RegistryBean> getBeans()
	{
		return _assetURIsToBeans.values() ;
	}

	
	public void publish() throws APException
	{
		try
		{
			List<RegistryBean> beans= new ArrayList<RegistryBean>() ;
			for( Map.Entry<String,RegistryBean> entry : _assetURIsToBeans.entrySet() )
			{
				String assetURI= entry.getKey() ;
				RegistryBean bean= entry.getValue() ;
				APLog.trace("publishing asset: " +assetURI +"; beans: " +BeansUtil.toString(bean)) ;
				beans.add(bean) ;
			}
			// Any failure from the batch publish, or from tracing a bean, is wrapped in
			// APException.
			_beanRegistry.publish(beans) ;
		}
		catch( Exception e )
		{
			throw new APException(e) ;
		}
	}


	public RegistryBean getBean( Asset asset )
	{
		return getCSBean(asset) ;
	}


	/**
	 * Returns null when the asset has no bean class. Otherwise it reuses a cached or registry bean
	 * or creates one, and in every case records the result under the asset's hasURI.
	 */
	public RegistryBean getCSBean( Asset asset )
	{
		Class beanClass= asset.getBeanClass() ;
		if( beanClass == null )
			return null ;
		RegistryBean bean= getExistingBean(asset) ;
		if( bean == null )
			bean= createBean(beanClass) ;
		_assetURIsToBeans.put(asset.getHasURI(),bean) ;
		return bean ;
	}


	public RegistryBean getReferenceBean( Asset asset )
	{
		return asset == null ? null : _assetURIsToBeans.get(asset.getHasURI()) ;
	}


	public RegistryBean createReferenceBean( Asset asset ) throws BeanExtractionException
	{
		if( asset == null )
			return null ;
		RegistryBean bean= _assetURIsToBeans.get(asset.getHasURI()) ;
		// The asset is marked referenced and bound to the bean only when no bean was cached for
		// its URI yet.
		if( bean == null )
		{
			bean= getCSBean(asset) ;
			if( bean != null )
			{
				asset.setAsReferenced() ;
				asset.setBean(this,bean) ;
			}
		}
		return bean ;
	}


	public RegistryBean getPublishBean( Asset asset ) throws BeanExtractionException
	{
		if( asset == null )
			return null ;
		RegistryBean bean= _assetURIsToBeans.get(asset.getHasURI()) ;
		if( bean == null )
		{
			bean= getCSBean(asset) ;
			if( bean == null )
				return null ;
		}
		// Unlike createReferenceBean, the asset is marked published and bound even when its bean
		// was already cached.
		asset.setAsPublished() ;
		asset.setBean(this,bean) ;
		return bean ;
	}


	public RegistryBean getExistingBean( Class beanClass,String uri )
	{
		RegistryBean bean= _assetURIsToBeans.get(uri) ;
		if( bean != null )
			return bean ;
		if( beanClass == null )
			return null ;
		try
		{
			List<? extends RegistryBean> existing= _beanRegistry.search(beanClass,"hasURI",uri) ;
			// When several beans share the URI, the first search result is used.
			return existing.isEmpty() ? null : existing.get(0) ;
		}
		catch( RegistryException re )
		{
			re.printStackTrace(System.out) ;
			// Search failures are printed and rethrown unchecked, so callers do not take them as
			// "no existing bean" and create a new one.
			throw new RuntimeException(re) ;
		}
	}


	public RegistryBean getExistingBean( Asset asset )
	{
		RegistryBean bean= getExistingBean(asset.getBeanClass(),asset.getHasURI()) ;
		if( bean != null )
			_assetURIsToBeans.put(asset.getHasURI(),bean) ;
		return bean ;
	}


	public List<? extends RegistryBean> getExistingBeans( Asset asset )
	{
		Class beanClass= asset.getBeanClass() ;
		String uri= asset.getHasURI() ;
		try
		{
			// A search failure is logged and turned into a null return, whereas getExistingBean
			// rethrows it.
			return _beanRegistry.search(beanClass,"hasURI",uri) ;
		}
		catch( RegistryException re )
		{
			Server.logError(re) ;
			return null ;
		}
	}


	protected RegistryBean createBean( Asset asset )
	{
		Class beanCls= asset.getBeanClass() ;
		if( beanCls == null )
			return null ;
		RegistryBean bean= _beanRegistry.createInstance(beanCls) ;
		_assetURIsToBeans.put(asset.getHasURI(),bean) ;
		return bean ;
	}


	public Registry getBeanRegistry() { return _beanRegistry ; }

	
	/**
	 * Returns null on any Throwable from createInstance and, unlike createBean(Asset), does not
	 * cache the bean.
	 */
	public RegistryBean createBean( Class beanCls )
	{
		try
		{
			return _beanRegistry.createInstance(beanCls) ;
		}
		catch( Throwable t )
		{
			t.printStackTrace(System.out) ;
			return null ;
		}
	}


	public Concept getConcept( String uri )
	{
		// A null URI yields null without a registry read.
		RegistryBean bean= uri == null ? null : _beanRegistry.read(Concept.class,uri) ;
		return (Concept)bean ;
	}


	public boolean isForReuse() { return true ; }

}
