/*
 * Supplies the server monitoring attributes that MetaModelAttributeBuilder gathers. Each public
 * no-argument getAttribute method that carries a MetaModelAttributeDefinition annotation yields
 * one attribute. Three of the getters run a server query service through Service.doInvoke with an
 * empty input and read one key from its output. One reads the statistics counter directly, and two
 * return fixed strings. The base class finds the getters through the cached methods array and runs
 * each one through callMethod.
 */
package com.wm.app.b2b.server.monitoring;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IntegrationServerAttributeBuilderImpl extends
		MetaModelAttributeBuilder {
	
	/**
	 * Captured once when the class loads. getMethods lists only public methods, inherited ones
	 * included, so a getter must be public to be found.
	 */
	private static final Method[] methods = IntegrationServerAttributeBuilderImpl.class.getMethods();
	protected static final String _modelBuilderName = "integrationserver";  //$NON-NLS-1$
	
	/**
	 * The only getter here that declares a unit, so only its record gains an AttributeUnit entry.
	 */
	@MetaModelAttributeDefinition(attributeID = "serverstats.serverStartTime", 
			attributeName = "serverStartTime",
			attributeType = "Date",
			attributeUnit = "time",
			attributeDescription = "serverStartTime")
	public String getAttributeISServerStatsStartTime() throws Exception{
		
		
		IData input = IDataFactory.create();
		IData output = null;
		
		output = Service.doInvoke("wm.server.query", "getSystemAttributes", input);
	    
		String startTime = null;
		
		// A null service output leaves the result null, and the base class then stores a null
		// AttributeValue.
		if (output != null){
		       IDataCursor ic = output.getCursor();    	 
		       startTime = IDataUtil.getString(ic, "startTime");     
	
		       ic.destroy();
		}    
		
		return startTime;
	}
	

	@MetaModelAttributeDefinition(attributeID = "systemstats.averageResponseTime", 
			attributeName = "averageResponseTime",
			attributeType = "Integer")
	public String getAttributeAverageResponseTimeKPI() throws Exception{
		

		IData input = IDataFactory.create();
		IData output = null;
		
		output = Service.doInvoke("wm.server.query", "getStats", input);
		
		String reqAvg = null;
		
		if (output != null){
		       IDataCursor ic = output.getCursor();    	 
		       reqAvg  = IDataUtil.getString(ic, "reqAvg");     
		       ic.destroy();
		}    
		
		return reqAvg;
	}
	

	@MetaModelAttributeDefinition(attributeID = "systemstats.runningServices", 
			attributeName = "runningServices",
			attributeType = "Integer")
	public String getAttributeRunningServicesKPI() throws Exception{
		  
		IData input = IDataFactory.create();
		IData output = null;
		
		output = Service.doInvoke("wm.server.query", "getThreadList", input);

		// count the threads that have a start time, i.e. are running a service
		int threadCount = 0;		
		// Counts the threads whose startedat value is non-empty. For three threads of which two
		// have a start time, the result is "2"; with a null output the count stays 0.
		if (output != null){
		       IDataCursor ic = output.getCursor();    
	
		       IData[] threadsData  = IDataUtil.getIDataArray(ic, "threads");
		       
		       for (IData threadInfo : threadsData) {
		    	   ic = threadInfo.getCursor();
				   String startedAt = IDataUtil.getNonEmptyString(ic, "startedat");
				   if (startedAt !=null){
					   threadCount ++;
				   }
		       }
		}
		return String.valueOf(threadCount);
	}
	

	@MetaModelAttributeDefinition(attributeID = "systemstats.serviceErrors", 
			attributeName = "serviceErrors",
			attributeType = "Integer",
			attributeDescription = "Get the number of service errors that occurred in that last one minute.")
	public String getAttributeServerErrorsKPI() throws Exception{
		
		// Reads the count directly from the statistics module instead of invoking a service.
		int serviceErrors = Statistics.getServiceErrCountForLastMinute();
		return String.valueOf(serviceErrors);
		
	}

	@MetaModelAttributeDefinition(attributeID = "test.other1", 
			attributeName = "other1",
			attributeType = "String",
			attributeDescription = "some other value")
	public String getAttributeOtherOther1(){
		return "abc"; //$NON-NLS-1$
	}
	
	/**
	 * This ID has no dot, so a lookup such as "test.*" misses it and only "*" or the exact text
	 * "other2" returns it, whereas "test.other1" above does match "test.*".
	 */
	@MetaModelAttributeDefinition(attributeID = "other2", 
			attributeName = "other2",
			attributeType = "String",
			attributeDescription = "some other value2")
	public String getAttributeOther2(){
		return "cba"; //$NON-NLS-1$
	}
	protected String getModelBuilderName(){
		return _modelBuilderName;
	}
	
	protected Method[] getMethods(){
		return methods;
	}
	
	protected Object callMethod(Method method,
			MetaModelAttributeDefinition annotation) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// Invokes the getter on a new instance each time and passes no arguments. Getters must
		// therefore take no parameters and cannot rely on state kept between calls.
		return method.invoke(new IntegrationServerAttributeBuilderImpl(), empty);
	}
}
