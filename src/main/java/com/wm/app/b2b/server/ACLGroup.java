package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.Codable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/*
 * ACLGroup represents an association between a list of users
 * who either allow or deny access to a checkpoint.
 */
public class ACLGroup implements Codable {

  String name;
  ArrayList<String> allow = new ArrayList<String>();
  ArrayList<String> deny = new ArrayList<String>();

  /**
   * create an empty ACLGroup
   */
  public ACLGroup() {

  }

  /**
   * create an ACLGroup with the given name.
   */
  public ACLGroup(final String name) {
    this.name = name;
  }

  public ACLGroup(String name, Group[] allow, Group[] deny) {
    this(name);
    // These test the fields, which the initialisers always set, not the parameters; a null array
    // is handled inside addGroupsToList.
    if (this.allow != null) {
      addGroupsToList(allow, this.allow);
    }

    if (this.deny != null) {
      addGroupsToList(deny, this.deny);
    }
  }
  
  void addGroupsToList(Group[] groups, ArrayList<String> list) {
	  if(groups == null) {
		  return;
	  }
	  Vector<String> notLocal = new Vector<String>();
	  for (Group ug : groups ) {
		  // Source-1 groups are listed first, and all other groups follow in their original order.
		  if( ug.getSource() == 1) {
			  list.add(ug.getSourceName());
		  } else {
			  notLocal.add(ug.getSourceName());
		  }
	  }
	  if(notLocal.size() > 0) {
		  list.addAll(notLocal);
	  }
  }

  String valueKeys[] = { "name", "allow", "deny" };

  public String[] getValueKeys() {
    return valueKeys;
  }

  public Object getValue(final String vn) {

    if (vn.equals("name")) {
      return name;
    } else if (vn.equals("allow")) {
      return convertToString(allow);
    } else if (vn.equals("deny")) {
      return convertToString(deny);
    }

    return null;
  }

  public void setValue(final String vn, final Object value) {

    if (vn.equals("name")) {
      name = (String) value;
    } else if (vn.equals("allow")) {
      // The stored keys are group names; each one is resolved again through UserManager when the
      // object is decoded.
      allow = convertToGroup((Values) value);
    } else if (vn.equals("deny")) {
      deny = convertToGroup((Values) value);
    }
  }

  /**
   * convert a list of group names to string values so it can be
   * serialized.
   */
  
  Values convertToString(ArrayList<String> list) {

    Values nv = new Values();

    for (String group : list) {
      nv.put(group, group);
    }

    return nv;
  }

  /**
   * convert from an array of strings to UserGroups. This will attempt to
   * recreate the objects that the strings represent. If the object doesn't yet
   * exist, ignore it. It will fill up automatically as it's needed.
   */
  ArrayList<String> convertToGroup(Values v) {
    ArrayList<String> nv = new ArrayList<String>();
    Vector<String> notLocal = new Vector<String>();

    for (Enumeration e = v.keys(); e.hasMoreElements();) {
      String o = (String) e.nextElement();

      // A name saved with the pending marker is stripped first, so it can be looked up again.
      o = cleanGroupName(o);
      Group g = UserManager.getGroup(o);
      if (g != null) {
    	  if( g.getSource() == 1) {
    		  nv.add(g.getSourceName());
    	  } else {
    		  notLocal.add(g.getSourceName());
    	  }
      } else {
          /**
           * The group is not available yet; keep its name with the marker appended
           * so the post group loading callback can replace it once it is loaded.
           */
          GroupLoader.getInstance().loadGroupWhenAvailable(o, new PostGroupLoadingCallback() {
				@Override
				public void execute(Group g) {
					if (g != null) {
						String grp = g.getSourceName();
						// Swaps the placeholder for the real name only if it is still listed, then
						// registers this ACL again.
						boolean replaced;
						synchronized (nv) {
							replaced = nv.remove(grp + GroupLoader.GROUP_MARKER);
							if (replaced) {
								nv.add(grp);
							}
						}
						if (replaced) {
							ACLManager.addGroup(ACLGroup.this);
						}
					}
				}
            });
          // Unresolved names keep the marker, so matches() will never find them as groups until
          // the callback replaces them.
          notLocal.add(o + GroupLoader.GROUP_MARKER);
      }
    }
    if(notLocal.size() > 0) {
    	nv.addAll(notLocal);
    }

    return nv;
  }

