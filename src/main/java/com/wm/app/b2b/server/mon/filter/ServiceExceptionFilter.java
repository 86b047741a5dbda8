/*
 * Decides whether a service's exceptions pass, using a table of permitted names, a table of denied
 * names and an allow-all switch. create() returns one shared instance, loaded from a config file
 * whose keys are names and whose values are "true" for permit and anything else for deny; a
 * missing file is created empty. The check looks up the service's own name among the permits, then
 * walks its enclosing folders outward, and the first permit or deny entry found decides. Changes
 * stay in memory until save() is called.
 */
package com.wm.app.b2b.server.mon.filter;

import com.wm.app.b2b.server.Server;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

public class ServiceExceptionFilter
{
    /**
     * Both tables map each name to itself; only the keys are used.
     */
    Hashtable gPermit;
    Hashtable gDeny;
    boolean gAllowAll;

    static XMLCoder gCoder = new XMLCoder();

    static File gCnf = new File(Server.getConfDir(), "ISMSvcExcptFilter.cnf");

    static ServiceExceptionFilter gInstance = null;

    public synchronized static ServiceExceptionFilter create()
    {
        if(gInstance != null)
        {
            return gInstance;
        }
        try
        {
            // On failure an empty, uncached filter is returned, which rejects every service, and
            // the next call tries to load again.
            gInstance = load();
            return gInstance;
        } catch (Exception e)
        {
            return new ServiceExceptionFilter();
        }
    }

    private static ServiceExceptionFilter load()
    throws Exception
    {
        ServiceExceptionFilter filter = new ServiceExceptionFilter();
        if(gCnf.exists())
        {
            Values val = gCoder.readFromFile(gCnf);
            String key;
            String value;
            // The update clause runs after the body, so add() receives the key and value just
            // read. Boolean.valueOf ignores case, and any other text lands in the deny table.
            for(Enumeration en = val.keys(); en.hasMoreElements(); filter.add(
              Boolean.valueOf(value).booleanValue(), key))
            {
                key = (String)en.nextElement();
                value = (String)val.get(key);
            }

        } else
        {
            filter.save();
        }
        return filter;
    }

    ServiceExceptionFilter()
    {
        gPermit = new Hashtable(5);
        gDeny = new Hashtable(5);
        gAllowAll = false;
    }

    public synchronized void save()
    throws Exception
    {
        Values val = new Values();
        String key;
        for(Enumeration en = gPermit.keys(); en.hasMoreElements(); val.put(key, "true"))
        {
            key = (String)en.nextElement();
        }

        // Deny entries are written after permits, so a name in both tables is saved as "false".
        for(Enumeration en1 = gDeny.keys(); en1.hasMoreElements(); val.put(key, "false"))
        {
            key = (String)en1.nextElement();
        }

        gCoder.writeToFile(gCnf, val);
    }

    public synchronized void add(boolean permit, String filter)
    {
        // Empty or null names are ignored.
        if(filter == null || filter.length() == 0)
        {
            return;
        }
        if(permit)
        {
            gPermit.put(filter, filter);
        } else
        {
            gDeny.put(filter, filter);
        }
    }

    public synchronized void remove(boolean permit, String filter)
    {
        if(filter == null || filter.length() == 0)
        {
            return;
        }
        if(permit)
        {
            gPermit.remove(filter);
        } else
        {
            gDeny.remove(filter);
        }
    }

    public synchronized boolean hasAccess(String svc)
    {
        return hasAccess(NSName.create(svc));
    }

    public synchronized boolean hasAccess(NSName svc)
    {
        if(gAllowAll)
        {
            return true;
        } else
        {
            return isFiltered(svc);
        }
    }

    synchronized boolean isFiltered(NSName serviceName)
    {
        // Interfaces themselves never pass; only services are checked.
        if(serviceName == null || serviceName.isInterface())
        {
            return false;
        }
        String service = serviceName.getFullName();
        if(service == null || service.length() == 0)
        {
            return false;
        }
        // With no permits nothing passes, whatever the deny table holds.
        if(gPermit == null || gPermit.isEmpty())
            return false;
        try
        {
            String parentIfc;
            // The exact name is looked up only among permits; deny entries count only while
            // walking the enclosing folders. For example, with a deny on the service's folder and
            // a permit on that folder's parent, the folder is reached first and the result is
            // false.
            if(gPermit.get(serviceName.toString()) != null)
            {
                return true;
            }
            // walk up the folder hierarchy; the nearest permit or deny entry decides
            NSName parentNode = serviceName.getInterfaceNSName();
            while(parentNode != null)
            {
                parentIfc = parentNode.getFullName();
                if(gPermit.get(parentIfc) != null)
                {
                    return true;
                }
                if(gDeny.get(parentIfc) != null)
                {
                    return false;
                }
                parentNode = parentNode.getParent();
            }
            return false;
        } catch(Exception e)
        {
            return false;
        }
    }

    public synchronized void allowAll()
    {
        gAllowAll = true;
    }

    public synchronized void blockAll()
    {
        // Only permits are cleared; deny entries remain but decide nothing until a permit is added
        // again.
        gAllowAll = false;
        gPermit.clear();
    }

}
