/*
 * Walks a DOM NamedNodeMap by index and turns each attribute node into a four-string array:
 * prefix, local name, namespace URI and node value. It throws at the end of the map and does not
 * support removal.
 */
package com.wm.app.b2b.server.soap;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ISStackAttributesIterator implements Iterator {

	NamedNodeMap _map = null;
	int _currentIndex = 0;
	
	public ISStackAttributesIterator(NamedNodeMap map)
	{
		_map = map;
		_currentIndex = 0;
	}
	
	@Override
	public boolean hasNext() {
		return (_currentIndex < _map.getLength());
	}

	@Override
	public String[] next() {
		String[] attributeProp; 
		if(!hasNext()) throw new NoSuchElementException();
		else
		{
			// The index moves forward even when item returns null, so that slot makes next return
			// null and iteration carries on with the following index.
			Node node = _map.item(_currentIndex++);
			if(node != null)
			{
				attributeProp = new String[4];
				attributeProp[0] = node.getPrefix();
				attributeProp[1] = node.getLocalName();
				attributeProp[2] = node.getNamespaceURI();
				attributeProp[3] = node.getNodeValue();			
				return attributeProp;
			}
		}		
		return null;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
