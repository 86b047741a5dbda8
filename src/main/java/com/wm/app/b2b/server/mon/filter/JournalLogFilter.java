/*
 * Decides which journal log entries pass. It uses a maximum level, an allow-all switch and, for
 * each product id, a set of allowed major/minor code pairs held in MajorCodeEntry objects.
 * create() builds one shared instance through load(), which reads the filter from a config file
 * through XMLCoder, or writes a default code set there when the file is absent or carries another
 * build version. The mutators change only memory, so save() must be called to keep their changes.
 * hasAccess() applies the level check first, then allow-all, then the code lookup.
 */
package com.wm.app.b2b.server.mon.filter;

import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.Server;
import com.wm.app.log.JournalLogEntry;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class JournalLogFilter implements IDataPortable
{
    /**
     * Key under which load() compares the stored build version; getAsData() writes the same text
     * as a literal.
     */
    private static final String IS_VERSION_PROP = "is.version";
    /**
     * Product id keys used by the default code set in load().
     */
    static final String ISS = "ISS";
    static final String ISP = "ISP";
    static final String ISC = "ISC";

	/**
	 * Highest entry level that can pass; an entry whose level is greater is rejected before any
	 * other check. It starts at 0 and load()'s defaults leave it there, so only entries of level 0
	 * or below pass until setLevel() or a stored level raises it.
	 */
	int gLevel;
	/**
	 * Maps each product id to its MajorCodeEntry; a product with no entry never passes unless
	 * allow-all is on.
	 */
	HashMap gFilter;
	/**
	 * When true, every entry within the level passes whatever its codes; it never overrides the
	 * level check.
	 */
	boolean gAllowAll = false;
	
    static XMLCoder gCoder = new XMLCoder();
    
    /**
     * Config file shared by load() and save(), resolved in the server's config directory when the
     * class initialises.
     */
    static File gCnf = new File(Server.getConfDir(), "ISMJournalLogFilter.cnf");
    
    /**
     * Instance cached by create(); it stays null while loading fails.
     */
    static JournalLogFilter gInstance = null;
    
    /**
     * Returns a filter built from the file or from the built-in defaults; any read or write
     * exception propagates to create().
     */
    private static JournalLogFilter load() throws Exception {
    	JournalLogFilter filter = new JournalLogFilter();

        boolean createFile = false;
        if(gCnf.exists())
        {
            Values val = gCoder.readFromFile(gCnf);
            // a file written by another server version is replaced by the defaults
            if(!Build.getVersion().equals(val.get(IS_VERSION_PROP)))
            {
                createFile = true;
            } else
            {
                // Stored state replaces the constructor's defaults, and the default code list
                // below is not merged in.
                filter.setFromData(val.getIData());
            }
        } else
        {
            createFile = true;
        }
        if(createFile)
        {
        	// default set of product/major/minor codes that pass the filter
        	filter.add(ISS, 1, 3);
        	
        	// Adding a pair that is already present only sets the same bits again, so the grouping
        	// and order of these calls do not change the resulting filter.
        	filter.add(ISS, 33, 109);
        	filter.add(ISS, 33, 110);
        	filter.add(ISS, 33, 151);
        	filter.add(ISS, 33, 152);
        	filter.add(ISS, 33, 154);
        	filter.add(ISS, 33, 155);
        	filter.add(ISS, 33, 158);
        	filter.add(ISS, 33, 161);
        	filter.add(ISS, 33, 165);
        	filter.add(ISS, 33, 166);
        	
        	filter.add(ISS, 12, 2);

        	filter.add(ISS, 14, 2);
        	filter.add(ISS, 14, 4);
        	filter.add(ISS, 14, 5);
        	filter.add(ISS, 14, 6);
        	filter.add(ISS, 14, 7);
        	filter.add(ISS, 14, 8);
        	filter.add(ISS, 14, 9);
        	filter.add(ISS, 14, 20);
        	filter.add(ISS, 14, 23);
        	
        	filter.add(ISS, 13, 1);
    	
        	filter.add(ISS, 3, 3);
        	 
        	filter.add(ISS, 53, 2);

        	filter.add(ISS, 54, 1);
        	
        	filter.add(ISS, 4, 2);
        	filter.add(ISS, 4, 4);
        	 
        	filter.add(ISS, 55, 1);
        	
        	filter.add(ISS, 2, 1);
        	filter.add(ISS, 2, 9);
        	filter.add(ISS, 2, 10);
        	filter.add(ISS, 2, 11);
        	filter.add(ISS, 2, 14);
        	filter.add(ISS, 2, 15);
        	
        	filter.add(ISS, 1, 2);
        	filter.add(ISS, 1, 11);
        	filter.add(ISS, 1, 16);
        	filter.add(ISS, 1, 19);
        	
        	filter.add(ISS, 56, 3);
        	filter.add(ISS, 56, 1);
        	filter.add(ISS, 56, 2);
        	
        	filter.add(ISS, 28, 3);
        	filter.add(ISS, 28, 5);
        	filter.add(ISS, 28, 6);
        	filter.add(ISS, 28, 7);
        	filter.add(ISS, 28, 8);
        	filter.add(ISS, 28, 9);
        	filter.add(ISS, 28, 10);
        	filter.add(ISS, 28, 11);
        	filter.add(ISS, 28, 13);
        	filter.add(ISS, 28, 14);
        	filter.add(ISS, 28, 15);
        	filter.add(ISS, 28, 16);
        	filter.add(ISS, 28, 17);
        	filter.add(ISS, 28, 18);
        	filter.add(ISS, 28, 19);
        	filter.add(ISS, 28, 20);
        	filter.add(ISS, 28, 21);
        	filter.add(ISS, 28, 32);
        	filter.add(ISS, 28, 33);
        	filter.add(ISS, 28, 34);
        	filter.add(ISS, 28, 35);
        	filter.add(ISS, 28, 36);
        	filter.add(ISS, 28, 37);
        	filter.add(ISS, 28, 53);
        	filter.add(ISS, 28, 54);
        	
        	filter.add(ISS, 51, 2);
        	filter.add(ISS, 51, 5);
        	filter.add(ISS, 51, 8);
        	
        	filter.add(ISS, 48, 1);
        	
        	filter.add(ISS, 59, 1);
        	
        	filter.add(ISS, 24, 1);
        	filter.add(ISS, 24, 2);
        	filter.add(ISS, 24, 3);
        	filter.add(ISS, 24, 5);
        	filter.add(ISS, 24, 6);
        	
        	filter.add(ISS, 70, 17);
        	filter.add(ISS, 70, 18);
        	filter.add(ISS, 70, 23);
        	filter.add(ISS, 70, 24);
        	filter.add(ISS, 70, 25);
        	filter.add(ISS, 70, 26);
        	filter.add(ISS, 70, 27);
        	filter.add(ISS, 70, 28);
        	
        	filter.add(ISS, 15, 4);
        	
        	filter.add(ISS, 25, 1);
        
        	filter.add(ISC, 62, 22);
        	filter.add(ISC, 62, 25);
        	filter.add(ISC, 62, 32);
        		
        	filter.add(ISC, 64, 1);
        	filter.add(ISC, 64, 12);
        	filter.add(ISC, 64, 18);
        	
        	filter.add(ISC, 63, 72);
        	filter.add(ISC, 63, 75);
        	filter.add(ISC, 63, 48);
        	filter.add(ISC, 63, 27);
        	filter.add(ISC, 63, 14);
        	
        	filter.add(ISC, 18, 1);
        	
        	filter.add(ISC, 67, 13);
        	filter.add(ISC, 67, 14);
        	filter.add(ISC, 67, 99);
        	filter.add(ISC, 67, 101);
        	filter.add(ISC, 67, 104);
        	filter.add(ISC, 67, 108);
        	filter.add(ISC, 67, 2);
        	filter.add(ISC, 67, 3);

        	filter.add(ISP, 47, 1);
        	filter.add(ISP, 47, 8);
        	filter.add(ISP, 47, 9);
        	filter.add(ISP, 46, 7);
        	filter.add(ISP, 46, 1);
        	filter.add(ISP, 46, 8);
        
            filter.add(ISS, 76, 26);
            filter.add(ISS, 76, 27);
            filter.add(ISS, 76, 28);
            filter.add(ISS, 76, 29);
            filter.add(ISS, 76, 30);
            filter.add(ISS, 76, 31);
            filter.add(ISS, 76, 32);
            
            filter.add(ISS, 97, 1);
            filter.add(ISS, 97, 2);
            filter.add(ISS, 97, 3);
            
            filter.add(ISS, 98, 3);
            filter.add(ISS, 98, 4);
            filter.add(ISS, 98, 5);
            filter.add(ISS, 98, 7);
            filter.add(ISS, 98, 8);
            filter.add(ISS, 98, 12);
            filter.add(ISS, 98, 13);
            filter.add(ISS, 98, 18);
            filter.add(ISS, 98, 23);
            filter.add(ISS, 98, 24);
            filter.add(ISS, 98, 25);
            filter.add(ISS, 98, 29);
            filter.add(ISS, 98, 30);
            filter.add(ISS, 98, 31);
            filter.add(ISS, 98, 32);
            filter.add(ISS, 98, 33);
            filter.add(ISS, 98, 35);
            filter.add(ISS, 98, 36);
            filter.add(ISS, 98, 38);
            filter.add(ISS, 98, 39);
            filter.add(ISS, 98, 41);
            filter.add(ISS, 98, 42);
            filter.add(ISS, 98, 43);
            filter.add(ISS, 98, 44);
            filter.add(ISS, 98, 45);
            filter.add(ISS, 98, 46);
            filter.add(ISS, 98, 47);
            filter.add(ISS, 98, 48);
            
            filter.add(ISS, 99, 1);
            filter.add(ISS, 99, 2);
            filter.add(ISS, 99, 3);
            
        	filter.add(ISS, 79, 101);
            filter.add(ISS, 79, 102);
            filter.add(ISS, 79, 104);
            
            filter.add(ISS, 80, 100);
            filter.add(ISS, 80, 102);
            filter.add(ISS, 80, 103);
            filter.add(ISS, 80, 106);
            filter.add(ISS, 80, 107);
            filter.add(ISS, 80, 108);
            filter.add(ISS, 80, 109);
            
            filter.add(ISS, 100, 2);
            filter.add(ISS, 100, 3);
            filter.add(ISS, 100, 4);
            filter.add(ISS, 100, 5);
            
            // Saves the defaults with the current version stamp so the next load reads them back.
            // If the write fails, the exception leaves load() and create() hands out an empty,
            // uncached filter instead.
            filter.save();
        }

        return filter;
    }
    
	/**
	 * Returns the cached instance and loads it on the first call; being synchronized, concurrent
	 * first calls load only once. On failure the returned filter has level 0, no codes and
	 * allow-all off, so it rejects every entry. Because that filter is not cached, the next call
	 * tries to load again.
	 */
	public synchronized static JournalLogFilter create() {
		if (gInstance != null) {
			return gInstance;
		} else {
			try {
				gInstance = load();
				return gInstance;
			} catch (Exception e) {
				return new JournalLogFilter();
			}
		}

	}
	
	JournalLogFilter() {
		gFilter = new HashMap();
		gLevel = 0;
	}
	
	/*
	 * implement IDataPortable
	 */
	public IData getAsData() {
		// Builds the stored form: the version, the level as an Integer, allow-all as the text
		// "true" or "false", and under "codes" one child per product. setFromData() reads the same
		// keys and types back.
		IData val = IDataFactory.create();
		IDataCursor idc = val.getCursor();
		idc.insertAfter("is.version", Build.getVersion());
		idc.insertAfter("level", gLevel);
		idc.insertAfter("allowAll", Boolean.valueOf(gAllowAll).toString());
		
		IData codes = IDataFactory.create();
		IDataCursor codesCurs = codes.getCursor();

		Set s = gFilter.keySet();
		for (Iterator it = s.iterator(); it.hasNext(); ) {
			String productId = (String)it.next();
			MajorCodeEntry mce = (MajorCodeEntry)gFilter.get(productId);
			if (mce != null) {
				codesCurs.insertAfter(productId, mce.getAsData());
			}
		}
		// With no products the "codes" key is left out, and setFromData() then leaves the map
		// empty.
		if (!s.isEmpty()) {
			idc.insertAfter("codes", codes);
		}
		
		codesCurs.destroy();
		idc.destroy();
		return val;
	}
	public void setFromData(IData data) {
		// State is reset first, so any key absent from the data falls back to level 0, allow-all
		// off and no codes.
		gFilter.clear();
		gLevel = 0;
		gAllowAll = false;
		
		IDataCursor idc = data.getCursor();
		// The level must be stored as an Integer and allow-all as a String, as getAsData() writes
		// them; any other type fails the cast.
		if (idc.first("level")) gLevel = ((Integer)idc.getValue()).intValue();
		if (idc.first("allowAll")) gAllowAll = Boolean.valueOf((String)idc.getValue()).booleanValue();
		if (idc.first("codes")) {
			IData codes = (IData)idc.getValue();
			IDataCursor codesCurs = codes.getCursor();
			codesCurs.first();
			// Each child key is a product id, and its value is that product's major-code data.
			do  {
				String productID = codesCurs.getKey();
				MajorCodeEntry mce = new MajorCodeEntry();
				mce.setFromData((IData)codesCurs.getValue());
				gFilter.put(productID, mce);
			} while (codesCurs.next());
		}
	}

	
	public int getLevel() {
		return gLevel;
	}
	
	public void setLevel(int level) {
		gLevel = level;
	}
	
	/**
	 * The order follows HashMap iteration and is not fixed.
	 */
	public String[] getProductIds() {
		Set s = gFilter.keySet();
		return (String[])s.toArray(new String[0]);
	}
	
	public int[] getMajorCodes(String productIds) {
		// Major codes are the keys of the minor-code map, stored as decimal strings and parsed
		// back; for example, keys "28" and "98" give {28, 98} in map order. An unknown product
		// yields null, not an empty array.
		MajorCodeEntry mce = (MajorCodeEntry)gFilter.get(productIds);
		if (mce != null) {
			Set s = mce.gMinorCodes.keySet();
			String[] codes = (String[])s.toArray(new String[0]);
			int[] icodes = new int[codes.length];
			for (int i=0; i<codes.length; i++) {
				icodes[i] = Integer.parseInt(codes[i]);
			}
			return icodes;
		}
		return null;
	}
    /**
     * Writes the current in-memory filter, stamped with this build's version, over the config
     * file.
     */
    public synchronized void save() throws Exception
    {
        gCoder.writeToFile(gCnf, Values.use(getAsData()));
    }

	/**
	 * Creates the product's entry on first use and sets both the major bit and the minor bit. For
	 * example, add(ISS, 33, 109) makes hasAccess pass for ISS 33/109 within the level.
	 */
	public synchronized void add(String productID, int majorCode, int minorCode) {
		MajorCodeEntry mce = (MajorCodeEntry)gFilter.get(productID);
		if (mce == null) {
			mce = new MajorCodeEntry();
		}
		mce.add(majorCode, minorCode);
		gFilter.put(productID, mce);
	}
	
	/**
	 * Drops every code for the product, so its entries stop passing unless allow-all is on.
	 */
	public synchronized void remove(String productID) {
		gFilter.remove(productID);
	}

	/**
	 * Clears the major bit and all its minors; an unknown product is ignored.
	 */
	public synchronized void remove(String productID, int majorCode) {
		MajorCodeEntry mce = (MajorCodeEntry)gFilter.get(productID);
		if (mce != null) {
			mce.clear(majorCode);
		}
	}

	/**
	 * Clears only the minor bit; the major stays marked, so other minors under it still pass.
	 */
	public synchronized void remove(String productID, int majorCode, int minorCode) {
		MajorCodeEntry mce = (MajorCodeEntry)gFilter.get(productID);
		if (mce != null) {
			mce.clear(majorCode, minorCode);
		}
	}
	
	/**
	 * The order matters: the level test comes before allow-all, so allow-all never admits an entry
	 * above the level. For example, with level 2 an entry of level 3 fails at once, while one of
	 * level 2 goes on to the code check.
	 */
	public synchronized boolean hasAccess(JournalLogEntry jle) {
		if (jle.getLevel() > gLevel) {
			return false;
		} else if (gAllowAll) {
			return true;
		}

		MajorCodeEntry mce = (MajorCodeEntry)gFilter.get(jle.getProductId());
		if (mce != null) {
			return mce.isSet(jle.getMajor(), jle.getMinor());
		}
		return false;
	}
	
	/**
	 * Applies the same rule as the entry overload, to separate values.
	 */
	public synchronized boolean hasAccess(String prodId, int major, int minor, int level) {
		if (level > gLevel) {
			return false;
		} else if (gAllowAll) {
			return true;
		}

		MajorCodeEntry mce = (MajorCodeEntry)gFilter.get(prodId);
		if (mce != null) {
			return mce.isSet(major, minor);
		}
		return false;
	}

	public synchronized void allowAll() {
		gAllowAll = true;
	}

	/**
	 * Clears allow-all and all codes but keeps the level, so nothing passes until codes are added
	 * or allow-all is set again.
	 */
	public synchronized void blockAll() {
		gAllowAll = false;
		gFilter.clear();
	}

}
