/*
 * Loads the handler configuration from the classpath resource assethandlers.cnf, decoded as IData
 * XML, and creates one AssetHandler for each entry under "handlers". instance() builds a single
 * shared manager on its first call and returns that same object afterwards. Each entry's key
 * becomes the holder's name, and entries that fail to load are dropped silently.
 */
package com.wm.app.b2b.server.deployer.handlers;

import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AssetHandlerManager {

	private List<AssetHandlerHolder> assetHandlerHolders;
	private static AssetHandlerManager assetHandlerManager;

	/**
	 * Recognised keys are description, handlerClass, classLoader and packageName, and any other
	 * key is ignored. When classLoader equals "package" (case-insensitive), the class is loaded
	 * through the ServerClassLoader of the named package; otherwise Class.forName is used.
	 */
	private AssetHandlerHolder createAssetHandler(
		String name,
		IData assetHandlerData
	) throws DeployerException {
		IDataCursor cursor = assetHandlerData.getCursor();
		String description = null;
		String handlerClass = null;
		String packageName = null;
		boolean usePackageClassLoader = false;
		while (cursor.next()) {
			String key = cursor.getKey();
			String value = cursor.getValue().toString();
			if ("description".equals(key)) {
				description = value;
			} else if ("handlerClass".equals(key)) {
				handlerClass = value;
			} else if ("classLoader".equals(key)) {
				if (value.equalsIgnoreCase("package")) {
					usePackageClassLoader = true;
				}
			} else if ("packageName".equals(key)) {
				packageName = value;
			}
		}
		cursor.destroy();
		
		AssetHandler handler = null;
		AssetHandlerHolder holder = null;
		try {
			Class clazz = null;
			ServerClassLoader scl = null;
			if (usePackageClassLoader) {
				scl = ServerClassLoader.getPackageLoader(packageName);
				clazz = scl.loadClass(handlerClass);
			} else {
				clazz = Class.forName(handlerClass);
			}
	
			// The handler class needs a no-argument constructor; any failure while loading or
			// instantiating it is wrapped in a DeployerException, so a holder is returned only on
			// success.
			handler = (AssetHandler) clazz.newInstance();
			holder = new AssetHandlerHolder(name, description, handler);
		} catch (Exception e) {
			throw new DeployerException(e);
		}

		return holder;
	}

	private void initHandlers(IData data) {
		IData handlers = IDataUtil.getIData(data.getCursor(), "handlers");
		IDataCursor cursor = handlers.getCursor();
		// The list is created anew on each call, replacing any earlier contents.
		this.assetHandlerHolders = new ArrayList<AssetHandlerHolder>();
		while (cursor.next()) {
			IData handlerData = (IData) cursor.getValue();
			String name = cursor.getKey();
			try {
				AssetHandlerHolder assetHandlerHolder = this.createAssetHandler(name, handlerData);
				if(assetHandlerHolder != null) {
					assetHandlerHolders.add(assetHandlerHolder);					
				}
			} catch (DeployerException e) {
				// handlers that cannot be created are skipped
			}
		}
		cursor.destroy();
	}

	private AssetHandlerManager() throws DeployerException {
		// The leading slash makes the path absolute on the classpath rather than relative to this
		// class's package.
		InputStream inStream = AssetHandlerManager.class
				.getResourceAsStream("/com/wm/app/b2b/server/deployer/handlers/assethandlers.cnf");
		IDataXMLCoder coder = new IDataXMLCoder();
		coder.setUseOIDs(false);
		IData data = null;
		try {
			data = coder.decode(inStream);
		} catch (IOException ex) {
			// Decoding failures abort construction, so instance() throws and leaves the shared
			// field unset.
			throw new DeployerException(ex);
		}
		this.initHandlers(data);
	}

	public static AssetHandlerManager instance() throws DeployerException {
		if (assetHandlerManager == null) {
			assetHandlerManager = new AssetHandlerManager();
		}
		return assetHandlerManager;
	}

	/**
	 * @return the assetHandlerHolders
	 */
	public List<AssetHandlerHolder> getAssetHandlerHolders() {
		return assetHandlerHolders;
	}

	/**
	 * Running this only loads the configuration and creates the handlers; the returned list is
	 * discarded.
	 */
	public static void main(String[] args) throws Exception {
		AssetHandlerManager manager = AssetHandlerManager.instance();
		manager.getAssetHandlerHolders();
	}
}
