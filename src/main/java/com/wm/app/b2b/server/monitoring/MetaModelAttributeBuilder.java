/*
 * Reflection-driven base for reading monitoring attributes. A subclass supplies the candidate
 * methods, a builder name for logging and the way each method is invoked.
 * getMetaModelAttributesAsData picks the methods whose ID matches the lookup, and
 * getMetaModelAttributeAsData turns each one into an IData record of the annotation fields plus
 * the invoked value. The static factory checks the two model identifiers and returns the one
 * supported subclass.
 */
package com.wm.app.b2b.server.monitoring;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.monitoring.resources.MonitoringBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public abstract class MetaModelAttributeBuilder {
	
	/**
	 * Zero-length argument array passed to Method.invoke, because attribute getters take no
	 * parameters.
	 */
	protected static final Object[] empty = new Object[] {};
	public static MetaModelAttributeBuilder createMetaModelAttributeBuilder(
			String metaModelID, String metaModelTypeID) throws ServiceException {
		// Missing or empty identifiers are rejected before the value checks, so an empty ID
		// reports a missing parameter rather than an unsupported model.
		if (metaModelID == null || metaModelID.length() < 1){
			throw new ServiceException(MonitoringBundle.class,
					MonitoringBundle.MISSING_REQUIRED_PARAMETER, null,
					"metaModelID");
		}
		if (metaModelTypeID == null || metaModelTypeID.length() < 1){
			throw new ServiceException(MonitoringBundle.class,
					MonitoringBundle.MISSING_REQUIRED_PARAMETER, null,
					"metaModelTypeID");
		}
		if (!metaModelID.equals("integrationserver90")){  //$NON-NLS-1$
			throw new ServiceException(MonitoringBundle.class,
					MonitoringBundle.UNSUPPORTED_MODEL, null,
					metaModelID);
		}
		if (!metaModelTypeID.equals("com.zallador.integrationserver")){  //$NON-NLS-1$
			throw new ServiceException(MonitoringBundle.class,
					MonitoringBundle.UNSUPPORTED_MODEL_TYPE, null,
					metaModelTypeID);
		}
		// Returns a new builder on each call; only the exact pair of IDs checked above reaches
		// this point.
		return new IntegrationServerAttributeBuilderImpl();
	}

	public IData[] getMetaModelAttributesAsData(String lookupID) throws ServiceException{
		if (lookupID == null){
			throw new ServiceException(MonitoringBundle.class,
					MonitoringBundle.MISSING_REQUIRED_PARAMETER, null,
					"lookupID");
		}
		ArrayList<IData> dataList = new ArrayList<IData>();
		IData[] dataArray = null;
		Method[] methods = getMethods();
		for (Method method : methods){
			if (method.getName().startsWith("getAttribute")){
				MetaModelAttributeDefinition annotation = method.getAnnotation(MetaModelAttributeDefinition.class);
				if (annotation != null){
					// Because && binds tighter than ||, the test below reads "*" or (ends with
					// ".*" and the prefix matches). The prefix keeps the dot, so "systemstats.*"
					// yields "systemstats.", which matches "systemstats.runningServices" but not
					// "systemstatsx".
					String attributeID = annotation.attributeID();
					// "*" matches all, "prefix.*" matches by prefix, anything else is an exact match
					if (lookupID.equals("*")||lookupID.endsWith(".*") && attributeID.startsWith(lookupID.substring(0, lookupID.length() - 1))) {
						dataList.add(getMetaModelAttributeAsData(method, annotation));
					} else if (attributeID.equals(lookupID)) {	
						dataList.add(getMetaModelAttributeAsData(method, annotation));
						// An exact ID stops the scan at its first match, while wildcard lookups go
						// on collecting every match.
						break;
					}
				}
			}
		}
		// When nothing matches, the result is null rather than an empty array.
		if (!dataList.isEmpty()){
			dataArray = new IData[dataList.size()];
			dataArray = dataList.toArray(dataArray);
		}
		
		return dataArray;
	}
	
	private IData getMetaModelAttributeAsData(Method method, MetaModelAttributeDefinition annotation) throws ServiceException{
		IData attributeData = IDataFactory.create();
		IDataCursor ic = attributeData.getCursor();
		IDataUtil.put(ic, "AttributeID", annotation.attributeID());
		IDataUtil.put(ic, "AttributeName", annotation.attributeName());
		IDataUtil.put(ic, "AttributeType", annotation.attributeType());
		String unit = annotation.attributeUnit();
		// The unit defaults to an empty string in the annotation, so this key is written only when
		// a unit was declared.
		if (unit != null && unit.length()>0)
			IDataUtil.put(ic, "AttributeUnit", unit);
		IDataUtil.put(ic, "AttributeDescription", annotation.attributeDescription());
		
		Object value = null;
		// Any reflection failure, including an exception thrown inside the getter, becomes an
		// INVOKE_FAILED ServiceException carrying the attribute ID and the exception text, and it
		// aborts the whole lookup.
		try {
			value = callMethod(method, annotation);
		} catch (IllegalArgumentException e) {
			throw new ServiceException(MonitoringBundle.class,
					MonitoringBundle.INVOKE_FAILED, null,
					new String[]{annotation.attributeID(), e.toString()});
		} catch (IllegalAccessException e) {
			throw new ServiceException(MonitoringBundle.class,
					MonitoringBundle.INVOKE_FAILED, null,
					new String[]{annotation.attributeID(), e.toString()});
		} catch (InvocationTargetException e) {
			throw new ServiceException(MonitoringBundle.class,
					MonitoringBundle.INVOKE_FAILED, null,
					new String[]{annotation.attributeID(), e.toString()});
		}
		// The value is stored in its String form; a null result stays null rather than becoming
		// the text "null".
		IDataUtil.put(ic, "AttributeValue", ((value != null) ? String.valueOf(value) : null));
		logRetrievedAttribute(annotation, value);
		return attributeData;
	}

	/**
	 * Writes a debug journal entry with the builder name, the attribute ID and the value text for
	 * each attribute retrieved.
	 */
	protected void logRetrievedAttribute(MetaModelAttributeDefinition annotation, Object value) {
		JournalLogger.logDebugPlus(
				5, 1, 151,
				new String[]{getModelBuilderName(), annotation.attributeID(), String.valueOf(value)});
	}

	
	/**
	 * Candidate methods for the scan; only those whose names start with getAttribute and that
	 * carry the annotation are used.
	 */
	protected abstract Method[] getMethods();
	protected abstract String getModelBuilderName();
	/**
	 * Runs one selected method and returns its value; the three declared exceptions are the ones
	 * the record builder converts.
	 */
	protected abstract Object callMethod(Method method, MetaModelAttributeDefinition annotation) 
		throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;
	
}
