package com.wm.app;

/**
 * The application the server runs in: the class loader its own classes came from, which the
 * server's threads use as their context class loader.
 */
public class Application {

    private Application() {
    }

    public static ClassLoader getApplicationClassLoader() {
        ClassLoader l = Application.class.getClassLoader();
        // A class from the bootstrap loader reports a null loader. In that case the system loader
        // is returned, so the result is never null.
        return l != null ? l : ClassLoader.getSystemClassLoader();
    }
}
