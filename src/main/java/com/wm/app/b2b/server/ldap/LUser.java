package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Credential;
import com.wm.app.b2b.server.UGClass;
import com.wm.app.b2b.server.User;
import com.wm.util.JournalLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Class representing an LDAP n:m optimized cached user on the IS
 */
public class LUser extends User {

	// DN of the stored object
	String gDN;	
	String getDN() { return gDN; }

	byte[] gCachedCreds = null; 
	long gCacheTimestamp;

	// per-user random salt mixed into the cached credential digest
	byte[] gCredSalt = newCredSalt();

	private static byte[] newCredSalt() {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return salt;
	}

	// Security provider (store a reference so we don't have to static lookup all the time)
	MessageDigest gDigest;

	ConfiguredServer gConfiguredServer;

	public LUser(String name, String dn, ConfiguredServer cs) {
		super(name);
		gDN = dn;
		gConfiguredServer = cs;
		setSource(3);
		addCredential(new LCredential(this));
			
		// Need a security provider to avoid keeping unencrypted pw cached on the heap
		try {
			gDigest = MessageDigest.getInstance("SHA-256");		
		} catch(NoSuchAlgorithmException e) {
			gDigest = null;
		}

		LDAPUserManagerV2.debug("LUser: creating " + this);
	}

	private void clearMemberCache() {
		members.clear();
		gNegativeCache.clear();
	}

	public synchronized boolean checkPassword(String guess) {
		boolean db = LDAPUserManagerV2.debugEnabled();

		if (db)
			LDAPUserManagerV2.debug("LUser.checkPassword: " + this);
		
		LDAPUserManagerV2 lum = LDAPUserManagerV2.getInstance();
		if (lum == null) {
			// should never happen
			JournalLogger.logError(20, 2);
			return false;
		}

		byte[] digestbytes = null;

		// if the system is unable to provide SHA-256 we're degraded
		if (gDigest != null) {
			// With no SHA-256, digestbytes stays null and a successful bind stores null, so the
			// cache check is skipped and every check binds.
			gDigest.reset();
			if (gCredSalt != null)
				gDigest.update(gCredSalt);
			digestbytes = gDigest.digest(guess.getBytes());
		}

		// check cached if there and not expired
		if (gCachedCreds != null) {
			long age = System.currentTimeMillis() - gCacheTimestamp;
			// The cache is used only within getCacheExpire milliseconds of the last successful
			// bind; a mismatch falls through to a real bind.
			if (age <= lum.getCacheExpire()) {
				if (Arrays.equals(digestbytes, gCachedCreds)) {
					if (db)
						LDAPUserManagerV2.debug("LUser.checkPassword using cached credentials: " + this);
					return true;
				} else if (db)
					LDAPUserManagerV2.debug("LUser.checkPassword cached credentials didn't match: " + this);
			} else if (db)
				LDAPUserManagerV2.debug("LUser.checkPassword cached credentials expired: " + this);
		} 

		// clear the cached members list before anything else
		clearMemberCache();

		// try to bind			
		if (db)
			LDAPUserManagerV2.debug("LUser.checkPassword trying bind: " + this);
		if (lum.bind(gConfiguredServer, gDN, guess)) {
			gCachedCreds = digestbytes;
			gCacheTimestamp = System.currentTimeMillis();
			if (db)
				LDAPUserManagerV2.debug("LUser.checkPassword bind succeeded: " + this);
			return true;
		}

		if (db)
			LDAPUserManagerV2.debug("LUser.checkPassword bind failed: " + this);
		return false;
    }
    
    public synchronized boolean hasMember(UGClass member) {
		boolean db = LDAPUserManagerV2.debugEnabled();

		if (db)
			LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member);

		// The configured default group matches every user without any LDAP lookup.
		if (member != null && member.getName().equals(gConfiguredServer.getDefaultGroup())) {
			if (db)
				LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member + " is default group");
			return true;
		}

		// ensure group
		if (!(member instanceof LGroup)) {
			if (db)
				LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member + " not a LGroup");
			return false;
		}

		LDAPUserManagerV2 lum = LDAPUserManagerV2.getInstance();
		if (lum == null) {
			JournalLogger.logError(21, 2);
			return false;
		}

		// Groups already found to be non-memberships are answered from the negative cache until
		// the next password check clears it.
		if (notMember(member)) {
			// if we have told LDAP that he isn't  a member, and  it says he isn't then don't
			// retrieve the groups again this is to avoid additional exchanges in an asynchronous
			// login scenario.
			if (db)
				LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member + ": group negatively cached to prevent extra lookups");
			return false;
		}

		// load groups if not loaded already
		if (members.isEmpty()) {
			// pull in groups
			List<String> groups = lum.getUserGroups(this);
			for (String grp : groups) {
				add(grp);
			}
		}

		// checks cached locally
		if (super.hasMember(member)) {
			if (db)
				LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member + ": super has member");
			return true;
		}

		// remember that the user is not a member of this group
		addNotMember(member);

		return false;
    }

	/**
	 * Keeps a list of groups that user is not a member of so we don't have to make 
	 * additional calls back to the LDAP server.
	 */
	private transient HashSet gNegativeCache = new HashSet();

	private boolean notMember(UGClass member) {
		return gNegativeCache.contains(member.getName());
	}

	private void addNotMember(UGClass member) {
		gNegativeCache.add(member.getName());
	}

	// Security
    
    class LCredential extends Credential {
    	LUser u;
    	LCredential(LUser u) {
    		setType(1);
    		this.u = u;
    	}
    	/**
    	 * Password checks go through the user's LDAP logic, including its digest cache.
    	 */
    	public boolean check(String pass) {
    		return u.checkPassword(pass);
    	}
    }

	public boolean isAdministrator() {
	    return ACLManager.allow("Administrators", this);
	}

	public boolean isReplicator() {
		return ACLManager.allow("Replicators", this);
	}
	
	public String getSourceName() {
		if (getSource() == 3)
			return "LDAP/" + getName();
		else
			return getName();
	}
}
