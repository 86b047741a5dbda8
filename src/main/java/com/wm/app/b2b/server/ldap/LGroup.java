package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.UGClass;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * Class representing an LDAP n:m optimized cached group on the IS
 */
public class LGroup extends Group {
	// DN of the stored object
	String gDN;	

	String getDN() { return gDN; }

	public LGroup(String name, String dn) {
		super(name);
		gDN = dn;
		// Source 3 marks this group as LDAP-backed; getSourceName relies on it.
		setSource(3);

		LDAPUserManagerV2.debug("LGroup: creating " + this);
	}
	
	/**
	 * Membership is delegated to the user, which resolves and caches its own groups; non-LDAP
	 * users are never members.
	 */
	public boolean hasMember(UGClass member) {
		boolean db = LDAPUserManagerV2.debugEnabled();
		if (db)
			LDAPUserManagerV2.debug("LGroup.(" + this + ")hasMember: " + member);

		// membership is resolved by the user, which knows its groups

		// ensure user
		if (!(member instanceof LUser)) {
			if (db)
				LDAPUserManagerV2.debug("LGroup.(" + this + ")hasMember: " + member + " not a LUser");
			return false;
		}

		return ((LUser)member).hasMember(this);
	}

	// bean constructor for serialization
	public LGroup() {

	}

	// Serialization
	
	public synchronized IData getAsData() {
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		c.insertAfter("dn", gDN);
		c.insertAfter("name", getName());
		c.destroy();
		return data;
	}

	/**
	 * Missing keys leave the current name and DN unchanged.
	 */
	public synchronized void setFromData(IData data) {
		IDataCursor c = data.getCursor();
		if (c.first("name"))
			setName((String)c.getValue());
		if (c.first("dn"))
			gDN = (String)c.getValue();
		c.destroy();

		LDAPUserManagerV2.debug("LGroup: restoring from disk: " + this);
	}

	// empty non-null implementation to avoid null
	public synchronized String add(String name) {
		return name;
	}

	/**
	 * Recording happens on the user side only; recurse is ignored.
	 */
	synchronized UGClass add(UGClass member, boolean recurse) {
		if (member instanceof LUser) {
			((LUser)member).add(this);
		}

		return member;
	}

	public String getSourceName() {
		if (getSource() == 3)
			return "LDAP/" + getName();
		else
			return getName();
	}
}
