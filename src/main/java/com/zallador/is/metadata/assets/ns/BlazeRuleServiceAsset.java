package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.Package;
import com.wm.data.IData;

import java.net.URLEncoder;

/**
 * BlazeRuleServiceAsset represents a Blaze Rule Service.
 */
public class BlazeRuleServiceAsset extends FlowServiceAsset {

	//////////////
	// Fields
	//////////////

	private final String _repository;
	private final String _projectFolder;
	private final String _project;
	private final String _deploymentDescriptor;
	private final String _compiledProject;

	/////////////////
	// Constructors
	/////////////////

	/**
	 * Create the blaze flow service asset.
	 * 
	 * @param svc
	 *            the service definition.
	 * @param pkg
	 *            the package definition.
	 */
	public BlazeRuleServiceAsset(FlowSvcImpl svc, Package pkg) {
		// The superclass constructor runs first and walks the flow tree, so the Blaze fields are
		// set only after the invoked services are collected.
		super(svc, pkg);
		IData data = svc.getAsData();
		IDataMap dm = new IDataMap(data);
		// Each value is read from the service's own data; a key that is absent leaves the field
		// null, and no default is applied.
		_project = dm.getAsString("blazeProject");
		_projectFolder = dm.getAsString("blazeProjectFolder");
		_repository = dm.getAsString("blazeRepository");
		_deploymentDescriptor = dm.getAsString("blazeDeploymentDescriptor");
		_compiledProject = dm.getAsString("blazeCompiledProject");
	}

	//////////////////
	// Accessors
	//////////////////

	/**
	 * Get the repository name.
	 * 
	 * @return the repository name
	 */
	public String getRepository() {
		return _repository;
	}

	/**
	 * Get the project folder name.
	 * 
	 * @return the project folder name
	 */
	public String getProjectFolder() {
		return _projectFolder;
	}

	/**
	 * Get the project name.
	 * 
	 * @return the project name
	 */
	public String getProject() {
		return _project;
	}

	/**
	 * Get the deployment descriptor.
	 * 
	 * @return the deployment descriptor
	 */
	public String getDeploymentDescriptor() {
		return _deploymentDescriptor;
	}

	/**
	 * Get the compiled rules project.
	 * 
	 * @return the compiled rules project
	 */
	public String getCompiledProject() {
		return _compiledProject;
	}

	//////////////////
	// AbstractAsset
	//////////////////

	@Override
	public void doExtraction(IExtraction extraction) throws APException {
		super.doExtraction(extraction);
		// Only repository, folder and project are recorded here; the deployment descriptor and
		// compiled project are kept but not extracted.
		extraction.addLiteral(this,
				"{http://namespaces.zallador.com/webMethods/metadata}blazeRepository", getRepository());
		extraction.addLiteral(this,
				"{http://namespaces.zallador.com/webMethods/metadata}blazeProjectFolder", getProjectFolder());
		extraction.addLiteral(this,
				"{http://namespaces.zallador.com/webMethods/metadata}blazeProject", getProject());
	}

	//////////////////
	// IAsset
	//////////////////

	@Override
	public String getJAXRClassification() {
		return "ESBRuleServiceAsset";
	}

	@Override
	public AssetType getType() {
		return AssetType.RULE_SERVICE;
	}

	///////////////
	// Utility
	///////////////

	public static String encode(String str) {
		try {
			// UTF-8 form encoding turns spaces into '+' and escapes '/', so a name can never add a
			// path segment to the origin URI.
			return URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when encoding throws, and then the raw string is returned unencoded.
		return str;
	}

	@Override
	public String getOriginURI() {
		StringBuilder sb = new StringBuilder();
		sb.append("blaze://"); //$NON-NLS-1$
		sb.append(encode(_repository));
		sb.append('/');
		sb.append(encode(_project));
		sb.append('/');
		sb.append(encode(_projectFolder));
		return sb.toString();
	}
}
