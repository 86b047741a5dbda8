/*
 * Vector of CValues nodes that records in hasComplex whether any added node was complex.
 */
package com.wm.app.b2b.services;

import java.util.Vector;

class CVector extends Vector
{
    boolean hasComplex = false;

    public CVector(int sz)
    {
	super(sz);
    }  

    public void add(CValues val)
    {
	super.addElement(val);
	if ( val.complex ) 
	{
	    hasComplex = true;
	}
    }
}
