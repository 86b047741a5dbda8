package com.zallador.is.enterprisegateway.processors;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.filters.SqlInjectionFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentInfo;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.data.IDataCursor;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.WMDocumentException;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.i18n.MessageFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * SQL injection filter processor extension for 
 * webMethods Enterprise Gateway Server.
 */
public class SqlInjectionFilterProcessor implements EnterpriseGatewayFilterProcessor
{
	/**
	 * Single shared instance; the class holds no per-request fields, so one object serves every
	 * request.
	 */
	private static SqlInjectionFilterProcessor instance = new SqlInjectionFilterProcessor();
	
	/**
	 * Get class instance.
	 * 
	 * @return SqlInjectionFilterProcessor object
	 */
	public static SqlInjectionFilterProcessor getInstance()
	{
		// Always returns the same eagerly created instance, never null.
		return instance;
	}	

	/**
	 * Validate the request URL query and the request payload for SQL injection.
	 * 
	 * @param httpState HTTP State holding HTTP request data  
	 * @param filter SQL injection filter parameters
	 * @param failAlertOption failure alert option and notification configuration
	 * @param internalRequestHeader internal request header.
	 * 
	 * @exception EnterpriseGatewayException general exception  
	 */
	@Override
	public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert failAlertOption, HttpHeader internalRequestHeader)   
		throws EnterpriseGatewayException
	{		
		// Facility 149 matches the message bundles; the debug entry logged below is message 149.4,
		// "Processing Enterprise Gateway rule filter".
		if (JournalLogger.isLogEnabled(149, 5)) 
		{
			// The filter name fills placeholder {0} of message 149.4.
			JournalLogger.logDebugPlus(
					4
					, 149
					, new Object[] { filter.getName() }
					);                
		}
						
		// Get instance of SQL injection protection
		SqlInjectionFilter sqlInjectFilter = (SqlInjectionFilter) filter;
		
		//Create list of parameters for SQL injection protection
		List <String>paramsList = new ArrayList<String>(0);
		
		//If parameters are specified, then add to parameters list
		if (sqlInjectFilter.getSQLInjectionParameters().trim().length() > 0)
		{
			//Parameter is comma separated, so add to parameters list after splitting on comma
			paramsList = Arrays.asList(sqlInjectFilter.getSQLInjectionParameters().split(","));	
		}
				
		//Database-specific SQL injection protection is enabled, validate URL parameters
		if (sqlInjectFilter.isDBSQLInjectionEnabled() && httpState.getHttpRequestUrlQuery() != null) 
		{
			// Any failure here, including an unsupported encoding or a malformed escape, surfaces
			// as one EnterpriseGatewayException carrying only the message text.
			try
			{
				//Fetch URL parameters; names and values are decoded after splitting
				String params = httpState.getHttpRequestUrlQuery();
				
				//Check for infected parameters
				validateParameters(filter, failAlertOption, sqlInjectFilter, paramsList, params.split("&"));	 				
			
			} catch (Exception e)
			{
				
				//Propagate exception
				throw new EnterpriseGatewayException(e.getLocalizedMessage());			
			}
			
		}
		
		//Check if content processing is required
		if (sqlInjectFilter.isContentProcessRequired())
		{
			// Only IOException is wrapped here; runtime exceptions from the content handler or
			// casts pass through unchanged.
			try {
				//Clone the stream to read the payload 
				//and revert to its original state after read
				InputStream clonedStream;
				// Reading the clone leaves the original request stream in place for later
				// forwarding; -1L is passed as the length limit.
				clonedStream = httpState.getInStream().getClonedStream(-1L);
				
				// A null clone means no payload is checked and the method returns without error.
				if (clonedStream != null)
				{
					// Later steps call toLowerCase on this value, so a null content type from
					// ContentInfo would throw there.
					String contentType = null;
					
					//Fetch request header 
					HttpHeader header = httpState.getReqHdr();
					
					//Fetch invoke state 
					InvokeState invokeState = InvokeState.getCurrentState();
								
					//Fetch content info from invoke state
					ContentInfo cInfo = invokeState.getContentInfo();
			
					// Falls back to the raw Content-Type header when the invoke state carries no
					// content info; a missing header gives a ContentInfo built from null.
					if (cInfo == null)
					{
						//Create content info from request body content type
						cInfo = new ContentInfo(header.getFieldValue("Content-Type"));	
					}
					
					//Fetch content type
					contentType = cInfo.getContentType(); 
					
					//Fetch relevant content handler from webMethods server API
					ContentHandler cHandler = ServerAPI.getContentHandler(contentType);
					
					//Standard SQL injection protection is enabled and payload is XML or SOAP
					if(sqlInjectFilter.isStdSQLInjectionEnabled() && (contentType.toLowerCase().contains("xml") || contentType.toLowerCase().contains("soap")))
					{
						//Fetch input values from the payload
						Values paramValues = cHandler.getInputValues(clonedStream, InvokeState.getCurrentState());
							
						//Validate nodes for SQL attacks
						validateXMLNode(filter, failAlertOption, sqlInjectFilter, paramValues);
					
					} else if (sqlInjectFilter.isDBSQLInjectionEnabled() && !contentType.toLowerCase().contains("xml") && !contentType.toLowerCase().contains("soap"))
					{
						//Database-specific SQL injection protection is enabled and payload is not XML or SOAP
						
						StringWriter writer = new StringWriter();
						// The body is read as UTF-8 regardless of any charset in the content type.
						IOUtils.copy(clonedStream, writer, "UTF-8");
						
						//Get scanned input from writer
						String inputParameters = writer.toString();
						
						//Escape stray percent signs and plus signs so that decoding keeps them as they are
						inputParameters = inputParameters.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
						// A literal plus would otherwise decode to a space and hide it from the
						// check; for example "a+b" becomes "a%2Bb" and decodes back to "a+b".
						inputParameters = inputParameters.replaceAll("\\+", "%2B");
						
						//Input parameters; names and values are decoded after splitting
						String params = inputParameters;
						
						//Check for infected parameters
						validateParameters(filter, failAlertOption, sqlInjectFilter, paramsList, params.split("&"));
					}			
				}
			 
			} catch (IOException e)
			{
				//Propagate IO exception
				throw new EnterpriseGatewayException(e);			
			}		
		}
	}

	/**
	 * Validate URL parameters for SQL injection on configured database.
	 * 
	 * @param filter EnterpriseGatewayFilter object instance
	 * @param failAlertOption EnterpriseGatewayAlert object instance
	 * @param sqlInjectFilter SqlInjectionFilter object instance 
	 * @param paramsList List containing the names of the parameters to check
	 * @param urlParams String array containing request URL parameters
	 * 
	 * @exception EnterpriseGatewayException general exception
	 */
	private void validateParameters(
			EnterpriseGatewayFilter filter, 
			EnterpriseGatewayAlert failAlertOption, 
			SqlInjectionFilter sqlInjectFilter,
			List <String>paramsList, 
			String [] urlParams) 
	throws EnterpriseGatewayException 
	{
		//Iterate through each URL parameter to obtain name and value
		for (String urlParameter : urlParams) 
		{
			//Initialize parameter name and value
			String paramKey = "";
			// Both stay empty when absent, so "x" checks key "" and value "x", and "x=" checks key
			// "x" and an empty value.
			String paramValue = "";
			
			//If equals sign is found, then store parameter name in a string
			if (urlParameter.indexOf('=') > -1) 
			{
				//Initialize parameter key string
				paramKey = urlParameter.substring(0, urlParameter.indexOf('='));
			}
			
			//If equals sign is not last character, then store parameter value in a string
			if (urlParameter.indexOf('=') < urlParameter.length() - 1) 
			{
				//Initialize parameter value string
				paramValue = urlParameter.substring(urlParameter.indexOf('=') + 1);
			}
			
			//Decode parameter name and value
			try
			{
				paramKey = URLDecoder.decode(paramKey, "UTF-8");
				paramValue = URLDecoder.decode(paramValue, "UTF-8");
			} catch (UnsupportedEncodingException e)
			{
				throw new EnterpriseGatewayException(e);
			}
			
			//If list of parameters is empty or parameter is found in list then only apply protection
			if (paramsList.size() == 0 || paramsList.contains(paramKey)) 
			{
				//Validate parameter value
				switch (sqlInjectFilter.getSQLInjectionDB()) 
				{
					//Validate parameter for Oracle database
					case ORACLE:			
						//If parameter value is vulnerable to SQL injection then depending on 
						//alert option raise exception or send alert
						if (!EnterpriseGatewayUtil.validateSqlInjectionforOracle(paramValue)) 
						{
							//Format failure message
							String failureMessage = MessageFormatter.format(BundleUtil.getString(
							bundle, "149.25"), new Object[] { sqlInjectFilter.getSQLInjectionDB()
							});
					
							//Process filter error                	
							EnterpriseGatewayUtil.processError(filter, failureMessage, failAlertOption);
						}
						// Each database case ends with a break so only the configured database's
						// rule runs for a parameter.
						break;
					
					//Validate parameter for DB2 database
					case DB2:
						// Same failure message 149.25 as the other databases, naming the
						// configured database.
						if (!EnterpriseGatewayUtil.validateSqlInjectionforDB2(paramValue)) 
						{
							//Format failure message
							String failureMessage = MessageFormatter.format(BundleUtil.getString(
									bundle, "149.25"), new Object[] { sqlInjectFilter.getSQLInjectionDB()
										});
									
							//Process filter error                	
							EnterpriseGatewayUtil.processError(filter, failureMessage, failAlertOption);
						}
						// Ends the DB2 case.
						break;
						
					//Validate parameter for MySQL database
					case MYSQL:
						// MySQL uses the same message and error handling as the other cases.
						if (!EnterpriseGatewayUtil.validateSqlInjectionforMySql(paramValue)) 
						{
							//Format failure message
							String failureMessage = MessageFormatter.format(BundleUtil.getString(
									bundle, "149.25"), new Object[] { sqlInjectFilter.getSQLInjectionDB()
										});
									
							//Process filter error                	
							EnterpriseGatewayUtil.processError(filter, failureMessage, failAlertOption);
						}
						// Ends the MySQL case.
						break;
					
					//Validate parameter for SQL server
					case SQL_SERVER:
						// An unmatched enum value falls out of the switch and the parameter passes
						// unchecked.
						if (!EnterpriseGatewayUtil.validateSqlInjectionforSqlServer(paramValue)) 
						{
							//Format failure message
							String failureMessage = MessageFormatter.format(BundleUtil.getString(
								bundle, "149.25"), new Object[] { sqlInjectFilter.getSQLInjectionDB()
									});
								
							//Process filter error                	
							EnterpriseGatewayUtil.processError(filter, failureMessage, failAlertOption);
						}
						// processError decides whether a failure throws or only alerts, so later
						// parameters may still be checked.
						break;
					}
				}								
			}	
	}
	
	/**
	 * Validate XML, SOAP body or SOAP header for SQL injection.
	 * 
	 * @param filter EnterpriseGatewayFilter instance
	 * @param failAlertOption EnterpriseGatewayAlert instance
	 * @param sqlInjectFilter SqlInjectionFilter instance
	 * @param params Values object instance containing the payload
	 * 
	 * @exception EnterpriseGatewayException general exception
	 */
	private void validateXMLNode
		(
				EnterpriseGatewayFilter filter, 
				EnterpriseGatewayAlert failAlertOption, 
				SqlInjectionFilter sqlInjectFilter,
				Values params
	   )
		throws EnterpriseGatewayException 
	{
		//Check if node is passed in
		if (params == null)
		{
			// No input values means there is nothing to scan and the request passes this check.
			return;
		}
		
		//Fetch cursor to iterate through parameters
		IDataCursor paramsCursor = params.getCursor();
		
		//Initialize payload document
		Document paramValue = null;
		
		//Iterate through cursor to find parameters of interest
		while(paramsCursor.next())
		{
			//Fetch parameter name
			String paramKey = paramsCursor.getKey();
		
			//Handle XML payload
			if("node".equals(paramKey))
			{
				//Cast parameter value to webMethods XML document type
				paramValue = (Document) paramsCursor.getValue();
			}
									
			//Handle SOAP payload			
			if("soapRequestData".equals(paramKey))
			{
				//Cast parameter value to SOAP message
				SOAPMessage soapMessage = (SOAPMessage)paramsCursor.getValue();
					
				//SOAP message is not null
				if (soapMessage != null)
				{
					//get document
					paramValue = soapMessage.getDocument();
				}				
			}	
			
			// paramValue keeps its last document across keys, so once set it is checked again on
			// each later cursor entry.
			try
			{
				//Check if parameter value is not null and it contains SQL injection codes
				if(paramValue != null && !EnterpriseGatewayUtil.validateStandardSqlInjectionforXML(paramValue.getText()))
				{
					//Format failure message
					String failureMessage = MessageFormatter.format(BundleUtil.getString(
																					 bundle, "149.26"));
					
					//Process Filter error                	
					EnterpriseGatewayUtil.processError(filter, failureMessage, failAlertOption);					
				}			
			} catch (WMDocumentException e)
			{
				//Propagate document exception
				throw new EnterpriseGatewayException(e);			
			}
		}			
	}
}
