/*
 * Checked exception for deployer failures, built from a message, a cause, or neither.
 */
package com.wm.app.b2b.server.deployer;

public class DeployerException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DeployerException()
    {
        super();
    }

    public DeployerException(String msg)
    {
        super(msg);
    }

    public DeployerException(Throwable ex)
    {
        super(ex);
    }

}
