/*
 * Interface for the store an extraction fills: extract starts from a root asset, individuals and
 * statements are added through the add and set methods, and the getters and dump read them back.
 * In AbstractExtraction, add methods append a value under a predicate and set methods replace the
 * values already there.
 */
package com.zallador.is.metadata.extraction;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.Attribute;
import com.zallador.is.metadata.assets.IAsset;
import com.zallador.is.metadata.lang.APException;

import java.io.PrintStream;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface IExtraction {
	
	public enum ContainmentType { 
		CONTAINED, NOT_CONTAINED
	}
	
	Asset getRootAsset();

	Set<URI> getAssets();

	String getClassification(URI assetUri);

	Map<String, Collection<Attribute>> getStatements(URI individual);

	Map<URI, Map<String, Collection<Attribute>>> getStatements();

	/**
	 * In AbstractExtraction a contained mark is never cleared by a later call, and a
	 * classification changes only when replaceClassification is true or none is set.
	 */
	void addIndividual(URI subject, String classification, boolean isContained, boolean replaceClassification);

	boolean isContained(URI ind);

	void addReference(URI subject, String predicate, String classification, URI ref, boolean isContained);
	
	void addReference(Asset subject, String predicate, IAsset ref, boolean isContained);

	<E> void addLiteral(URI subject, String predicate, E value);

	<E> void setLiteral(URI subject, String predicate, E value);

	<E> void addLiteral(Asset subject, String predicate, E value);

	<E> void setLiteral(Asset subject, String predicate, E value);

	void dump();

	void dump(PrintStream ps);

	void extract(Asset rootAsset) throws APException;
}
