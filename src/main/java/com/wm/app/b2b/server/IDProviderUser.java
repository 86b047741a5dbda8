/*
 * Extends the server user with the name of an identity provider and two sets of claim
 * requirements, one for ID-token claims and one for user-info claims. Each set is a sorted map
 * from claim name to a list of accepted values. Values arrive as comma-separated strings through
 * addIdToken or addUserInfo, or as Values arrays through setValue. They go back out in the same
 * form through getIdTokenClaims and getUserInfoClaims, so the generic getValue and setValue keys
 * round-trip. Adding user-info claims sets a flag on the provider record in IdProviderStore and
 * saves it; removeUserInfoClaim clears that flag again once no user of the provider holds any.
 */
package com.wm.app.b2b.server;

import com.zallador.is.oidc.IdProvider;
import com.zallador.is.oidc.IdProviderHelper;
import com.zallador.is.oidc.store.IdProviderStore;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class IDProviderUser extends User
{
	/**
	 * Name used to look up the provider in IdProviderStore. When the store returns no provider for
	 * it, the flag updates do nothing.
	 */
	private String identityProvider;

	/**
	 * Claim name to accepted values. A TreeMap is used so exported claims come out sorted by name.
	 * A key can map to an empty list, which hasIdTokenClaim treats as matching nothing and
	 * getIdTokenClaims skips.
	 */
	private TreeMap<String,List<String>> idTokenClaims;
	private TreeMap<String,List<String>> userInfoClaims;

	public IDProviderUser()
	{
		super();
		idTokenClaims = new TreeMap<String,List<String>>();
		userInfoClaims = new TreeMap<String,List<String>>();
	}

	public IDProviderUser(String name)
	{
		super(name);
		idTokenClaims = new TreeMap<String,List<String>>();
		userInfoClaims = new TreeMap<String,List<String>>();
	}


	public String getIdentityProvider()
	{
		return identityProvider;
	}


	public void setIdentityProvider(String identityProvider)
	{
		this.identityProvider = identityProvider;
	}

	/**
	 * Stores the caller's list as given, with no splitting or removal of duplicates, and replaces
	 * any earlier entry for the key.
	 */
	public void addIdToken(String key, List<String> values)
	{
		idTokenClaims.put(key, values);
	}
	
	public void addIdToken(String key, String value)
	{
		// An existing list is cleared and refilled in place, so the new value replaces the old
		// values rather than adding to them.
		List<String> claims = idTokenClaims.get(key);
		
		if(claims == null)
			claims = new ArrayList<String>();
		else
			claims.clear();

		if(key == null || value == null)
			return;
		
		// Splits on commas and drops repeats while keeping order, so "admin,dev,admin" becomes
		// [admin, dev]. Empty pieces vanish because StringTokenizer skips consecutive delimiters.
		StringTokenizer tokens = new StringTokenizer(value, ",");
		while(tokens.hasMoreTokens())
		{
			String v =  tokens.nextToken();
			if(!claims.contains(v))
				claims.add(v);
		}
		idTokenClaims.put(key, claims);
	}
	
	public void removeIdTokenClaim(String key)
	{
		if(key == null)
			return;
		
		idTokenClaims.remove(key);
	}

	/**
	 * Removes one value but keeps the key even if its list becomes empty. The put only stores the
	 * same list again.
	 */
	public void removeIdTokenClaimValue(String key, String value)
	{
		if(key == null || value == null)
			return;

		List<String> claims = idTokenClaims.get(key);

		if(claims != null)
		{
			claims.remove(value);
			idTokenClaims.put(key, claims);
		}
	}
	
	/**
	 * True only when numMatches equals the number of claim names held, for example 3 for three
	 * names. The values themselves are not examined.
	 */
	public boolean tokenMatchAll(int numMatches)
	{
		if(idTokenClaims.size() == numMatches)
			return true;
		return false;
	}

	public boolean userInfoMatchAll(int numMatches)
	{
		if(userInfoClaims.size() == numMatches)
			return true;
		return false;
	}
	
	public boolean hasIdTokenClaim(String key, String value)
	{
		boolean rc = false;
		
		// With no ID-token claims configured, any claim is accepted.
		if(idTokenClaims.size()==0)
			return true;
		
		if(key == null || value == null)
			return rc;

		// An absent key, or a key whose list is empty, gives false. Otherwise the value must equal
		// one entry exactly, with case sensitivity.
		List<String> claims = idTokenClaims.get(key);

		
		if(claims != null)
		{
			if(claims.size() == 0)
				return false;

			rc = claims.contains(value);
		}
		return rc;
	}

	public boolean idTokenClaimExists(String key)
	{
		// Unlike hasIdTokenClaim, an empty map gives false here. A key with an empty list still
		// counts as existing.
		if(idTokenClaims.size()==0)
			return false;
		
		if(key == null)
			return false;

		List<String> claims = idTokenClaims.get(key);
		
		if(claims != null)
			return true;
		
		return false;
	}

	public boolean userInfoClaimExists(String key)
	{
		if(userInfoClaims.size()==0)
			return false;
		
		if(key == null)
			return false;

		List<String> claims = userInfoClaims.get(key);
		
		if(claims != null)
			return true;
		
		return false;
	}

	public boolean hasIdTokenClaims()
	{
		return (idTokenClaims.size() > 0);
	}

	public boolean hasIdTokenClaimValues(String key)
	{
		if(key == null)
			return false;

		List<String> claims = idTokenClaims.get(key);

		if(claims != null)
			if(claims.size() > 0)
				return true;

		return false;
	}

	public Values[] getIdTokenClaims()
	{
		List<Values> allClaims = new ArrayList<Values>();
		Values claim;
		Iterator<String> keys =  idTokenClaims.keySet().iterator();
		
		while(keys.hasNext())
		{
			claim = new Values();
			String key = keys.next();
			List<String> values = idTokenClaims.get(key);
			// Names whose lists are empty are left out, so they do not survive an export followed
			// by a re-import through setValue.
			if(values.size() > 0)
			{
				claim.put("tokenname", key);
				// Values are joined back with commas in stored order, reversing the split in
				// addIdToken: [admin, dev] becomes "admin,dev".
				claim.put("tokenvalues", getClaimsAsString(values));
				allClaims.add(claim);
			}
		}

		claim = new Values();
		Values[] claimVals = new Values[allClaims.size()];
		allClaims.toArray(claimVals);
		return claimVals;
	}

	private void setIdTokenClaims(Values[] claims)
	{
		String key;
		String value;

		if(claims != null)
		{
			for(Values claim:claims)
			{
				key = claim.getString("tokenname");
				value = claim.getString("tokenvalues");
				// Each entry goes through addIdToken, so a comma-separated tokenvalues string is
				// split and deduplicated.
				addIdToken(key, value);
			}
		}
	}

	
	private void setUserInfoClaims(Values[] claims)
	{
		String key;
		String value;

		if(claims != null )
		{
			if(claims.length > 0)
			{
				for(Values claim:claims)
				{
					key = claim.getString("infoname");
					value = claim.getString("infovalues");
					addUserInfo(key, value);
				}
				// when a user has claims defined. we set the userReferencesUserInfo flag to true
				// User references UserInfo Information only when we have a non empty set of claims 
				// define.
				setUserReferencesUserInfo(true);
			}
		}
	}

	private String getClaimsAsString(List<String> claimValues)
	{
		// Returns "" for an empty list. Otherwise the trailing comma is cut, so [a, b] builds
		// "a,b," and then becomes "a,b".
		String[] values = new String[claimValues.size()];
		String val = "";

		if(values.length > 0)
		{
			claimValues.toArray(values);
			StringBuffer buf = new StringBuffer();
			
			for(String v:values)
				buf.append(v).append(",");

			
			val = buf.toString();
			val = val.substring(0, val.length() -1);
		}
		return val;
	}

	public void addUserInfo(String key, List<String> values)
	{
		userInfoClaims.put(key, values);
	}
	
	public void addUserInfo(String key, String value)
	{
		// The null check comes before any lookup, so a null key or value leaves both the map and
		// the provider flag untouched.
		if(key == null || value == null)
			return;

		List<String> claims = userInfoClaims.get(key);
		
		if(claims == null)
			claims = new ArrayList<String>();
		else
			claims.clear();

		StringTokenizer tokens = new StringTokenizer(value, ",");
		while(tokens.hasMoreTokens())
		{
			String v =  tokens.nextToken();
			if(!claims.contains(v))
				claims.add(v);
		}

		userInfoClaims.put(key, claims);
		// Every successful add marks the provider as referencing user info. The store is written
		// only when that flag actually changes.
		setUserReferencesUserInfo(true);
	}
	
	public void removeUserInfoClaim(String key)
	{
		if(key == null)
			return;
		
		userInfoClaims.remove(key);
		// Emptying this user's map triggers a scan of every user of the provider, to decide
		// whether the provider flag can be cleared.
		if(userInfoClaims.isEmpty())
			checkIfLastUserInfoReferenceWasRemoved();
	}

	public void removeUserInfoClaimValue(String key, String value)
	{
		if(key == null || value == null)
			return;

		List<String> claims = userInfoClaims.get(key);

		if(claims != null)
		{
			claims.remove(value);
			userInfoClaims.put(key, claims);
		}
	}

	public boolean hasUserInfoClaim(String key, String value)
	{
		boolean rc = false;
		
		// Same rules as hasIdTokenClaim: an empty map accepts anything, and an absent or empty key
		// rejects.
		if(userInfoClaims.size()==0)
			return true;
		
		if(key == null || value == null)
			return rc;

		List<String> claims = userInfoClaims.get(key);
		
		if(claims != null)
		{
			if(claims.size() == 0)
				return false;

			rc = claims.contains(value);
		}
		return rc;
	}
	
	
	public boolean hasUserInfoClaims()
	{
		return (userInfoClaims.size() > 0);
	}

	public boolean hasUserInfoClaimValues(String key)
	{
		if(key == null)
			return false;

		List<String> claims = userInfoClaims.get(key);

		if(claims != null)
			if(claims.size() > 0)
				return true;

		return false;
	}
	
	public Values[] getUserInfoClaims()
	{
		List<Values> allClaims = new ArrayList<Values>();
		Values claim;
		Iterator<String> keys =  userInfoClaims.keySet().iterator();
		
		while(keys.hasNext())
		{
			claim = new Values();
			String key = keys.next();
			List<String> values = userInfoClaims.get(key);
			if(values.size() > 0)
			{
				claim.put("infoname", key);
				claim.put("infovalues", getClaimsAsString(values));
				allClaims.add(claim);
			}
		}
		Values[] claimVals = new Values[allClaims.size()];
		allClaims.toArray(claimVals);
		return claimVals;
	}

	@Override
	public Object getValue(String vn)
	{
		// Names not handled here fall through to the superclass, so the base user keys keep
		// working.
		if (vn.equals( "provider" ))
			return getIdentityProvider();
		if (vn.equals( "idtokenclaims" ))
			return getIdTokenClaims();
		if (vn.equals( "userinfoclaims" ))
			return getUserInfoClaims();
		else
			return super.getValue(vn);
	}

	@Override
	public void setValue(String vn, Object value)
	{
		if (vn.equals( "provider" ))
			setIdentityProvider((String)value);
		else
			if (vn.equals( "idtokenclaims" ))
			{
				// A value that is not a Values array is ignored for either claim key and is not
				// passed to the superclass.
				if(value  instanceof Values[])
					setIdTokenClaims((Values[])value);
			}
			else
				if (vn.equals( "userinfoclaims" ))
				{
					if(value  instanceof Values[])
						setUserInfoClaims((Values[])value);
				}
			else
				super.setValue(vn, value);
	}

	@Override
	public String[] getValueKeys()
	{
		// Base keys come first, followed by the three names handled by getValue and setValue.
		String[] tmp = super.getValueKeys();
		List<String> list = new ArrayList<String>();
		
		for (int i = 0; i < tmp.length; i++)
			list.add(tmp[i]);
		list.add("provider");
		list.add("idtokenclaims");
		list.add("userinfoclaims");
		return list.toArray(new String[0]);
	}
	
	/*
	 * Sets the provider's flag that indicates whether users reference user info claims,
	 * and saves the provider when the flag changes.
	 */
	private void setUserReferencesUserInfo(boolean b)
	{
		IdProvider provider = IdProviderStore.getProvider(getIdentityProvider());
		if(provider != null)
		{
			// Saving only when the flag changes avoids rewriting the provider for every claim that
			// is added.
			if(b != provider.userReferencesUserInfo())
			{
				provider.setUserReferencesUserInfo(b);
				try
				{
					IdProviderStore.saveProvider(provider, getIdentityProvider());
				}
				catch (Exception e)
				{
					BundleUtil.getString(IdProviderHelper.getBundle(), "ISS.0019.7017", getIdentityProvider());
					// A failed save is logged and not rethrown, so the caller sees no error.
					Server.logError(e);
				}
			}
		}
			
	}
	
	
	private void checkIfLastUserInfoReferenceWasRemoved()
	{
		IdProvider provider = IdProviderStore.getProvider(getIdentityProvider());
		IDProviderUser[] allusers = UserManager.getAllProviderUsers(getIdentityProvider());
		boolean hasClaims = false;
		// Stops at the first user that still holds user-info claims. The flag is cleared only when
		// none do.
		for(IDProviderUser user:allusers)
		{
			if(user.hasUserInfoClaims())
			{
				// some user still has a claim therefore dont do anything
				hasClaims = true;
				break;
			}
		}
		
		// Nothing is changed when the provider is not set or not found in the store.
		if(!hasClaims && provider != null)
			if(provider.userReferencesUserInfo())
				setUserReferencesUserInfo(false);
	}

	
}
