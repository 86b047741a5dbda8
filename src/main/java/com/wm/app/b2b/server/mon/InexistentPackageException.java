/*
 * Signals that a named package does not exist, formatting the INEXISTENT_PACKAGE message with that
 * name and keeping it for getPackageName.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

/**
 * ILException exception for an inexistent package
 */
public class InexistentPackageException extends InexistentResourceException
{
    String packageName;

    InexistentPackageException( String pkgName )
    {
        super(ISMExceptionBundle.INEXISTENT_PACKAGE, pkgName);
        packageName = pkgName;
    }

    public String getPackageName()
    {
        return packageName;
    }
}
