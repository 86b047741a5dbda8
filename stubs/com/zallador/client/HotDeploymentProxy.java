package com.zallador.client;

/**
 * Stand-in for the client library's access point to the server's hot deployment
 * manager; without one registered nothing is ever being hot deployed.
 */
public final class HotDeploymentProxy
{
    private static final HotDeploymentProxy INSTANCE = new HotDeploymentProxy();

    private volatile IHotDeployment manager;

    private HotDeploymentProxy()
    {
    }

    public static HotDeploymentProxy getInstance()
    {
        return INSTANCE;
    }

    public void setHotDeploymentManager(IHotDeployment manager)
    {
        this.manager = manager;
    }

    public boolean isHotDeploymentInProgress()
    {
        IHotDeployment m = manager;
        return m != null && m.isHotDeploymentInProgress();
    }

    public boolean blockIfHotDeploy(String nodeName, long timeout)
    {
        IHotDeployment m = manager;
        return m == null || m.blockIfHotDeploy(nodeName, timeout);
    }
}
