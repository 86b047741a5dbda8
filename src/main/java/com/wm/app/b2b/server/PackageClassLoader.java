package com.wm.app.b2b.server;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

/**
 * A class loader for one package. It checks its own package first, then the server-wide loader,
 * and can search dependency packages.
 */
public class PackageClassLoader extends ServerClassLoader {

	public PackageClassLoader(String pkg) {
		super(pkg);
	}

	/**
	 * Loads a class for this package. Classes in the "java." namespace come from
	 * the system classloader; otherwise the package's own classes are tried first,
	 * falling back to the server-wide loader.
	 */
	protected Class loadClass(String name, boolean resolve, boolean force)
	    throws ClassNotFoundException
	{
		/*
		** Do not attempt to load support classes from the system classloader.
		*/
		if	( name.indexOf("java.") == 0 )
        	return getSystemClassLoader().loadClass(name);

		// If the class is not in this package, the server-wide loader is tried next, and its
		// failure message is rethrown as ClassNotFoundException.
		try {

			/*
			** Attempt to load the class in the base package.
			*/
			return loadClassInPackage(name, resolve);
		} catch (ClassNotFoundException e) {

			// Fall back to the server-wide loader (the myLoader member).
			Class c = null;

			try {
				c = myLoader.loadClass(name);

			} catch (Exception e1) {
				throw new ClassNotFoundException(e1.getMessage());
			}

			return c;
		}
	}

	/**
	 * Synchronized so the one-time class caching and findClass run for only one thread at a time
	 * on this loader.
	 */
	public synchronized Class loadClassInPackage(String name, boolean resolve) throws ClassNotFoundException {
		// Try to find this class in my classes
		Class clazz = findLoadedClass(name);
		if (clazz != null)
			return clazz;

		// If caching of this package's classes is requested and not done yet, do it here.
		if (cachePackageClasses && !cachePackageClassesDone)
			cachePackageClasses();

		clazz = findClass(name);
		if (resolve)
			resolveClass(clazz);
		return clazz;
	}

    /**
     * For a package loader, only the enabled required packages are searched, in manifest order.
     * For the shared loader, all enabled loaded packages are searched, skipping itself. The first
     * match wins.
     */
    protected Class findClassInDepChain(String name) throws ClassNotFoundException {
        if (pkg != null) {
            // This classloader is for a package. Try to locate the class in package's dependents.
            Package p = PackageManager.getPackage(pkg);
            Manifest m = p.getManifest();
            if (m == null)
                throw new ClassNotFoundException("ServerClassLoader.findClassInDepChain - Manifest for package " + pkg + " not found.");

            // maybe some of the package's dependencies can resolve it.
            String depends[] = m.getRequiredPackageNames();
            if (depends != null) {
                for (int i=0; i < depends.length; i++) {
                    // only look in enabled packages
                    if (PackageManager.isEnabled(depends[i])) {
                        ServerClassLoader loader = (ServerClassLoader)pkgs.get(depends[i]);
                        if (loader != null) {
                            try {
                                if (loader instanceof PackageClassLoader) {
                                    // if we go through PackageClassLoader then we have to call
                                    // loadClassInPackage directly. Going through loadClass will result in re-looking
                                    // in dependents, eventually hitting this package. This will result in circular reference...
                                    PackageClassLoader pcl = (PackageClassLoader) loader;
                                    return pcl.loadClassInPackage(name, false);
                                } else {
                                    return loader.loadClass(name);
                                }
                            } catch (ClassNotFoundException cnfe) {
                                // continue looking in other packages
                            }
                        }
                    }
                }
            }
        } else {
            // let's look in all loaded packages
            Enumeration en = pkgs.keys();
            while (en.hasMoreElements()) {
                String pkgName = (String) en.nextElement();

                if (PackageManager.isEnabled(pkgName)) {
                    ServerClassLoader loader = (ServerClassLoader)pkgs.get(pkgName);
                    if (loader != null && loader != this) {
                        try {
                            if (loader instanceof PackageClassLoader) {
                                // if we go through PackageClassLoader then we have to call
                                // loadClassInPackage directly. Going through loadClass will result in re-looking
                                // in dependents, eventually hitting this package. This will result in circular reference...
                                PackageClassLoader pcl = (PackageClassLoader) loader;
                                return pcl.loadClassInPackage(name, false);
                            } else {
                                return loader.loadClass(name);
                            }
                        } catch (ClassNotFoundException cnfe) {
                            // continue looking in other packages
                        }// try/catch
                    }
                }
            }//while
        }
        // class wasn't found, simply throw the exception
        throw new ClassNotFoundException(name);
    }//findClassInDepChain()
    
    
    @Override
    public URL getResource(String name) {
        // The package's own resources take priority; the parent chain is asked only when none is
        // found here.
        URL url = findResource(name);
        if (url == null) {
        	url = super.getResource(name);
        }
        return url;
    }

    
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        Enumeration<URL> urls = findResources(name);
        
        if (urls == null || !urls.hasMoreElements()) {
        	urls = super.getResources(name);
        }
        
        // This prints to standard output on every lookup and throws if both lookups return null.
        System.out.println("Package classLoader :: "+urls.toString()+" For name :: "+name);
        return urls;
    }
}
