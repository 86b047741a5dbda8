package com.zallador.deployer.common.persistence;

import java.util.List;

/**
 * Stand-in for the deployer's persistence manager: keeps the artifacts delivered for a
 * deployment and the checkpoints taken before it, by deployment and checkpoint id.
 */
public interface PersistenceManager {

	void persistDeliveredArtifacts(String deploymentId, List<DeliveredArtifact> artifacts) throws PersistenceException;

	List<DeliveredArtifact> retrieveDeliveredArtifacts(String deploymentId) throws PersistenceException;

	void deleteDeliveredArtifacts(String deploymentId) throws PersistenceException;

	void persistCheckpointedArtifacts(String checkpointId, List<CheckpointedArtifact> artifacts)
			throws PersistenceException;

	List<CheckpointedArtifact> retrieveCheckpointedArtifacts(String checkpointId) throws PersistenceException;

	void deleteCheckpointedArtifacts(String checkpointId) throws PersistenceException;
}
