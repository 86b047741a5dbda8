/*
 * Wraps an iterator of Axiom OMAttribute objects and yields each attribute as a four-string array:
 * prefix, local name, namespace URI and value. This is the same shape that
 * ISStackAttributesIterator produces for DOM attributes. remove is passed through to the wrapped
 * iterator.
 */
package com.wm.app.b2b.server.soap;

import java.util.Iterator;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMNamespace;

public class Axis2StackAttributesIterator implements Iterator {

	private Iterator _attributesIterator = null;
	
	public Axis2StackAttributesIterator(Iterator attributesIterator)
	{
		_attributesIterator = attributesIterator;
	}
	
	@Override
	public boolean hasNext() {
		return _attributesIterator.hasNext();
	}

	@Override
	public String[] next() {
		
		//return prefix, localName, namespaceUri and value
		String[] attributeProp = null;
		// When there are no more elements, this returns null instead of throwing
		// NoSuchElementException.
		if(_attributesIterator.hasNext())
		{
			attributeProp = new String[4];
			OMAttribute omAttr = (OMAttribute)_attributesIterator.next();
			
			String prefix = omAttr.getQName().getPrefix();
			String localPart = omAttr.getQName().getLocalPart();
			OMNamespace namespace = omAttr.getNamespace();
			
			attributeProp[0] = prefix;
			attributeProp[1] = localPart;
			// An attribute with no namespace gives a null URI in slot 2.
			attributeProp[2] = namespace != null ? namespace.getNamespaceURI(): null;
			attributeProp[3] = omAttr.getAttributeValue();			
		}
		return attributeProp;
	}

	@Override
	public void remove() {
		_attributesIterator.remove();
	}

}
