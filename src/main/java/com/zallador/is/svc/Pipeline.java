package com.zallador.is.svc;

import com.zallador.is.resources.ServiceExceptionBundle;
import com.zallador.is.util.DataConverter;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

/**
 * This class represents the service pipeline. In addition to all the
 * functionalities offered by IDataMap, it also offers convenience methods for
 * performing data retrieval and verification.
 */
public class Pipeline extends IDataMap {
	/**
	 * The enumeration for the pipeline fields type, that are used to decide how
	 * to handle missing pipeline fields.
	 */
	public enum FieldType {
		/**
		 * Marks whether a missing pipeline field should be treated as an error or allowed.
		 */
		REQUIRED, OPTIONAL
	}

	/**
	 * Creates an empty pipeline.
	 */
	public Pipeline() {
	}

	/**
	 * Creates an instance of the IDataMap using the provided IData content.
	 * 
	 * @param idata
	 *            the IData instance that will be used internally.
	 */
	public Pipeline(IData idata) {
		super(idata);
	}

	/**
	 * Creates an instance of the IDataMap using the provided IDataMap content.
	 * 
	 * @param dm
	 *            the IDataMap instance that will be used internally.
	 */
	public Pipeline(IDataMap dm) {
		super(dm);
	}

	/**
	 * Retrieves the object mapped to the specified key.
	 * 
	 * @param key
	 *            the key whose associated data value is to be returned.
	 * @return the data object to which the specified key is mapped.
	 * @throws ServiceException
	 *             if the key is not present.
	 */
	public Object fetch(Object key) throws ServiceException {
		// Presence is checked with containsKey, so a key mapped to null passes and the converters
		// below then return their null default.
		checkForKey(key);
		return get(key);
	}

	/**
	 * Retrieves the Boolean object mapped to the specified key, Boolean.FALSE
	 * in case the stored data object itself is null.
	 * 
	 * @param key
	 *            the key whose associated data value is to be returned.
	 * @return the Boolean object to which the specified key is mapped, or
	 *         Boolean.FALSE if the stored data object is null.
	 * @throws ServiceException
	 *             if the key is not present.
	 */
	public Boolean fetchAsBoolean(Object key) throws ServiceException {
		// A key present with a null value gives FALSE, not null; a missing key throws instead.
		return DataConverter.getAsBoolean(fetch(key), false);
	}

	/**
	 * Retrieves the IData object mapped to the specified key, <tt>null</tt> in
	 * case the stored data object itself is null.
	 * 
	 * @param key
	 *            the key whose associated data value is to be returned.
	 * @return the IData object to which the specified key is mapped, or
	 *         <tt>null</tt> if the stored data object is null.
	 * @throws ServiceException
	 *             if the key is not present.
	 */
	public IData fetchAsIData(Object key) throws ServiceException {
		return DataConverter.getAsIData(fetch(key), null);
	}

	/**
	 * Retrieves the IData[] object mapped to the specified key, <tt>null</tt>
	 * in case the stored data object itself is null.
	 * 
	 * @param key
	 *            the key whose associated data value is to be returned.
	 * @return the IData[] object to which the specified key is mapped, or
	 *         <tt>null</tt> if the stored data object is null.
	 * @throws ServiceException
	 *             if the key is not present.
	 */
	public IData[] fetchAsIDataArray(Object key) throws ServiceException {
		return DataConverter.getAsIDataArray(fetch(key), null);
	}

	/**
	 * Retrieves the Integer object mapped to the specified key, <tt>null</tt>
	 * if the stored data object itself is null.
	 * 
	 * @param key
	 *            the key whose associated data value is to be returned.
	 * @return the data object representation as Integer, or <tt>null</tt> if
	 *         the stored data object is null.
	 * @throws ServiceException
	 *             if the key is not present.
	 */
	public Integer fetchAsInteger(Object key) throws ServiceException {
		return DataConverter.getAsInteger(fetch(key), null);
	}

	/**
	 * Retrieves the Long object mapped to the specified key, <tt>null</tt> if
	 * the stored data object itself is null.
	 * 
	 * @param key
	 *            the key whose associated data value is to be returned.
	 * @return the data object representation as Long, or <tt>null</tt> if the
	 *         stored data object is null.
	 * @throws ServiceException
	 *             if the key is not present.
	 */
	public Long fetchAsLong(Object key) throws ServiceException {
		return DataConverter.getAsLong(fetch(key), null);
	}

	/**
	 * Retrieves the String object mapped to the specified key, <tt>null</tt> if
	 * the stored data object itself is null.
	 * 
	 * @param key
	 *            the key whose associated data value is to be returned.
	 * @return the data object's toString() result, or <tt>null</tt> if the
	 *         stored data object is null.
	 * @throws ServiceException
	 *             if the key is not present.
	 */
	public String fetchAsString(Object key) throws ServiceException {
		return DataConverter.getAsString(fetch(key), null);
	}

	/**
	 * Retrieves the String object mapped to the specified key, <tt>null</tt> if
	 * the stored data object itself is null or an empty string.
	 * 
	 * @param key
	 *            the key whose associated data value is to be returned.
	 * @return the data object's toString() result, or <tt>null</tt> if the
	 *         stored data object is null or an empty string.
	 * @throws ServiceException
	 *             if the key is not present.
	 */
	public String fetchAsNonEmptyString(Object key) throws ServiceException {
		// An empty string value is returned as null, which lets callers treat "" and null alike.
		return DataConverter.getAsNonEmptyString(fetch(key), null);
	}

	/**
	 * Retrieves the String[] object mapped to the specified key, <tt>null</tt>
	 * if the stored data object itself is null. If a single String is stored,
	 * it will return a String[] with just this single String.
	 * 
	 * @param key
	 *            the key whose associated data value is to be returned.
	 * @return the data object as String[], or <tt>null</tt> if the stored
	 *         data object is null.
	 * @throws ServiceException
	 *             if the key is not present.
	 */
	public String[] fetchAsStringArray(Object key) throws ServiceException {
		// A single String value comes back wrapped as a one-element array.
		return DataConverter.getAsStringArray(fetch(key), null);
	}

	/**
	 * Retrieves the IDataMap object mapped to the specified key, <tt>null</tt>
	 * if the stored data object itself is null.
	 * 
	 * @param key
	 *            the key whose associated data value is to be returned.
	 * @return the IDataMap object to which the specified key is mapped, or
	 *         <tt>null</tt> if the stored data object is null.
	 * @throws ServiceException
	 *             if the key is not present.
	 */
	public IDataMap fetchAsIDataMap(Object key) throws ServiceException {
		return DataConverter.getAsIDataMap(fetch(key), null);
	}

	/**
	 * Check if the specified key is present in the pipeline and throw an
	 * exception if it is not.
	 * 
	 * @param key
	 *            the key whose presence within the pipeline is to be verified.
	 * @throws ServiceException
	 */
	protected void checkForKey(Object key) throws ServiceException {
		// Check for key existence and throw an exception if it is not present
		if (!containsKey(key)) {
			// A null key is reported with an empty name rather than causing a NullPointerException
			// in toString.
			throw new ServiceException(ServiceExceptionBundle.class,
					ServiceExceptionBundle.PARAM_REQD, "", key == null ? ""
							: key.toString());
		}
	}
}
