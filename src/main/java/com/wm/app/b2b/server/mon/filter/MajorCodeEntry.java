/*
 * Holds, for one product, which major codes are present in the inherited bit set and, for each
 * major code, which minor codes are allowed. The minor-code map is keyed by the major code as a
 * decimal string. A pair matches only when both the major bit and its minor bit are set.
 */
package com.wm.app.b2b.server.mon.filter;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

class MajorCodeEntry extends MinorCodeEntry {
	/**
	 * Maps each major code, as a decimal string, to its MinorCodeEntry; add() and clear(int) keep
	 * it in step with the inherited major bits.
	 */
	HashMap gMinorCodes;
	
	MajorCodeEntry() {
		gMinorCodes = new HashMap();
	}
	
	void add(int major, int minor) {
		super.add(major);
		MinorCodeEntry mce = (MinorCodeEntry) gMinorCodes.get(Integer.toString(major));
		if (mce == null) {
			mce = new MinorCodeEntry(minor);
		} else {
			mce.add(minor);
		}
		gMinorCodes.put(Integer.toString(major), mce);
	}
	
	void clear(int major) {
		super.clear(major);
		gMinorCodes.remove(Integer.toString(major));
	}
	
	/**
	 * Leaves the major bit set even when no minors remain; isSet() then fails on the minor check.
	 */
	void clear(int major, int minor) {
		MinorCodeEntry mce = (MinorCodeEntry) gMinorCodes.get(Integer.toString(major));
		if (mce != null) {
			mce.clear(minor);
		}
	}
	
	void clearAll() {
		super.clearAll();
		gMinorCodes.clear();
		
	}
	
	boolean isSet(int major, int minor) {
		if (super.isSet(major)) {
			MinorCodeEntry mce = (MinorCodeEntry) gMinorCodes.get(Integer.toString(major));
			if (mce != null) {
				return mce.isSet(minor);
			}
		}
		return false;
	}
	
	/*
	 * implement IDataPortable
	 */
	public IData getAsData() {
		// Only the minor entries are written, because the major bits are implied by the keys.
		IData data = IDataFactory.create();
		IDataCursor idc = data.getCursor();
		
		Set s = gMinorCodes.keySet();
		for (Iterator it = s.iterator(); it.hasNext(); ) {
			String majorCode = (String)it.next();
			MinorCodeEntry mce = (MinorCodeEntry)gMinorCodes.get(majorCode);
			idc.insertAfter(majorCode, mce.getAsData());
		}
		return data;
	}
	
	/**
	 * Each key is a major code as a decimal string; the bit and the minor entry are rebuilt from
	 * it. Data with no entries adds nothing.
	 */
	public void setFromData(IData data) {
		IDataCursor idc = data.getCursor();
		if (idc.first()) do  {
			int code = Integer.parseInt(idc.getKey());
			gCodes.set(code);
			IData minorCode = (IData) idc.getValue();
			MinorCodeEntry mce = new MinorCodeEntry();
			mce.setFromData(minorCode);
			gMinorCodes.put(idc.getKey(), mce);
		} while (idc.next());
		idc.destroy();
	}
}
