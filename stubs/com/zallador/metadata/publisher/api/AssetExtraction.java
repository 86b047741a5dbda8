package com.zallador.metadata.publisher.api;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the registry publisher library's extraction, kept in memory: the assets to be
 * published together, starting from a root asset, each created once per URI.
 */
public class AssetExtraction {

	private final Asset root;
	private final Map<URI, Asset> assets = new LinkedHashMap<URI, Asset>();

	AssetExtraction(URI rootUri) {
		root = new Asset(rootUri, true);
		assets.put(rootUri, root);
	}

	public Asset getRootAsset() {
		return root;
	}

	/**
	 * The asset for the URI, made on first request; standalone is false for an asset contained
	 * in the root.
	 */
	public Asset createAsset(URI uri, boolean standalone) throws METException {
		if (uri == null) {
			throw new METException("asset URI missing");
		}
		Asset a = assets.get(uri);
		if (a == null) {
			a = new Asset(uri, standalone);
			assets.put(uri, a);
		}
		return a;
	}

	/** Marks the root asset as the one the extraction publishes. */
	public void setPublished(boolean published) {
		root.setPublished(published);
	}
}
