package com.wm.app.b2b.server.saaj;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Iterates over a node and its following siblings, returning only the
 * <code>SOAPElement</code> nodes accepted by a <code>NodeFilter</code>,
 * optionally wrapped in <code>Map.Entry</code> objects.
 */
public class NodeIterator implements Iterator {

	/**
	 * Used as default filter, passes all nodes
	 */
	static final NodeFilter YES_FILTER = new NodeFilter() {
		public boolean matchesFilter(org.w3c.dom.Node n) {
			return true;
		}
	};

	/**
	 * If <code>true</code>, {@link #next()} wraps the <code>Node</code> instance
	 * in a <code>Map.Entry</code> instance.
	 */
	protected boolean wrapNodeInMapEntry = false;

	/**
	 * This holds the node that next() will return, or null when iteration is over.
	 */
	protected Node theNextNode;

	/**
	 * Filter that determines which <code>Node</code> instances to return from next()
	 */
	protected NodeFilter filter;

	/**
	 * Does not return <code>Map.Entry</code> objects.
	 * 
	 * @param node
	 *            node to iterate over together with its next siblings
	 * @param filter
	 *            node filter -- see NodeFilter
	 */
	public NodeIterator(Node node, NodeFilter filter) {
		this(node, filter, false);
	}

	/**
	 * Uses <code>YES_FILTER</code>, and returns depending upon
	 * <code>wrapinMapEntry</code>.
	 * 
	 * @param node
	 *            node to iterate over together with its next siblings
	 * @param wrapinMapEntry
	 *            if true then {@link #next() } returns a <code>Map.Entry</code>
	 *            whose <code>getKey()</code> gives the <code>Node</code>
	 *            instance.
	 */
	public NodeIterator(Node node, boolean wrapinMapEntry) {
		this(node, YES_FILTER, wrapinMapEntry);
	}

	/**
	 * @param node
	 *            node to iterate over together with its next siblings
	 * @param filter
	 *            node filter -- see NodeFilter
	 * @param wrapinMapEntry
	 *            if true then {@link #next() } returns a <code>Map.Entry</code>
	 *            whose <code>getKey()</code> gives the <code>Node</code>
	 *            instance.
	 */
	public NodeIterator(Node node, NodeFilter filter, boolean wrapinMapEntry) {
		theNextNode = node;
		this.filter = filter;
		this.wrapNodeInMapEntry = wrapinMapEntry;

		// The starting node is skipped forward to the first SOAPElement that matches the filter,
		// so hasNext is correct before the first next() call.
		while (keepSearching(theNextNode))
			theNextNode = theNextNode.getNextSibling();
	}

	/**
	 * Return all nodes, and do not return <code>Map.Entry</code> objects.
	 * 
	 * @see #NodeIterator(Node, NodeFilter)
	 */
	public NodeIterator(Node node) {
		this(node, YES_FILTER, false);
	}

	/**
	 * Tests if there is a next node to return.
	 * 
	 * @return true if there is another node to return, false otherwise
	 */
	public boolean hasNext() {
		return theNextNode != null;
	}

	/**
	 * Returns the next matching SOAPElement node, or a <code>Map.Entry</code>
	 * wrapping it if wrapping was requested.
	 * 
	 * @return the next SOAPElement node or its <code>Map.Entry</code> wrapper.
	 */
	public Object next() {
		Object retval = theNextNode;
		// Wrapping casts to SOAPElement; keepSearching lets through only SOAPElement nodes, so the
		// cast holds.
		if (this.wrapNodeInMapEntry && (theNextNode != null)) {
			// Instead of returning the next node return a Map.Entry
			retval = new MapEntry((SOAPElement) theNextNode);
		}

		// The iterator moves on after the current node is read, so next() past the end returns
		// null instead of throwing NoSuchElementException.
		findNextNode();
		return retval;
	}

	/**
	 * Finds the next node and sets <code>theNextNode</code> to either null or the
	 * next available node
	 */
	protected void findNextNode() {
		// theNextNode must not be null here; next() after the end throws NullPointerException.
		Node tmp = theNextNode;
		do {
			tmp = tmp.getNextSibling();
		} while (this.keepSearching(tmp));

		theNextNode = tmp;
	}

	/**
	 * Returns true while tmp must be skipped, meaning it is a non-SOAPElement node or fails the
	 * filter; null ends the search.
	 */
	protected boolean keepSearching(Node tmp) {
		if (tmp == null)
			return false;

		// We only search for SOAPElement nodes
		if (!(tmp instanceof SOAPElement))
			return true;

		// We want only the nodes that match our filter
		if (filter.matchesFilter(tmp))
			return false;

		// Keep looking
		return true;
	}

	/**
	 * remove operation is not implemented
	 */
	public void remove() {
		throw new java.lang.UnsupportedOperationException("Not implemented");
	}

	/**
	 * Key and value are the same node, and setValue replaces both.
	 */
	class MapEntry implements Map.Entry<Node, Node> {
		Node theElement;

		public MapEntry(Node e) {
			theElement = e;
		}

		public Node getKey() {
			return theElement;
		}

		public Node getValue() {
			return theElement;
		}

		public Node setValue(Node value) {
			Node retval = theElement;
			theElement = value;

			return retval;
		}
	}

	/**
	 * This interface provides a method for filtering the nodes returned by a
	 * {@link NodeIterator}.
	 */
	public interface NodeFilter {

		/**
		 * Decides whether a SOAPElement node is returned by the
		 * {@link NodeIterator}.
		 * 
		 * @return true if the node is to be returned, false to skip it.
		 */
		public boolean matchesFilter(org.w3c.dom.Node n);
	}
}
