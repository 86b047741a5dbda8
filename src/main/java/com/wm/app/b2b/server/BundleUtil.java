package com.wm.app.b2b.server;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class BundleUtil {

	/**
     * Returns the ResourceBundle associated to the Session's Locale.
     * Uses the default Locale when there is no current session.
     * @param bundle thebundleName to open with the session locale
     * @param loader the classLoader to use
     * @return the resource bundle for the session locale, or null if it cannot be loaded
     */
	public static ResourceBundle getBundle(String bundle, ClassLoader loader) {
	    // Any failure, including a missing bundle or a null name, returns null instead of
	    // throwing; the getString methods accept a null bundle and fall back to the key.
	    try {
    	    Session s = InvokeState.getCurrentSession();
    	    if (s != null) {
    	        return ResourceBundle.getBundle(bundle, s.getLocale(), loader);
    	    }
    	    return ResourceBundle.getBundle(bundle, Locale.getDefault(), loader);
	    } catch (Exception e) {
	        return null;
        }
	}
	
    /**
     * Returns the ResourceBundle associated to the Session's Locale.
     * Uses the default Locale when there is no current session.
     * @param bundle thebundleName to open with the session locale
     * @return the resource bundle for the session locale, or null if it cannot be loaded
     */
	public static ResourceBundle getBundle(String bundle) {
	    try {
	        Session s = InvokeState.getCurrentSession();
	        if (s != null) {
	            return ResourceBundle.getBundle(bundle, s.getLocale());
	        }
	        return ResourceBundle.getBundle(bundle, Locale.getDefault());
	    } catch (Exception e) {
	        return null;
	    }
	}

	/**
	 * Returns a ResourceBundle given a file name and a Locale
	 * @param bundle the name of the bundle to open
	 * @param locale the Locale of the bundle to find
	 * @return the resource bundle for the given locale, or null if it cannot be loaded
	 */
	public static final ResourceBundle getBundle(String bundle, Locale locale) {
		try {
			return ResourceBundle.getBundle(bundle, locale);
		} catch (Exception e) {
			System.out.println(e);
		}
		return null;
	}

	/**
	 * Returns a localized message given a bundle and a message key
	 * @param bundle the bundle to read from
	 * @param key the message key
	 * @return the message value or the key if not found
	 */
	public static final String getString(ResourceBundle bundle, int key) {
	    // The int key is looked up as its decimal text, so key 42 reads entry "42" and also falls
	    // back to "42".
	    if(bundle == null)
	        return key+"";
	    
	    try{
	        return bundle.getString(key+"");
	    } catch (MissingResourceException mre) {
	        return key+"";
	    }
	}
	
	/**
     * Returns a localized message given a bundle and a message key
     * @param bundle the bundle to read from
     * @param key the message key
     * @return the message value or the key if not found
     */
    public static final String getString(ResourceBundle bundle, String key) {
        if(bundle == null)
            return key;
        
        try{
            return bundle.getString(key);
        } catch (MissingResourceException mre) {
            return key;
        }
    }

    public static String getString(ResourceBundle bundle, String key,
            String param) {
        // A null param still becomes a one-element array, so {0} is formatted as "null" rather
        // than the raw entry being returned.
        Object[] params = new Object[]{param};
        return getString(bundle, key, params);
    }
    
    /**
     * A null bundle, a missing key and any formatting error all yield the key itself.
     */
    public static String getString(ResourceBundle bundle, String key, Object[] params) {
        String msg = null;
        try {
            if (bundle == null) {
                return key;
            }
            try {
                msg = bundle.getString(key);
            } catch (MissingResourceException mre) {
                return key;
            }
            if (msg == null) {
                return key;
            }
            // With null params the raw entry is returned, so its quotes and braces are not
            // processed by MessageFormat.
            if (params == null) {
                return msg;
            }
            MessageFormat mf = new MessageFormat(msg);
            mf.applyPattern(msg);
            // For entry "Saved {0} items" and params {"3"} this gives "Saved 3 items".
            return mf.format(params).toString();
        } catch (Exception e) {
            return key;
        }
    }
}
