/*
 * Static front end to a file-based persistence manager kept in the deployer directory's
 * "persistence" folder. It converts IData artifact records into DeliveredArtifact or
 * CheckpointedArtifact objects and stores, reads or deletes them by deployment or checkpoint id.
 * Every operation goes through getPersistenceMgr, which creates the manager once and reuses it
 * afterwards.
 */
package com.wm.app.b2b.server.deployer;

import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.zallador.deployer.common.persistence.DeliveredArtifact;
import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.deployer.common.persistence.PersistenceManager;
import com.zallador.deployer.common.persistence.factory.PersistenceManagerFactory;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PersistenceHelper
{
    /**
     * Set once the manager exists; from then on persistenceMgr is reused and the directory is not
     * looked up again.
     */
    static boolean initialized = false;
    public static final String persistenceDir = "persistence";
    static PersistenceManager persistenceMgr = null;

    /**
     * Returns null when the server resources are not available.
     */
    public static File getDeployerDir()
    {
        if (Server.getResources() != null)
            return Server.getResources().getReplicateDeployerDir();
        else
            return null;
    }

    /**
     * The first call needs server resources, because the storage path is built from
     * getDeployerDir. The manager is cached in static fields for all later calls.
     */
    public static PersistenceManager getPersistenceMgr() throws PersistenceException
    {
        if (!initialized)
        {
            String path = getDeployerDir().getAbsolutePath() + File.separator + persistenceDir;
            persistenceMgr = PersistenceManagerFactory.createFilePersistenceManager(path);
            initialized = true;
        }

        return persistenceMgr;
    }

    /**
     * Each artifact record supplies streams under the keys "acdl" and "binary". All artifacts are
     * collected first and then persisted in one call under the deployment id.
     */
    public static void persistDeliveredArtifacts(String deploymentId, IData[] artifacts) throws PersistenceException, IOException
    {
        List<DeliveredArtifact> deliveredArtifacts = new ArrayList<DeliveredArtifact>();

        for (IData artifact : artifacts)
        {
            InputStream acdl = DeployerUtils.getInputStream(artifact, "acdl");
            InputStream assetBinary = DeployerUtils.getInputStream(artifact, "binary");

            DeliveredArtifact deliveredArtifact = new DeliveredArtifact(acdl, assetBinary, null);
            deliveredArtifacts.add(deliveredArtifact);
        }

        getPersistenceMgr().persistDeliveredArtifacts(deploymentId, deliveredArtifacts);
    }

    public static void deleteDeliveredArtifact(String deploymentId) throws PersistenceException
    {
        getPersistenceMgr().deleteDeliveredArtifacts(deploymentId);
    }

    public static List<DeliveredArtifact> getDeliveredArtifacts(String deploymentId) throws PersistenceException
    {
        return getPersistenceMgr().retrieveDeliveredArtifacts(deploymentId);
    }

    public static void deleteCheckpointedArtifacts(String checkpointId) throws PersistenceException
    {
        getPersistenceMgr().deleteCheckpointedArtifacts(checkpointId);
    }

    public static List<CheckpointedArtifact> getCheckpointedArtifacts(String checkpointId) throws PersistenceException
    {
        return getPersistenceMgr().retrieveCheckpointedArtifacts(checkpointId);
    }

    /**
     * Each record must hold an InputStream under "instream", plus "id", "artifactType" and a
     * boolean "isMissingArtifact". The whole list is persisted in one call under the checkpoint
     * id.
     */
    public static void persistCheckpointedArtifacts(String checkpointId, IData[] artifacts) throws PersistenceException
    {
        List<CheckpointedArtifact> checkpointedArtifacts = new ArrayList<CheckpointedArtifact>();

        for (IData artifact : artifacts)
        {
            InputStream inStream = (InputStream) IDataUtil.get(artifact.getCursor(), "instream");
            String id = IDataUtil.getString(artifact.getCursor(), "id");
            String artifactType = IDataUtil.getString(artifact.getCursor(), "artifactType");
            boolean isMissingArtifact = IDataUtil.getBoolean(artifact.getCursor(), "isMissingArtifact");
            CheckpointedArtifact checkpointedArtifact = new CheckpointedArtifact(id, artifactType, isMissingArtifact, inStream, null);
            checkpointedArtifacts.add(checkpointedArtifact);
        }
        getPersistenceMgr().persistCheckpointedArtifacts(checkpointId, checkpointedArtifacts);
    }
}
