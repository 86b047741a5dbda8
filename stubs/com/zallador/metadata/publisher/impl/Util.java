package com.zallador.metadata.publisher.impl;

import com.zallador.metadata.publisher.api.Asset;
import com.zallador.metadata.publisher.api.AssetExtraction;
import com.zallador.metadata.publisher.api.METException;

/**
 * Stand-in for the registry publisher library's helpers that mark assets of an in-memory
 * extraction.
 */
public class Util {

	private Util() {
	}

	/** Marks the extraction's root asset as the one being published. */
	public static void setPublishedAsset(AssetExtraction extraction, boolean published) {
		extraction.setPublished(published);
	}

	public static void isOfReusableType(Asset asset, boolean reusable) {
		asset.setReusable(reusable);
	}

	/** Classifies the asset under the model type (e.g. "ESBServiceAsset"). */
	public static void addModelClassification(Asset asset, String classification) throws METException {
		if (classification == null || classification.length() == 0) {
			throw new METException("no classification for asset " + asset);
		}
		asset.addClassification(classification);
	}
}
