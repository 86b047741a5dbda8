/*
 * Holds a fixed set of six qualified names: anyType and anySimpleType under SCHEMA_REC_NS and
 * SCHEMA_CR_NS, and urType and urSimpleType under SCHEMA_LC_NS. contains reports whether a given
 * type matches one of them.
 */
package com.wm.app.b2b.broker.conv;

import com.wm.util.Name;
import com.wm.util.QName;

import java.util.Vector;

class URTypes {

	Vector _urTypes;

	URTypes() {
		_urTypes = new Vector(6);
		Name anyType = Name.create("anyType");
		Name anySimpleType = Name.create("anySimpleType");
		Name urType = Name.create("urType");
		Name urSimpleType = Name.create("urSimpleType");

		_urTypes.addElement(QName.create(SimpleTypeMapper.SCHEMA_REC_NS, anyType));
		_urTypes.addElement(QName.create(SimpleTypeMapper.SCHEMA_REC_NS, anySimpleType));
		_urTypes.addElement(QName.create(SimpleTypeMapper.SCHEMA_CR_NS, anyType));
		_urTypes.addElement(QName.create(SimpleTypeMapper.SCHEMA_CR_NS, anySimpleType));
		_urTypes.addElement(QName.create(SimpleTypeMapper.SCHEMA_LC_NS, urType));
		_urTypes.addElement(QName.create(SimpleTypeMapper.SCHEMA_LC_NS, urSimpleType));
	}

	/**
	 * Vector.contains compares the argument to each entry with equals, so only an equal QName
	 * matches; null never matches, because no null entry is added.
	 */
	boolean contains(Object type) {
		return _urTypes.contains(type);
	}
}
