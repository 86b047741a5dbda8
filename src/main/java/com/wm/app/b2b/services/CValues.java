/*
 * Wraps an IData store with flags describing an XML-like node: whether it holds child vectors,
 * complex content, a body, children or a nil marker, plus an int arrayMaybe. All data reads,
 * writes and cursor requests go to the wrapped store, while the flags are plain fields that are
 * set and read separately. Lookups and writes open a cursor, act on the first entry with the key
 * or on the end of the store, and destroy the cursor before returning.
 */
package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;

import java.io.Serializable;

/**
 * Class is used as node - holds data and describes node
 */
public class CValues implements IData, Serializable
{
    boolean vectors; 		// to contain child elements
    boolean complex;		// to contain some data
    boolean hasBody;		// to contain some data
    boolean hasChld;
    boolean hasNil;
    int arrayMaybe;
    /**
     * Backing store that every cursor, get and put goes through; setData swaps it, so later calls
     * see only the new store.
     */
    IData data;

    public CValues()
    {
	setVectors(false);
	setComplex(false);
	setHasBody(false);
	setHasChld(false);
	// hasNil and arrayMaybe are not set here and keep their defaults, false and 0.
	setData(IDataFactory.create());
    }

    /**
     * Factory method. Create empty CValues object.
     */
    public static IData create()
    {
	return new CValues();
    }

    public int size()
    {
	IDataIndexCursor cursor = getData().getIndexCursor();
	// Counts entries with a fresh index cursor, including duplicate keys added by append.
	int ret = cursor.count();
	cursor.destroy();
	return ret;
    }

    public IDataCursor getCursor()
    {
	return getData().getCursor();
    }

    public IDataIndexCursor getIndexCursor()
    {
	return getData().getIndexCursor();
    }

    public IDataTreeCursor getTreeCursor()
    {
	return getData().getTreeCursor();
    }

    public IDataHashCursor getHashCursor()
    {
	return getData().getHashCursor();
    }

    public IDataSharedCursor getSharedCursor()
    {
	return getData().getSharedCursor();
    }

    /**
     * Get value from data of this node
     */
    public Object get(String name)
    {
	IDataCursor item = getData().getCursor();
	Object val = null;
	// Only the first entry with this key is read; a missing key and a stored null both give null.
	if(item.first(name))
	{
	    val = item.getValue();
	}
	item.destroy();
	return val;
    }

    /**
     * Get value from data of this node
     */
    public String getString(String name)
    {
	Object o = get(name);
	if ( o instanceof String)
	    return (String) o;
	if (o == null)
	    return null;
	// Non-string values are converted with toString, so an Integer 5 gives "5".
	return o.toString();
    }

    /**
     * Put value to data of this node
     */
    public Object put(String name,Object value)
    {
	IDataCursor item = getData().getCursor();
	Object res;
	// A new key is appended after the last entry; an existing key has its first occurrence
	// overwritten and the old value returned.
	if(! item.first(name))
	{
	    item.last();
	    item.insertAfter(name,value);
	    item.destroy();
	    res = null;
	} else
	{
	    res = item.getValue();
	    item.setValue(value);
	    item.destroy();
	}
	return res;
    }

    /**
     * Put value to data of this node
     */
    public void append(String name,Object value)
    {
	IDataCursor item = getData().getCursor();

	// Always appends, so calling append twice with the same name leaves two entries, of which get
	// sees only the first.
	item.last();
	item.insertAfter(name,value);
	item.destroy();
    }

    /**
     * Convert to string for debugging
     */
    public String toString()
    {
	StringBuffer sb = new StringBuffer(getData().toString());
	sb.append("vectors=");
	sb.append(isVectors());
	sb.append(" complex=");
	sb.append(isComplex());
	sb.append(" hasBody=");
	sb.append(hasBody());
	sb.append(" hasChld=");
	sb.append(hasChld());
	return sb.toString();
    }

    public void setComplex(boolean complex)
    {
	this.complex = complex;
    }

    public boolean isComplex()
    {
	return complex;
    }

    public void setHasBody(boolean hasBody)
    {
	this.hasBody = hasBody;
    }

    public boolean hasBody()
    {
	return hasBody;
    }

    public void setHasChld(boolean hasChld)
    {
	this.hasChld = hasChld;
    }

    public boolean hasChld()
    {
	return hasChld;
    }

    public void setHasNil(boolean hasNil)
    {
	this.hasNil = hasNil;
    }

    public boolean hasNil()
    {
	return hasNil;
    }

    public void setArrayMaybe(int arrayMaybe)
    {
	this.arrayMaybe = arrayMaybe;
    }

    public int getArrayMaybe()
    {
	return arrayMaybe;
    }

    public void setData(IData data)
    {
	this.data = data;
    }

    public IData getData()
    {
	return data;
    }

    public void setVectors(boolean vectors)
    {
	this.vectors = vectors;
    }

    public boolean isVectors()
    {
	return vectors;
    }

    public void put(String elName,Object value,boolean dupflag)
    {
       // dupflag true keeps repeated element names as separate entries; false makes a repeated
       // name replace the earlier value.
       if(dupflag)
         append(elName,value);
       else
         put(elName,value);
    }

}
