package com.zallador.metadata.publisher.api;

import java.net.URI;

/**
 * Stand-in for the registry publisher library's extraction factory: a new, empty in-memory
 * extraction rooted at the URI.
 */
public class AssetExtractionFactory {

	private AssetExtractionFactory() {
	}

	public static AssetExtraction getAssetExtraction(URI rootUri) {
		return new AssetExtraction(rootUri);
	}
}
