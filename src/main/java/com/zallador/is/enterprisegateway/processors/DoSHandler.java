/*
 * Holds the gateway's denied client addresses in two collections. ipDeniedList is the permanent
 * list, saved as an IData XML document under deniedIPList in deniedIPAddressList.cnf.
 * inMemoryDeniedList is what isIPAllowed checks; it holds the permanent entries plus temporary
 * blocks, which are handed to EnterpriseGatewayUnblockIP. initialize must run before getInstance
 * returns a non-null handler. A "*" entry blocks every address.
 */
package com.zallador.is.enterprisegateway.processors;

import com.zallador.is.enterprisegateway.CIDRRange;
import com.zallador.is.enterprisegateway.EnterpriseGatewayBlockDetails;
import com.zallador.is.enterprisegateway.EnterpriseGatewayUnblockIP;
import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.filters.DenialOfServiceFilter;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Resources;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DoSHandler {
	private List<String> ipDeniedList = new ArrayList<String>();
	private HashSet<String> inMemoryDeniedList = new HashSet<String>();
	private String dosConfigFile;
	private static DoSHandler instance;
	/**
	 * The unblock worker is created and its thread started on the first temporary block. The flag
	 * is only set inside a synchronized method.
	 */
	private static EnterpriseGatewayUnblockIP unBlock;
	private static boolean unBlockIPInitialized;
	
	private DoSHandler(File rootDir) throws IOException {
		Resources resources = new Resources(rootDir, true);
		File enterpriseGatewayConfigDir = resources.getEnterpriseGatewayDir();
		StringBuilder enterpriseGatewayDirBasePath = new StringBuilder();
		String FILE_SEPARATOR = System.getProperty("file.separator");
		// The config path is the enterprise gateway directory, the platform file separator, and
		// then the file name.
		dosConfigFile = enterpriseGatewayDirBasePath.append(enterpriseGatewayConfigDir).append(FILE_SEPARATOR).append("deniedIPAddressList.cnf").toString();
		File configFile = new File(dosConfigFile);
		if (EnterpriseGatewayUtil.checkFileExistence(configFile)) {
			loadIPDeniedList(configFile);
		}
	}

	/**
	 * Synchronized so concurrent callers create one handler. Any later call, even with a different
	 * rootDir, is ignored.
	 */
	public static synchronized void initialize(File rootDir) throws IOException {
		if (instance == null) {
			instance = new DoSHandler(rootDir);
		}
	}

	public static DoSHandler getInstance() {
		return instance;
	}

	/**
	 * Each entry in the file's deniedIPList string array is added to both collections, so
	 * permanent denials are enforced right after startup.
	 */
	private void loadIPDeniedList(File configFile) throws IOException {
		IDataXMLCoder coder = new IDataXMLCoder();
		IData oIData = null;
		if (EnterpriseGatewayUtil.checkFileExistence(configFile)) {
			oIData = coder.readFromFile(configFile);
		}
		IDataMap map = new IDataMap(oIData);
		Object object = map.get("deniedIPList");
		String[] denyIPList = (String[]) object;
		
		for (String deniedIP : denyIPList) {
			
			this.ipDeniedList.add(deniedIP);
			this.inMemoryDeniedList.add(deniedIP);
		}
	}

	/**
	 * Writes only ipDeniedList, so temporary blocks are never saved. The file is created first if
	 * it does not exist.
	 */
	private void saveConfiguration() throws IOException {
		IDataMap map = new IDataMap();
		String[] deniedIPList = this.ipDeniedList
				.toArray(new String[this.ipDeniedList.size()]);
		map.put("deniedIPList", deniedIPList);
		IDataXMLCoder coder = new IDataXMLCoder();
		File configFile = new File(dosConfigFile);
		if (!EnterpriseGatewayUtil.checkFileExistence(configFile)) {
			configFile.createNewFile();
		}
		coder.writeToFile(configFile, map.getIData());
	}

	/**
	 * Returns a snapshot of the in-memory set, temporary blocks included.
	 */
	public IData getIPDeniedList() {
		IDataMap map = new IDataMap();
		String[] deniedIPList = this.inMemoryDeniedList
				.toArray(new String[this.inMemoryDeniedList.size()]);
		map.put("deniedIPList", deniedIPList);
		return map.getIData();
	}

	/**
	 * Removes the address from memory only; a permanent entry still stays in the file and comes
	 * back on the next load.
	 */
	public synchronized boolean removeBlockedIPAddress(String ipAddress) {
		return this.inMemoryDeniedList.remove(ipAddress);
	}

	/**
	 * Removes the address from both collections and rewrites the file. The security log entry is
	 * written even when the address was not present.
	 */
	public synchronized boolean removeDeniedIPAddress(String ipAddress)
			throws IOException {
		boolean res = this.inMemoryDeniedList.remove(ipAddress);
		this.ipDeniedList.remove(ipAddress);
		saveConfiguration();

		EnterpriseGatewayUtil.doSecurityLogging("330", "SUCCESS", new Object[] { ipAddress });

		return res;
	}

	/**
	 * deny=true adds the address permanently and saves the file. deny=false only blocks it in
	 * memory and queues an unblock request that uses the filter's block interval and limitBy
	 * setting.
	 */
	public synchronized void addIPAddressToDenyList(DenialOfServiceFilter filter, String ipAddress, boolean deny)
			throws IOException {
		this.inMemoryDeniedList.add(ipAddress);
		if (deny) {
			this.ipDeniedList.add(ipAddress);
			saveConfiguration();
		} else {
			if (!unBlockIPInitialized) {
				unBlock = EnterpriseGatewayUnblockIP.getInstance();
				new Thread(unBlock).start();
				unBlockIPInitialized = true;
			}
			unBlock.unBlockRequest(new EnterpriseGatewayBlockDetails(filter.getBlockInterval(), ipAddress, filter.getLimitBy()));
		}
	}

	public synchronized boolean isIPAllowed(String hostAddress) {
		return ! (this.inMemoryDeniedList.contains(hostAddress) || this.inMemoryDeniedList.contains("*"));
	}
	
	/**
	 * Returns true as soon as one configured CIDR range contains the address; an empty range set
	 * returns false.
	 */
	public boolean isIPTrusted(String hostAddr, DenialOfServiceFilter dosGlobalFilter) throws UnknownHostException {
		HashSet<CIDRRange> trustedIPRangeSet = dosGlobalFilter.getTrustedIPRangeSet();
		
		for (CIDRRange range : trustedIPRangeSet) {
			if (range.isInRange(hostAddr)) {
				return true;
			}
		}
		
		return false;
	}
}
