package com.wm.app.b2b.server.saaj;

import javax.xml.namespace.QName;

/**
 * Implementation class for javax.xml.soap.Name
 */
public class Name extends QName implements javax.xml.soap.Name {
	private com.wm.util.QName _qname;
	private String _prefix;

	public Name(String uri, String localname, String prefix) {
		super(uri, localname, prefix);
	}

	public Name(String uri, String localname) {
		super(uri, localname);
	}

	public String getQualifiedName() {
		// _qname is set only by the create methods, so the local name is taken through
		// getLocalName; an empty or null prefix gives the local name alone.
		String prefix = _prefix != null ? _prefix : super.getPrefix();
		String local = getLocalName();
		return (prefix == null || prefix.length() == 0) ? local : prefix + ":" + local;
	}

	public String getPrefix() {
		return _prefix;
	}

	public String getURI() {
		// The wm QName is preferred when present, and the inherited QName fields are used
		// otherwise.
		if (_qname != null)
			return _qname.getNamespace();
		return super.getNamespaceURI();
	}

	public String getLocalName() {
		if (_qname != null) {
			return _qname.getLocalName().toString();
		}
		return super.getLocalPart().toString();
	}

	public static javax.xml.soap.Name create(String localname, String prefix, String uri) {
		if (prefix == null)
			prefix = "";
		Name newname = new Name(uri, localname, prefix);
		// The wm QName is built from the uri and the local name only; the prefix is kept apart in
		// _prefix.
		newname._qname = com.wm.util.QName.create(uri, localname);
		newname._prefix = prefix;
		return newname;
	}

	public static javax.xml.soap.Name create(String localname) {
		Name newname = new Name("", localname, "");

		// Only the first colon splits the name: "a:b:c" gives prefix "a" and local name "b:c".
		String temp = new String(localname);
		int indx = temp.indexOf(":");
		if (indx > -1) {
			newname._prefix = temp.substring(0, indx);
			temp = temp.substring(indx + 1);
		}

		// Without a colon _prefix stays null, so getPrefix returns null while the inherited QName
		// prefix is "".
		newname._qname = com.wm.util.QName.create("", temp);

		return newname;
	}

	/**
	 * This overloads and does not override Object.equals, so collections that call equals(Object)
	 * do not use it.
	 */
	public boolean equals(Name that) {
		if (that == null) {
			return false;
		}
		if (this == that) {
			return true;
		}
		// A null _prefix or URI matches only a null one on the other Name.
		if ((this._prefix == null ? that.getPrefix() == null : this._prefix.equals(that.getPrefix()))
				&& (this.getLocalName().equals(that.getLocalName()) && (this.getURI() == null ? that.getURI() == null : this.getURI().equals(that.getURI())))) {
			return true;
		}
		return false;
	}

}
