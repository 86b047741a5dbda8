package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;

import java.util.List;
import java.util.Map;

/**
 * Contract for a per-asset-type deployer: extract from a source, deploy to the runtime, and delete
 * or check assets by implementation type.
 */
public interface IDeployer
{
  /**
   * Extracts asset(s) and puts them in the file handler. 
   * @param handler
   * @return list of Asset(s) that are successfully extracted
   * @throws DeployerException
   */
	public List<ComponentConfig> extract(FileHandler handler, List<AcdlReportMessage> messages) throws DeployerException;
	
	public boolean canExtractAssets(FileHandler fileHandler);
	
	/**
	 * Deploy the compositeConfig to ServerRuntime.
	 * 
	 * @param compositeConfig ; composite config from which components has to be extracted.
	 * @param messages ; Handler which has all the results/comparison messages of dependency resolution.
	 * @throws DeployerException 
	 */
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException;
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)  throws DeployerException;
	public String getAssetImplementationType();
	
	/**
	 * Checks for the presence of an asset in the Target environment.
	 */
	public void checkIfAssetExists(IData[] asset);
	
    /**
     * With simulate set to true, the outcome is to be reported in messages without deleting
     * anything.
     */
    public void deleteAssets(List<Map<String, String>> assetList, List<AcdlReportMessage> ldr, boolean simulate) throws DeployerException;
    
    public void setSimulate(boolean simulate);
    
    public boolean isSimulate();
    
	public List<IData> getAssetReferences(IData[] references, List<AcdlReportMessage> messages) throws DeployerException;
}
