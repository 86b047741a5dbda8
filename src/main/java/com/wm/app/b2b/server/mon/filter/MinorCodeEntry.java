/*
 * Stores a set of non-negative integer codes in a BitSet and converts it to and from IData, where
 * each code appears as its decimal string. MajorCodeEntry reuses it for major codes.
 */
package com.wm.app.b2b.server.mon.filter;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;

import java.util.BitSet;

class MinorCodeEntry implements IDataPortable {
	
	BitSet gCodes;
	
	MinorCodeEntry() {
		gCodes = new BitSet();
	}
	
	MinorCodeEntry(int code) {
		this();
		add(code);
	}
	
	/**
	 * A negative code makes BitSet throw IndexOutOfBoundsException.
	 */
	void add(int code) {
		gCodes.set(code);
	}
	
	void clear(int code) {
		gCodes.clear(code);
	}
	
	void clearAll() {
		for (int i=0; i<gCodes.size(); i++) {
			gCodes.clear(i);
		}
	}
	
	boolean isSet(int code) {
		return gCodes.get(code);
	}
	
	/*
	 * implement IDataPortable
	 */
	public IData getAsData() {
		IData data = IDataFactory.create();
		IDataCursor idc = data.getCursor();
		// size() covers every set bit, so all codes are written; bits 3 and 9 give keys "3" and
		// "9", each with its own text as the value.
		for (int i=0; i<gCodes.size(); i++) {
			if (gCodes.get(i)) {
				String key = Integer.toString(i);
				idc.insertAfter(key, key);
			}
		}
		idc.destroy();
		return data;
	}
	
	public void setFromData(IData data) {
		IDataCursor idc = data.getCursor();
		if (idc.first())
		do  {
			// Codes are read from the values, not the keys.
			String code = (String) idc.getValue();
			gCodes.set(Integer.parseInt(code));
		} while (idc.next());
		idc.destroy();
	}
}
