/*
 * Converts an IExtraction's assets and statements into a publisher-API AssetExtraction rooted at
 * the extraction's root physical URI, flags it as published and keeps it in a URI-keyed map. The
 * conversion makes two passes over a scratch URI-to-Asset map. The first pass creates and
 * classifies the root and every other listed URI, and updateType records each one in the map. The
 * second pass gives each recorded asset its literal and reference attributes. References are
 * resolved through the scratch map, so every asset must exist before the attribute pass, and the
 * map is cleared before and after each conversion.
 */
package com.zallador.is.metadata.centrasite;

import com.zallador.is.metadata.assets.Attribute;
import com.zallador.is.metadata.assets.ReferenceAttribute;
import com.zallador.is.metadata.assets.StatementAttribute;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.metadata.publisher.api.Asset;
import com.zallador.metadata.publisher.api.AssetExtraction;
import com.zallador.metadata.publisher.api.AssetExtractionFactory;
import com.zallador.metadata.publisher.api.METException;
import com.zallador.metadata.publisher.impl.Util;
import com.zallador.metadata.vocab.IXsdTypeConstants;

import java.net.URI;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class CSAssetExtraction
{

	/**
	 * Scratch table that updateType fills and reference resolution reads; it holds data only
	 * during a createAssetExtraction call.
	 */
	private final Map<URI,Asset> _urisToAssets= new TreeMap<URI,Asset>() ;
	private final Map<URI,AssetExtraction> _extractions ;

	
	public CSAssetExtraction( IExtraction mine ) throws APException
	{
		URI root= mine.getRootAsset().getPhysicalURI() ;
		_extractions= new TreeMap<URI,AssetExtraction>() ;
		AssetExtraction that= createAssetExtraction(mine,root) ;
		Util.setPublishedAsset(that,true) ;
		_extractions.put(root,that) ;
	}

	
	/**
	 * Returns the map itself, which holds a single entry keyed by the root URI.
	 */
	public Map<URI,AssetExtraction> getExtractions() { return _extractions ; }

	
	public void createAttributes( IExtraction extraction,URI uri,Asset asset ) throws APException
	{
		// A null statements map means the URI gets no attributes; attributes of any other kind
		// than reference or statement are skipped.
		Map<String,Collection<Attribute>> stmts= extraction.getStatements(uri) ;
		if( stmts != null )
		{
			for( Map.Entry<String,Collection<Attribute>>entry : stmts.entrySet() )
			{
				Collection<Attribute> attrs= entry.getValue() ;
				for( Attribute attr : attrs )
				{
					String attrField= attr.getProperty() ;
					if( attr instanceof ReferenceAttribute )
						createReferenceAttribute(attrField,(ReferenceAttribute)attr,asset) ;
					else if( attr instanceof StatementAttribute )
						createStatementAttribute(attrField,(StatementAttribute)attr,asset) ;
				}
			}
		}
	}


	public void createReferenceAttribute( String attrField,ReferenceAttribute ra,Asset asset ) throws APException
	{
		try
		{
			URI ref= ra.getReferenced() ;
			// The referenced URI is looked up among the assets recorded by the first pass of
			// createAssetExtraction.
			Asset refAsset= getAsset(ref) ;
			asset.addAttribute(attrField,refAsset) ;
		}
		catch( Exception e )
		{
			throw new APException(e) ;
		}
	}


	public void createStatementAttribute( String attrField,StatementAttribute sa,Asset asset ) throws APException
	{
		try
		{
			String value= sa.getValue() ;
			if( value != null )
			{
				URI dataType= sa.getDatatype() ;
				// Defaults: a missing datatype becomes xsd:string and a missing language becomes
				// the JVM default locale, e.g. "en_US" for US English.
				if( dataType == null )
					dataType= IXsdTypeConstants.XSD_STRING ;
				String lang= sa.getLanguage() ;
				if( lang == null )
					lang= Locale.getDefault().toString() ;
				asset.addAttribute(attrField,dataType,lang,sa.getValue()) ;
			}
		}
		catch( Exception e )
		{
			throw new APException(e) ;
		}
	}


	public void updateType( IExtraction extraction,URI assetUri,Asset asset ) throws APException
	{
		try
		{
			String classification= extraction.getClassification(assetUri) ;
			Util.addModelClassification(asset,classification) ;
			// The asset is recorded for attribute and reference lookup only after its
			// classification was added.
			setAsset(assetUri,asset) ;
		}
		catch( METException mete )
		{
			mete.printStackTrace(System.out) ;
			throw new APException(mete) ;
		}
		catch( Exception e )
		{
			e.printStackTrace(System.out) ;
			throw new APException(e) ;
		}
	}


	protected void setAsset( URI assetUri,Asset asset )
	{
		_urisToAssets.put(assetUri,asset) ;
	}

	
	protected Asset getAsset( URI uri )
	{
		return _urisToAssets.get(uri) ;
	}
	

	public void createAsset( IExtraction extraction,URI rootUri,AssetExtraction theirs,URI assetUri ) throws APException
	{
		try
		{
			Asset asset= getAsset(assetUri) ;
			// A URI already recorded in this pass is skipped, so a duplicate is built once.
			if( asset == null )
			{
				boolean isContained= extraction.isContained(assetUri) ;
				asset= theirs.createAsset(assetUri,! isContained) ;
				Util.isOfReusableType(asset,true) ;
				updateType(extraction,assetUri,asset) ;
			}
		}
		catch( METException mete )
		{
			mete.printStackTrace(System.out) ;
			throw new APException(mete) ;
		}
	}
	

	protected AssetExtraction createAssetExtraction( IExtraction mine,URI rootUri ) throws APException
	{
		AssetExtraction theirs= AssetExtractionFactory.getAssetExtraction(rootUri) ;
		Asset rootAsset= theirs.getRootAsset() ;
		Util.isOfReusableType(rootAsset,true) ;
		_urisToAssets.clear() ;
		updateType(mine,rootUri,rootAsset) ;
		Set<URI> contained= mine.getAssets() ;
		for( URI cont : contained )
		{
			// The root came from the factory's getRootAsset and was classified above, so it is
			// excluded here.
			if(! cont.equals(rootUri) )
				createAsset(mine,rootUri,theirs,cont) ;
		}
		// Attributes are added only after every asset exists, so a reference can find a target
		// that came later in the set.
		for( URI uri : _urisToAssets.keySet() )
		{
			Asset asset= getAsset(uri) ;
			createAttributes(mine,uri,asset) ;
		}
		_urisToAssets.clear() ;
		return theirs ;
	}

}
