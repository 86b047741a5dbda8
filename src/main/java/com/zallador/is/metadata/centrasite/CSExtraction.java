/*
 * Records assets as URI-keyed statements. Each asset is registered under its physical URI and
 * classification and given name and hasURI literals, then adds its own statements. A reference
 * adds a classified link from its subject plus name literals on the target URI.
 */
package com.zallador.is.metadata.centrasite;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.IAsset;
import com.zallador.is.metadata.extraction.AbstractExtraction;
import com.zallador.is.metadata.lang.APException;

import java.net.URI;

public class CSExtraction extends AbstractExtraction
{

	public CSExtraction( Asset rootAsset )
	{
		super(rootAsset) ;
	}



	public void extract( Asset asset ) throws APException
	{
		String classification= asset.getJAXRClassification() ;
		URI uri= asset.getPhysicalURI() ;
		String uriStr= uri.toString() ;
		asset.addToExtraction(this,uri,classification) ;
		String dispName= asset.getDisplayName() ;
		setLiteral(uri,"name",dispName) ;
		setLiteral(uri,"{http://namespaces.zallador.com/webMethods/metadata}hasURI",uriStr) ;
		// The name and hasURI literals are set before the asset's own extraction runs.
		asset.doExtraction(this) ;
	}
	
	
	public void addReference( Asset subject,String fieldName,IAsset ref,boolean isContained )
	{
		String classification= ref.getClassification() ;
		// A reference with no classification is linked as "ESBAsset"; a target classified
		// ESBPackageAsset gets no nsName literal, and the display name is always set.
		String cls= classification == null ? "ESBAsset" : classification ;
		URI refURI= ref.getURI() ;
		addReference(subject.getPhysicalURI(),fieldName,cls,refURI,isContained) ;
		if(! "ESBPackageAsset".equals(classification) )
			setLiteral(refURI,"{http://namespaces.zallador.com/webMethods/metadata}nsName",ref.getName()) ;
		setLiteral(refURI,"name",ref.getDisplayName()) ;
	}


	public <E> void addLiteral( Asset asset,String predicate,E value )
	{
		addLiteral(asset.getPhysicalURI(),predicate,value) ;
	}


	public <E> void setLiteral( Asset asset,String predicate,E value )
	{
		setLiteral(asset.getPhysicalURI(),predicate,value) ;
	}

}