  public String getName() {
    return name;
  }

  public synchronized void addAllow(final Group ug) {
    allow.add(ug.getSourceName());
  }

  public synchronized void addDeny(final Group ug) {
    deny.add(ug.getSourceName());
  }

  public boolean allows(final Group group) {
    return allow.contains(group.getSourceName());
  }

  public boolean denies(final Group group) {
    return deny.contains(group.getSourceName());
  }

  /*
   * this determines if this group will allow or disallow access to the given
   * user. If explicitally in one of the groups, then that group is granted
   * access (either deny or allow) If the user belongs to multiple groups then
   * the semantic is if one is granting, then it will allow access of only
   * granted. otherwise it will be on-granted, including denied. If it doesn't
   * belong to either allow or deny, then use the group "default" for the given
   * type of entry. "true" is default allow "false" or default deny
   */
  public boolean allow(final User user, final boolean defAccess) {
    boolean isAllowed = false;
    boolean isDenied = false;
    boolean doWeAllow = false;

    // if default allow is true, then it will return false only if
    // it says DENY and ALLOW is false - all other cases allow.
    // if it's false, then it will return true if
    // ALLOW is true and either deny is false or not there.
    if (!defAccess) {

      // With default deny, access needs an allow match and no deny match.
      isAllowed = matches(user, allow);
      isDenied = matches(user, deny);

      if (isAllowed && !isDenied) {
        doWeAllow = true;
      }
    } else {
      // With default allow, access is refused only when a deny match has no allow match alongside
      // it.
      isDenied = matches(user, deny);
      if (!isDenied) {
        doWeAllow = true;
      } else {
        isAllowed = matches(user, allow);
        if (isAllowed) {
          doWeAllow = true;
        }
      }
    }

    return doWeAllow;
  }

  /**
   * Iterates through all the groups in the allow list, passing back to the caller
   * one a 1-by-1 basis.
   * 
   * @return the Enumeration representing all the group names
   * in the allow list
   * 
   */
  public Enumeration getAllowList() {
    return new IteratorEnumerator(allow.iterator());
  }


  /**
  * Iterates through all the groups in the deny list, passing back to the caller
  * one a 1-by-1 basis.
  * 
  * @return the Enumeration representing all the group names
  * in the deny list
  * 
  */
  public Enumeration getDenyList() {
    return new IteratorEnumerator(deny.iterator());
  }

  /**
  * IteratorEnumerator allows for the use of the "for" method, by providing an Enumeration interface to 
  * any Iterator.
  * 
  */
  private static final class IteratorEnumerator implements Enumeration {
    Iterator iter = null;

    public IteratorEnumerator(final Iterator iter) {
      this.iter = iter;
    }

    public boolean hasMoreElements() {
      return iter.hasNext();
    }

    public Object nextElement() {
      return iter.next();
    }
  }

  /*
   * does any member of list belong to the group
   */

  boolean matches(final User user, final ArrayList<String> list) {
    Group grp;
    boolean matches = false;

    synchronized (list) {
    if (list.size() > 0) { // we need to iterate thru it.
      // Having the Everybody group in the list matches every user without checking membership;
      // that group must exist, or this line throws.
      if(list.contains(UserManager.getGroup("local/Everybody").getSourceName())) {
        matches = true;
      }
      for (String grpName : list) {
        if (matches) {
          break;
        }
        grp = UserManager.getGroup(grpName);
        if(grp != null)
        	matches = user.hasMember(grp);
      }
    }
    }

    return matches;
  }

  public String toString() {
    String s = name.toString();
    Iterator allowIter = allow.iterator();
    s += " (";
    while (allowIter.hasNext()) {
      s += " +" + allowIter.next().toString();
    }
    s += " )";

    Iterator denyIter = deny.iterator();
    s += " (";
    while (denyIter.hasNext()) {
      s += " -" + denyIter.next().toString();
    }
    s += " )";

    return s;
  }

  // generic stuff
  //
  // just a source generic stuff
  public static int WM = 1;
  public static int NIS = 2;
  public static int LDAP = 3;
  int source = WM;

