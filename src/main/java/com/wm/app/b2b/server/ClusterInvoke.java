package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.JournalLogger;

import java.util.StringTokenizer;

/**
 * Invokes pub.remote:invoke for every alias name in a configurable list.
 * 
 *  The list of alias names is stored in the system property
 *  watt.server.cluster.aliasList.
 */
public class ClusterInvoke {
		// specify the system property name which will hold CSV list of aliases
		public static final String REMOTE_ALIAS_PROPERTY = "watt.server.cluster.aliasList";
		
		
		/**
		 * Specify if the feature is enabled by checking if there are alias names
		 * to invoke
		 * 
		 * @return true if there is at least one alias name, otherwise return false
		 */
		public static boolean isFeatureEnabled() {
			
			// find the cluster alias list property 
			String list = System.getProperty(REMOTE_ALIAS_PROPERTY, null);
			
			// property needs to exist and needs to have length
			if (list == null || list.length() < 1)
				return false;
			
			// otherwise you are good to go
			return true;
		}

		/**
		 * Invokes pub.remote:invoke for each name in the alias list. This method
		 * also tags input with $clusterInvokeLock to prevent infinite recursion
		 * which would occur if other servers in the cluster turned on the
		 * cluster invoke feature
		 * 
		 * @param input
		 *            The input pipeline
		 * @param serviceName
		 *            The name of the service to invoke
		 * @return an IData object with the following fields:
		 * 				- serviceName, name of service invoked
		 * 				- output, an IData[] object of aliasName,
		 *                        		isSuccess, exceptionMsg, data
		 *                        		
		 *              or null if nothing was invoked
		 */
		public static IData invokeAll(IData input, String serviceName) {
		
			// if clusterInvokeLock is set the return null
			if (clusterInvokeLock(input))
				return null;
			
			// test if this feature is enabled on the server; if not, then 
			// return null to indicate nothing was invoked
			if (!ClusterInvoke.isFeatureEnabled()) {
				JournalLogger
						.logWarning(
								156,
								33);
				
				return null;
			}

			// if the name of the service is invalid, then return null
			if (serviceName == null || serviceName.length() < 1) {
				return null;
			}

			// get the list of alias names from system property. If the list is
			// null or has zero length then return null
			String[] aliases = getAliasList();
			if (aliases == null || aliases.length == 0) {
				// Also reached when the property holds only commas, since the tokenizer then
				// yields no aliases.
				return null;
			}

			// set the service to invoke on the remote servers
			IDataCursor inputCursor = input.getCursor();
			IDataUtil.put(inputCursor, "$service", serviceName);
			inputCursor.destroy();

			IData[] outputList = new IData[aliases.length];

			// invoke for every alias name in the list
			for (int i = 0; i < aliases.length; i++) {

				// add the alias name to the input
				ValuesEmulator.put(input, "$alias", aliases[i]);

				// create an instance to hold results
				IData outputLineItem = IDataFactory.create();
				IDataCursor outputLineItemCr = outputLineItem.getCursor();
				IDataUtil.put(outputLineItemCr, "aliasName", aliases[i]);

				// invoke against the alias name and store results
				try {

					// One alias failing is recorded in its result entry and does not stop the
					// remaining aliases.
					IData data = Service.doInvoke("pub.remote", "invoke", input);

					IDataUtil.put(outputLineItemCr, "isSuccess", "true");
					IDataUtil.put(outputLineItemCr, "exceptionMsg", null);
					// put the results into the current instance
					IDataUtil.put(outputLineItemCr, "data", data);

				} catch (Exception ex) {
					// on exception populate the disposition
					IDataUtil.put(outputLineItemCr, "isSuccess", "false");
					IDataUtil.put(outputLineItemCr, "exceptionMsg", ex
							.toString());
					IDataUtil.put(outputLineItemCr, "data", null);
				}

				outputLineItemCr.destroy();

				// done, add results to the return collection
				outputList[i] = outputLineItem;
			}

			// done, create final instance and return
			IData pipeline = IDataFactory.create();
			IDataCursor pipelineCr = pipeline.getCursor();

			IDataUtil.put(pipelineCr, "serviceName", serviceName);
			IDataUtil.put(pipelineCr, "output", outputList);

			// all done clean up
			pipelineCr.destroy();

			// done
			return pipeline;
		}

		/**
		 * Look for $clusterInvokeLock field. If field exists and is not empty,
		 * then return true. Otherwise, set field to true and return false.
		 * 
		 * @param input
		 * @return true if the input is already locked
		 */
		private static final boolean clusterInvokeLock(IData input) {
			// A non-empty lock means this pipeline came from another cluster member, so invoking
			// again would loop between servers.
			String REMOTE_LOCK = "$clusterInvokeLock";
			if (input == null)
				input = IDataFactory.create();

			// find lock field

			IDataCursor ic = input.getCursor();
			String lock = IDataUtil.getString(ic, REMOTE_LOCK);
			if (lock != null && lock.length() > 0)
				return true;

			// lock doesn't exist add it to the pipeline
			ic.insertAfter(REMOTE_LOCK, "true");
			ic.destroy();

			return false;
		}

		/**
		 * Return the alias names from the system property. Return null if the
		 * property does not exist.
		 * 
		 * @return array of alias name strings
		 */
		private static String[] getAliasList() {
			// get the system property which holds the CSV list of alias names
			String prop = System.getProperty(REMOTE_ALIAS_PROPERTY, null);

			// return null if the property does not exisit
			if (prop == null || prop.length() == 0)
				return null;

			// parse the list into individual items
			StringTokenizer st = new StringTokenizer(prop, ",");
			String aliases[] = new String[st.countTokens()];
			for (int i = 0; st.hasMoreTokens();) {
				// Names are trimmed, so "a, b" gives "a" and "b"; empty tokens between commas are
				// skipped by the tokenizer.
				aliases[i++] = st.nextToken().trim();
			}

			return ((aliases.length == 0) ? null : aliases);
		}
}
