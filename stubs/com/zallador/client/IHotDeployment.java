package com.zallador.client;

/**
 * Stand-in for the client library's view of the server's hot deployment: whether a
 * package is being redeployed and waiting until it is done.
 */
public interface IHotDeployment
{
    boolean isHotDeploymentInProgress();

    boolean isHotDeploymentInProgress(String packageName);

    /**
     * Waits while the node is being hot deployed.
     * @return true when the node is free, false when the timeout passed first
     */
    boolean blockIfHotDeploy(String nodeName, long timeout);

    boolean containsPath(String nsPath);
}
