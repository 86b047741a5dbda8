/*
 * Wraps a namespace document field as an asset and copies its nillable flag, type code, dimension
 * and Java wrapper type when it is built. For type code 2, which getFieldType reports as "record",
 * it also links to a record asset: either the parent asset passed in or one built from the field's
 * parent record. doExtraction writes the copied values as literals and adds a "Uses" reference.
 * The other getters read the live field on each call, and getFieldDescription builds a short
 * name#type#wrapper text.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.util.IDataMap;
import com.wm.lang.ns.NSField;

public class NSFieldAsset extends NSNodeAsset {

	private final boolean _isNillable;

	private final int _type;

	private final int _dimension;

	private final String _wrapperType;

	/**
	 * Record asset this field uses; set only for type code 2 and null otherwise.
	 */
	private final NSRecordAsset _uses;

	private final NSField _field;

	public NSFieldAsset(com.wm.lang.ns.NSField field,
			com.wm.app.b2b.server.Package pkg) {
		// Passes null for both the name and the display name.
		this(field, pkg, null, null);
	}

	public NSFieldAsset(com.wm.lang.ns.NSField field,
			com.wm.app.b2b.server.Package pkg, String name, String displayName) {
		// Without a parent asset, a record-typed field gets its record asset from
		// field.getParentRecord().
		this(null, field, pkg, name, displayName);
	}

	public NSFieldAsset(NSRecordAsset parentAsset, com.wm.lang.ns.NSField field,
			com.wm.app.b2b.server.Package pkg, String name, String displayName) {
		super(field, pkg, name, displayName);
		_field = field;
		// These values are copied once, so doExtraction writes the values from construction time,
		// while the getters below read _field directly.
		_isNillable = field.isNillable();
		_type = field.getType();
		_dimension = field.getDimensions();
		// A passed parentAsset takes precedence; a type-2 field without a parent record leaves
		// _uses null.
		if (_type == 2) {
			if (parentAsset == null) {
				com.wm.lang.ns.NSRecord parent = field.getParentRecord();
				_uses = (parent == null ? null : NSRecordAsset.create(parent,
						pkg));
			} else {
				_uses = parentAsset;
			}
		} else
			_uses = null;
		// The wrapper type is kept as text so that doExtraction can write it as a string literal.
		_wrapperType = String.valueOf(field.getJavaWrapperType());
	}

	public AssetCategoryType getCategory() {
		return AssetCategoryType.OTHER;
	}

	public NSRecordAsset getUses() {
		return _uses;
	}

	public void doExtraction(IExtraction extraction) throws APException {
		super.doExtraction(extraction);
		// Each literal is named under the same metadata namespace; the type and dimension are
		// boxed to Integer and the nillable flag to Boolean.
		extraction
				.setLiteral(
						this,
						"{http://namespaces.zallador.com/webMethods/metadata}documentFieldType",
						Integer.valueOf(_type));
		extraction
				.setLiteral(
						this,
						"{http://namespaces.zallador.com/webMethods/metadata}documentFieldIsNillable",
						Boolean.valueOf(_isNillable));
		extraction
				.setLiteral(
						this,
						"{http://namespaces.zallador.com/webMethods/metadata}documentFieldWrapperType",
						_wrapperType);
		extraction
				.setLiteral(
						this,
						"{http://namespaces.zallador.com/webMethods/metadata}documentFieldDimension",
						Integer.valueOf(_dimension));
		// The reference is added only for a record-typed field whose record asset could be found.
		if (getUses() != null)
			extraction.addReference(this, "Uses", getUses(), false);
	}

	public String getJAXRClassification() {
		return "ESBDocumentField";
	}

	public String getFieldDescription() {
		return getFieldDescription(getDisplayName(), _field);
	}

	/**
	 * Example: display name "items", type code 2, dimension 1 and no "wrapper_type" value give
	 * "items#DocumentList". Type codes outside 1 to 4 add nothing after the '#', and dimensions
	 * other than 1 and 2 add no suffix.
	 */
	public static String getFieldDescription(String displayName,
			com.wm.lang.ns.NSField field) {
		StringBuilder sb = new StringBuilder();
		sb.append(displayName);
		sb.append('#');
		switch (field.getType()) {
		case 1:
			sb.append("String");
			break;
		case 2:
			sb.append("Document");
			break;
		case 3:
			sb.append("Object");
			break;
		case 4:
			sb.append("DocumentReference");
			break;
		}
		int dim = field.getDimensions();
		if (dim == 1) {
			sb.append("List");
		} else if (dim == 2) {
			sb.append("Table");
		}
		IDataMap valMap = new IDataMap(field.getValues());
		// The wrapper type here comes from the field's values map, not from getJavaWrapperType as
		// in the constructor.
		String wrapperType = valMap.getAsString("wrapper_type");
		if (wrapperType != null)
			sb.append('#').append(wrapperType);

		return sb.toString();
	}

	public String toString() {
		return _field.toString();
	}

	/**
	 * Maps type codes 1 to 5 to names and any other code to "unknown"; the names differ from
	 * getFieldDescription, where code 2 is "Document" instead of "record".
	 */
	public String getFieldType() {
		int type = _field.getType();
		switch (type) {
		case 1:
			return "string";
		case 2:
			return "record";
		case 3:
			return "object";
		case 4:
			return "recordref";
		case 5:
			return "fieldref";

		}
		return "unknown";
	}

	public int getDimension() {
		return _field.getDimensions();
	}

	public boolean isOptional() {
		return _field.isOptional();
	}

	public int getMinimum() {
		return _field.getMin();
	}

	public int getMaximum() {
		return _field.getMax();
	}

	public String getFieldName() {
		return _field.getName();
	}

	@Override
	public Class<? extends RegistryBean> getBeanClass() {
		return null;
	}

}
