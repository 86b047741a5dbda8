/*
 * Keeps an in-memory record of an extraction: a set of individual URIs, each with one
 * classification and a contained flag, plus a map from subject URI to predicate to a list of
 * attribute values. The add and set methods all write into these maps, and addReference also
 * registers the referenced URI as an individual. dump prints everything grouped by individual.
 * Every collection is a TreeMap or TreeSet, so URIs and predicates print in sorted order.
 */
package com.zallador.is.metadata.extraction;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.Attribute;
import com.zallador.is.metadata.assets.ReferenceAttribute;
import com.zallador.is.metadata.assets.StatementAttribute;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class AbstractExtraction implements IExtraction {

	/**
	 * A classification set here is kept unless a caller asks to replace it.
	 */
	private Map<URI, String>							_classifications;
	/**
	 * Values under each predicate keep the order they were added.
	 */
	private Map<URI, Map<String, Collection<Attribute>>>	_statements;
	private Asset										_rootAsset;
	/**
	 * Statements can exist for subjects never added here; dump prints only individuals in this
	 * set, so those statements are not shown.
	 */
	private Set<URI>									_individuals;
	/**
	 * Nothing is ever removed, so a later call with isContained false does not clear the mark.
	 */
	private Set<URI>									_contained;
	
	/**
	 * With no root asset, dump fails with NullPointerException when it reads the root's physical
	 * URI.
	 */
	public AbstractExtraction() {
		this(null);
	}
		
	public AbstractExtraction(Asset rootAsset) {
		_rootAsset = rootAsset;
		_statements = new TreeMap<URI, Map<String, Collection<Attribute>>>();
		_individuals = new TreeSet<URI>();
		_contained = new TreeSet<URI>();
		_classifications = new TreeMap<URI, String>();
	}
	
	@Override
	public Asset getRootAsset() {
		return _rootAsset;
	}
	
	@Override
	public Set<URI> getAssets() {
		return _individuals;
	}
	
	@Override
	public String getClassification(URI assetUri) {
		return _classifications.get(assetUri);
	}
	
	@Override	
	public Map<String,Collection<Attribute>> getStatements(URI individual) {
		return _statements.get(individual);
	}

	@Override
	public Map<URI, Map<String,Collection<Attribute>>> getStatements() {
		return _statements;
	}
	
	@Override
	public void addIndividual(URI subject, String classification, boolean isContained, boolean replaceClassification) {
		_individuals.add(subject);
		String currClassification = _classifications.get(subject);
		if(replaceClassification || currClassification == null)
			_classifications.put(subject, classification);
		if(isContained)
			_contained.add(subject);
	}
	
	@Override
	public boolean isContained(URI ind) {
		return _contained.contains(ind);
	}
		
	@Override
	public void addReference(URI subject,  String predicate, String classification, URI ref, boolean isContained) {
		// Passes replaceClassification false, so any classification ref already has is kept.
		addIndividual(ref, classification, isContained, false);
		ReferenceAttribute attr = new ReferenceAttribute(predicate, ref, isContained); 
		addData(subject, predicate, attr, false);
	}
	
	@Override
	public <E> void addLiteral(URI subject, String predicate, E value) {
		StatementAttribute attr = new StatementAttribute(predicate, value); 
		addData(subject, predicate, attr, false);
	}
	
	@Override
	public <E> void setLiteral(URI subject, String predicate, E value) {
		StatementAttribute attr = new StatementAttribute(predicate, value); 
		addData(subject, predicate, attr, true);
	}
	
	/**
	 * Creates the subject and predicate containers on demand. For example, after two addLiteral
	 * calls on "p", a setLiteral on "p" leaves one value.
	 */
	protected void addData(URI subject, String predicate, Attribute attr, boolean clearExisting) {
		Map<String,Collection<Attribute>> stmts = getStatements(subject);
		if(stmts == null) {
			stmts = new TreeMap<String,Collection<Attribute>>();	
			_statements.put(subject, stmts);
		}
		
		Collection<Attribute> values = stmts.get(predicate);
		if(values == null) {
			values = new ArrayList<Attribute>();
			stmts.put(predicate, values);
		}
		else if(clearExisting)
			values.clear();
		
		values.add(attr);
	}
	
	// Shortens a URI for display: keeps only the fragment, or abbreviates known namespaces
	protected String clean(String text) {
		int pos;
		pos = text.indexOf('#');
		if(pos >= 0)
			return text.substring(pos+1);
		
		String ret = text;
		ret = ret.replaceFirst("\\{http://namespaces.zallador.com/webMethods/metadata\\}", "{ns.wM}");
		ret = ret.replaceFirst("\\{http://namespaces.CentraSite.com/Schema\\}", "{ns.CS}");
		return ret;
	}
	
	@Override
	public void dump() {
		dump(System.out);
	}
	
	@Override
	public void dump(PrintStream ps) {	
		URI root = getRootAsset().getPhysicalURI();
		ps.println("-------------------------------------------------------");
		ps.println("root: " + root);

		Set<URI> conts = getAssets();
		for(URI ind : conts) {
			boolean isCont = isContained(ind);
			String classification = getClassification(ind);
			String cln = clean(classification);
			ps.println("    " + ind + " {" + (isCont ? "contained" : "not contained") + "} (" + cln + ")");

			Map<String,Collection<Attribute>> stmts = getStatements(ind);
			if(stmts != null) {
				for(Map.Entry<String,Collection<Attribute>> entry : stmts.entrySet()) {
					String pred = entry.getKey();
					String clnPred = clean(pred);
					Collection<Attribute> attrs = entry.getValue();
					for(Attribute attr : attrs) {
						// The predicate is left-aligned in a 32-character column so the values
						// line up.
						ps.printf("        %-32s %s\n", clnPred, attr);
					}
				}
			}
			ps.println();
		}
	}

	/**
	 * A file that cannot be opened is reported as a stack trace on standard output rather than
	 * thrown, so the caller gets no failure signal.
	 */
	public void dumpToFile(File file) {
		try {
			PrintStream ps = new PrintStream(new FileOutputStream(file));
			dump(ps);
			ps.flush();
			ps.close();
		}
		catch(IOException ioe) {
			ioe.printStackTrace(System.out);
		}
	}
}
