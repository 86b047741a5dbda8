package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.Package;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;

/**
 * Asset for a document type. An internal one is a document defined inline (for example in a
 * service signature): it has no node name of its own and is published as an anonymous document
 * type.
 */
public class NSRecordAsset extends TypeDefAsset {

	private final NSRecord _record;

	private final boolean _isInternal;

	/**
	 * The asset for a record: a document reference gives a reference asset, a record carrying
	 * form metadata in its hints a form asset, any other record a plain document type asset.
	 */
	public static NSRecordAsset create(NSRecord rec, Package pkg) {
		// A reference is itself an NSRecord, so it is tested first. Otherwise a reference whose
		// hints carry form metadata would become a form asset.
		if (rec instanceof NSRecordRef) {
			return new NSRecordRefAsset((NSRecordRef) rec, pkg);
		}
		IData hints = rec.getHints();
		if (hints != null) {
			IDataCursor hc = hints.getCursor();
			Object eform = IDataUtil.get(hc, "eFormMetadata");
			// The cursor is released before the branch, so neither outcome leaves it open.
			hc.destroy();
			// Only a nested document under "eFormMetadata" makes a form asset. A string or any
			// other value there gives a plain document type.
			if (eform instanceof IData) {
				return new EFormAsset(null, rec, pkg, null, null, false);
			}
		}
		return new NSRecordAsset(rec, pkg);
	}

	public NSRecordAsset(NSRecord rec, Package pkg) {
		this(null, rec, pkg, null, null, false);
	}

	/**
	 * The parent asset is the record this one is nested in; it is not kept.
	 */
	public NSRecordAsset(NSRecordAsset parentAsset, NSRecord rec, Package pkg, String name, String displayName, boolean isInternal) {
		super(rec, pkg, name, displayName);
		_record = rec;
		_isInternal = isInternal;
	}

	@Override
	public AssetType getType() {
		return _isInternal ? AssetType.ANONYMOUS_DOCUMENT_ASSET : AssetType.DOCUMENT_TYPE;
	}

	@Override
	public String getJAXRClassification() {
		return "ESBDocumentTypeAsset";
	}

	/**
	 * A null record has no origin here and counts as modifiable in isModifiable, so name-only
	 * records publish without failing.
	 */
	@Override
	public String getOriginURI() {
		return _record == null ? null : _record.getOriginURI();
	}

	@Override
	public boolean isModifiable() {
		return _record == null || _record.isModifiable();
	}
}