  public int getSource() {
    return source;
  }

  public void setSource(final int src) {
    // Values outside 1..3 fall back to WM.
    source = (src < WM || src > LDAP) ? WM : src;
  }

  public static String cleanGroupName(String groupName) {
	  if(groupName != null && groupName.endsWith(GroupLoader.GROUP_MARKER))
		  return groupName.substring(0,groupName.indexOf(GroupLoader.GROUP_MARKER));
	  else
		  return groupName;
  }
  
  public synchronized int remove(String userGroupName) {
	int count = 0;
	if(allow.remove(userGroupName)) {
		count++;
	}
	if(deny.remove(userGroupName)) {
		count++;
	}
	return count;
  }
  
  /*
   * GroupLoader will load the Group Objects under the ACTIONS whose
   * ACL/Group may not be available at Startup of Ldap/NIS loading.
   */
  private static class GroupLoader {
     
    private static Object lock = new Object();
	
    private static int scanInterval = Config.getPositiveIntProperty(
            10000, "watt.server.acl.groupScanInterval");
     
    private static GroupLoader gLoader = new GroupLoader(scanInterval);
    
    private static ConcurrentHashMap<String, ArrayList<PostGroupLoadingCallback>> gMap =
        new ConcurrentHashMap<String, ArrayList<PostGroupLoadingCallback>>();

	private GroupLoader(final int scanInterval) {
	    
    	// The field initialiser already ran before gLoader is built, so this rewrites the same
    	// value.
    	GroupLoader.scanInterval = scanInterval;
	      	      
		Thread watchDog = new Thread(new GroupLoadingTask());
		watchDog.setDaemon(true);
		watchDog.start();
	}

	private static GroupLoader getInstance() {
	    return gLoader;
	}

	public void loadGroupWhenAvailable(String groupname, 
	        PostGroupLoadingCallback callback) {
	    
	    if(callback != null && groupname!= null){
          // The check and the add are done under the map lock, which the watcher also takes when
          // it takes a group's list out of the map.
          synchronized (gMap) {
          if (gMap.containsKey(groupname)) {
              gMap.get(groupname).add(callback);
          } else {
              ArrayList<PostGroupLoadingCallback> list = new ArrayList<PostGroupLoadingCallback>();
              list.add(callback);
              gMap.put(groupname, list);
          }
          }
  	      synchronized(lock){
            lock.notify();
  	      }
	    }
	}
	
	private class GroupLoadingTask implements Runnable {

		public void run() {
           while (true) {
               synchronized(lock){
                  // The thread sleeps until a registration notifies it, then waits one scan
                  // interval (default 10000 ms) before each pass.
                  if(gMap.size() == 0) {
                      try {
                          lock.wait();
                      } catch (InterruptedException e) {}
                  }
               }
               try {
                   Thread.sleep(GroupLoader.scanInterval);
               } catch (InterruptedException e) {}
               if (!UserManager.isJndiInitialized()) {
                   UserManager.jndiInit();
               }
               Iterator<String> ite = gMap.keySet().iterator();
               boolean stateChanged = false;
               while (ite.hasNext()) {
                   String groupName = ite.next();
                   Group group = UserManager.getGroup(groupName);
                   if (group != null) {
                       ArrayList<PostGroupLoadingCallback> targets;
                       synchronized (gMap) {
                           targets = gMap.remove(groupName);
                       }
                       @SuppressWarnings("unchecked")
                       Iterator<PostGroupLoadingCallback> callbacks = 
                           ((ArrayList<PostGroupLoadingCallback>)targets.clone()).iterator();
                       while(callbacks.hasNext()) {
                           callbacks.next().execute(group);
                           stateChanged = true;
                       }

                   } else {
                       Object[] arg = new Object[] {groupName};
                       JournalLogger.logDebugPlus(1, 
                               11, 
                               24,
                               arg);
                   }
               }
               // The ACLs are saved once per pass and only if some callback ran; an IOException is
               // dropped.
               if (stateChanged) {
                   try {
                       ACLManager.save();
                   } catch(IOException ioe) {
                       
                   }
               }
           }
		}
	}
	static final String GROUP_MARKER = "@--@";
  }

  interface PostGroupLoadingCallback {
      public void execute(Group g);
  }
}
