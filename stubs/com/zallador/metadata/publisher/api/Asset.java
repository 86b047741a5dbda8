package com.zallador.metadata.publisher.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the registry publisher library's asset, kept in memory: an asset of an
 * extraction, named by its URI, with the attributes the extraction gives it (references to other
 * assets, or typed literal values), its classifications and its published and reusable flags.
 */
public class Asset {

	/** A literal attribute value with its datatype and language. */
	private static final class Literal {
		private final URI datatype;
		private final String language;
		private final String value;

		Literal(URI datatype, String language, String value) {
			this.datatype = datatype;
			this.language = language;
			this.value = value;
		}

		public String toString() {
			return value + " (" + datatype + (language == null ? "" : ", " + language) + ")";
		}
	}

	private final URI uri;
	private final boolean standalone;
	private final Map<String, List<Object>> attributes = new LinkedHashMap<String, List<Object>>();
	private final Set<String> classifications = new LinkedHashSet<String>();
	private boolean published;
	private boolean reusable;

	/** standalone is false for an asset contained in the root asset of its extraction. */
	Asset(URI uri, boolean standalone) {
		this.uri = uri;
		this.standalone = standalone;
	}

	/** Adds a reference to another asset under the field; a null asset adds nothing. */
	public void addAttribute(String field, Asset ref) throws METException {
		if (field == null) {
			throw new METException("attribute field missing");
		}
		if (ref != null) {
			values(field).add(ref);
		}
	}

	/** Adds a literal value under the field. */
	public void addAttribute(String field, URI datatype, String language, String value) throws METException {
		if (field == null) {
			throw new METException("attribute field missing");
		}
		values(field).add(new Literal(datatype, language, value));
	}

	private List<Object> values(String field) {
		List<Object> l = attributes.get(field);
		if (l == null) {
			l = new ArrayList<Object>();
			attributes.put(field, l);
		}
		return l;
	}

	public void addClassification(String classification) {
		classifications.add(classification);
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public void setReusable(boolean reusable) {
		this.reusable = reusable;
	}

	/** The URI, flags, classifications and attribute fields, for tracing a publish. */
	public String toString() {
		return uri + (standalone ? "" : " (contained)") + (published ? " published" : "")
				+ (reusable ? " reusable" : "") + " " + classifications + " " + attributes.keySet();
	}
}
