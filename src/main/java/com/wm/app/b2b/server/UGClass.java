package com.wm.app.b2b.server;

import com.wm.app.b2b.util.UnixCrypt;
import com.wm.util.Values;
import com.wm.util.coder.Codable;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * What users and groups share: a name, the source that defined them (1 local, 3 LDAP, 4 central
 * directory), an enabled flag, credentials, and the names of the groups (for a user) or users
 * (for a group) they are linked with. Adding a member links both sides. A password is kept
 * only as a salted crypt hash. Users and groups are written to users.cnf through their values.
 */
public class UGClass implements Codable
{
    /**
     * Two characters are drawn from these 64, so a hash gets one of 64 × 64 = 4096 salts.
     */
    private static final String SALT_CHARS =
        "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom gRandom = new SecureRandom();

    protected String name;
    protected int source = 1;
    protected boolean enabled = true;
    protected Credentials credentials = new Credentials();
    /** Member names, each mapped to the member itself when known, else to its name. */
    protected HashMap members = new HashMap();

    String valueKeys[] = { "name", "source", "enabled", "password", "membership" };

    public UGClass()
    {
    }

    public UGClass(String name)
    {
        this.name = name;
    }

    // ---------------------------------------------------------------- identity

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getSource()
    {
        return source;
    }

    public void setSource(int source)
    {
        this.source = source;
    }

    public String getSourceName()
    {
        return name;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    // ---------------------------------------------------------------- credentials

    public void addCredential(Credential cred)
    {
        credentials.add(cred);
    }

    public Credentials getCredentials()
    {
        return credentials;
    }

    /**
     * Sets the password; a value already in {crypt} form is kept as it is, any other is hashed
     * with a random salt.
     */
    public void setPassword(String password)
    {
        String stored = password;
        // A value already carrying the crypt prefix is kept as is. Loading users.cnf hands back
        // the stored hash, so this stops it from being hashed a second time.
        if (password != null && !(password.startsWith(Credential.CRYPT) || password.startsWith(Credential.CRYPT_CAPS))) {
            String salt = "" + SALT_CHARS.charAt(gRandom.nextInt(SALT_CHARS.length()))
                    + SALT_CHARS.charAt(gRandom.nextInt(SALT_CHARS.length()));
            // The prefix marks the value as hashed, so passing it to setPassword again leaves it
            // unchanged.
            stored = Credential.CRYPT + UnixCrypt.crypt(salt, password);
        }
        // The existing password credential is reused, so a user or group holds at most one.
        Credential c = credentials.get(Credential.PASSWORD);
        if (c == null)
            credentials.add(new Credential(Credential.PASSWORD, stored));
        else
            c.setValue(stored);
    }

    /** The stored (hashed) password, or null. */
    public String getPassword()
    {
        Credential c = credentials.get(Credential.PASSWORD);
        return c == null ? null : (String) c.getValue();
    }

    /**
     * True when the guess matches the stored password; a disabled user or group never matches.
     */
    public boolean checkPassword(String guess)
    {
        // A null guess never matches, whatever is stored.
        if (!enabled || guess == null)
            return false;
        Credential c = credentials.get(Credential.PASSWORD);
        return c != null && c.getValue() != null && c.check(guess);
    }

    /**
     * True when the credential matches one held: a password is checked against the stored hash.
     */
    public boolean check(Credential cred)
    {
        if (!enabled || cred == null)
            return false;
        // A password goes through checkPassword; every other credential type is checked by the
        // credential set.
        if (cred.getType() == Credential.PASSWORD)
            return checkPassword((String) cred.getValue());
        return credentials.check(cred);
    }

    // ---------------------------------------------------------------- membership

    public synchronized boolean hasMember(UGClass member)
    {
        // Members are keyed by name, so another object with the same name counts as the same
        // member.
        return member != null && member.getName() != null && members.containsKey(member.getName());
    }

    /** Whether the user or group of this name is linked with this one. */
    public synchronized boolean hasMember(String name)
    {
        return name != null && members.containsKey(name);
    }

    /**
     * Links this with the member on both sides; returns the member.
     */
    public UGClass add(UGClass member)
    {
        return add(member, true);
    }

    /**
     * The back-link call passes false so the two sides link once instead of calling each other
     * without end.
     */
    UGClass add(UGClass member, boolean recurse)
    {
        if (member == null || member.getName() == null)
            return member;
        // Only this side's lock is held, and it is released before the member is linked back. The
        // two locks are never held together.
        synchronized (this) {
            // Replaces a name-only entry with the object itself.
            members.put(member.getName(), member);
        }
        if (recurse)
            member.add(this, false);
        return member;
    }

    /**
     * Records a member by name only (its object is looked up when needed).
     */
    public synchronized String add(String memberName)
    {
        // An entry that already holds the member object is not downgraded to its name. A repeated
        // name changes nothing.
        if (memberName != null && !members.containsKey(memberName))
            members.put(memberName, memberName);
        return memberName;
    }

    /**
     * Unlinks this and the member on both sides; returns the member.
     */
    public UGClass remove(UGClass member)
    {
        return remove(member, true);
    }

    UGClass remove(UGClass member, boolean recurse)
    {
        if (member == null)
            return null;
        synchronized (this) {
            members.remove(member.getName());
        }
        if (recurse)
            member.remove(this, false);
        return member;
    }

    /** The member names, sorted. */
    public synchronized Enumeration membership()
    {
        // Copied under the lock into a sorted set, so later changes do not affect the enumeration.
        return Collections.enumeration(new TreeSet(members.keySet()));
    }

    public synchronized Vector membershipNames()
    {
        return new Vector(new TreeSet(members.keySet()));
    }

    // ---------------------------------------------------------------- values (users.cnf)

    public String[] getValueKeys()
    {
        return valueKeys;
    }

    public synchronized Object getValue(String vn)
    {
        // vn must not be null. Scalars are returned as strings, for example source 3 becomes "3".
        if (vn.equals("name"))
            return name;
        if (vn.equals("source"))
            return String.valueOf(source);
        if (vn.equals("enabled"))
            return String.valueOf(enabled);
        if (vn.equals("password"))
            return getPassword();
        if (vn.equals("membership")) {
            // Only names are written: each key maps to itself, and member objects are not stored.
            Values v = new Values();
            for (Object k : new TreeSet(members.keySet()))
                v.put((String) k, k);
            return v;
        }
        return null;
    }

    public synchronized void setValue(String vn, Object value)
    {
        if (vn.equals("name")) {
            name = (String) value;
        } else if (vn.equals("source")) {
            // A null value leaves the source unchanged. Non-numeric text throws
            // NumberFormatException.
            if (value != null)
                source = Integer.parseInt(value.toString().trim());
        } else if (vn.equals("enabled")) {
            if (value != null)
                enabled = value.toString().trim().equalsIgnoreCase("true");
        } else if (vn.equals("password")) {
            if (value != null)
                setPassword(value.toString());
        } else if (vn.equals("membership")) {
            if (value instanceof Values) {
                for (Enumeration e = ((Values) value).keys(); e.hasMoreElements();)
                    add((String) e.nextElement());
            }
        }
    }

    // ---------------------------------------------------------------- object

    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || o.getClass() != getClass())
            return false;
        UGClass u = (UGClass) o;
        // Equality needs the same class, name and source. A null name never equals another object.
        // hashCode uses the name alone, which stays consistent with this.
        return name != null && name.equals(u.name) && source == u.source;
    }

    public int hashCode()
    {
        return name == null ? 0 : name.hashCode();
    }

    public String toString()
    {
        return name;
    }
}
