/*
 * Models a BPM e-form as a record asset whose details come from the record's eFormMetadata hint.
 * That hint holds a docAsset map naming the document type the form uses and an isAsset map naming
 * the server it is deployed on. doExtraction turns these into Uses and DeployedOn references, and
 * the source path becomes both a literal and the single origin URI.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.assets.ReferencedAsset;
import com.zallador.is.metadata.beans.IS_Type_Definition;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.types.ProductType;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Package;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class EFormAsset extends NSRecordAsset {
	
	//////////////
	// Fields
	//////////////

	private final String _sourcePath;
	private final String _description;
	private final String _docNSName;
	private final String _docDisplayName;
	private final String _isDisplayName;
	
	//////////////
	// Constructors
	//////////////
	
	public EFormAsset(NSRecordAsset parentAsset, NSRecord rec, Package pkg, String name, String displayName, boolean isInternal) {
		super(null, rec, pkg, name, displayName, isInternal);
		// Any non-null eFormMetadata hint that is not an IData fails the cast below with
		// ClassCastException.
		Values hints = Values.use(rec.getHints());
		IDataMap eFormMetadata = new IDataMap((IData)hints.get("eFormMetadata"));
		IDataMap docAsset = new IDataMap(eFormMetadata.getAsIData("docAsset"));
		// Only the namespace name and display name of the document type are kept. The server is
		// identified by its display name alone.
		_docNSName = docAsset.getAsString("{http://namespaces.zallador.com/webMethods/metadata}nsName");
		_docDisplayName = docAsset.getAsString("name");
		IDataMap isAsset = new IDataMap(eFormMetadata.getAsIData("isAsset"));
		_isDisplayName = isAsset.getAsString("name");
		_sourcePath = eFormMetadata.getAsString("{http://namespaces.zallador.com/webMethods/metadata}sourcePath");
		_description = eFormMetadata.getAsString("description");
	}
	
	///////////////
	// Accessors
	///////////////
	
	public String getSourcePath() {
		return _sourcePath;
	}

	@Override
	public String getDescription(){
		return _description;
	}
	
	public String getDocNSName() {
		return _docNSName;
	}
	
	public String getDocDisplayName() {
		return _docDisplayName;
	}
	
	public String getISDisplayName() {
		return _isDisplayName;
	}
	
	///////////////
	// AbstractNSAsset
	///////////////
	
	@Override
	public void doExtraction(IExtraction extraction) throws APException {
		super.doExtraction(extraction);
		
		// The server reference passes no namespace name, so it carries only a display name. Either
		// reference is skipped when create returns null.
		ReferencedAsset docUses = ReferencedAsset.create("ESBDocumentTypeAsset", "ns", ".doctype", getDocNSName(), getDocDisplayName());
		ReferencedAsset isDeployedOn = ReferencedAsset.create("ESBInstanceAsset", null, ".is", null, getISDisplayName());
		if (docUses != null) {
			extraction.addReference(this, "Uses", docUses, false);
		}
		if (isDeployedOn != null) {
			extraction.addReference(this, "DeployedOn", isDeployedOn, false);
		}
		
		// The source path and the description are written only when they are present.
		if (getSourcePath() != null) {
			extraction.setLiteral(this, "{http://namespaces.zallador.com/webMethods/metadata}sourcePath", getSourcePath());
		}
		if (getDescription() != null) {
			extraction.addLiteral(this, "description", getDescription());
		}
		
	}
	
	///////////////
	// IAsset
	///////////////

	@Override
	public String getJAXRClassification() {
		return "BPMEFormAsset";
	}
	
	@Override
	public List<String> getOriginURIs() {
		List<String> originURIs = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		sb.append("eform://");
		sb.append(_sourcePath);
		String eformURI = sb.toString();
		originURIs.add(eformURI);
		return originURIs;
	}
	
	@Override
	public AssetType getType() {
		return AssetType.BPME_FORM;
	}
	
	@Override
	public void setBean(BeanExtraction beanExtr, IS_Type_Definition docBean) throws BeanExtractionException {
		// The description from the eForm metadata overwrites whatever the superclass set on the
		// bean.
		super.setBean(beanExtr, docBean);
		docBean.setDescription(_description);
	}
	
	@Override
	public ProductType getProductType(){
		return ProductType.WEBMETHODS_BPM;
	}

}
