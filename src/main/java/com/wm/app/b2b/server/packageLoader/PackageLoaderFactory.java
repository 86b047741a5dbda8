package com.wm.app.b2b.server.packageLoader;

/**
 * The package loader factory for creating different package loaders depending on the number of parallel threads for initializing the packages
 *
 */
public class PackageLoaderFactory {

    public static String KEY_PACKAGE_PARALLEL_THREADS = "watt.server.package.parallel.threads";
    public static String DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS = "6";

    /**
     * Uses the serial loader when the property is under 2 or not an integer; with no property set
     * the default of 6 selects the parallel loader.
     */
    public static AbstractPackageLoader createPackageLoader() {

        int tPoolSize = 1;
        try {
            tPoolSize = Integer.parseInt(System.getProperty(KEY_PACKAGE_PARALLEL_THREADS, DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS));
        } catch (Exception e) {
            tPoolSize = 1;
        }
        if (tPoolSize < 2) {
            return new SerialPackageLoader();
        }
        return new ParallelPackageLoader();
    }
}
