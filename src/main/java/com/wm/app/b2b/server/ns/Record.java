package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSRecord;

//
// Record is a server specific subclass of NSRecord
//
public class Record 
	extends NSRecord 
{
    //
    // Constructor
    //
    public Record(Namespace ns)
    {
       // Only passes the namespace to NSRecord; this subclass adds no state.
       super(ns);

    }
}
