package com.zallador.is.enterprisegateway;

import static org.junit.jupiter.api.Assertions.*;

import com.zallador.is.enterprisegateway.filters.DenialOfServiceFilter;
import com.zallador.is.enterprisegateway.processors.DoSHandler;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Temporary denial-of-service blocks, lifted by the unblock worker when their interval ends. */
class EnterpriseGatewayUnblockIPTest {
	@TempDir
	static Path home;

	@Test
	void aBlockDueBeforeThePendingOneIsLiftedWhenItsIntervalEnds() throws Exception {
		DoSHandler.initialize(home.toFile());
		DoSHandler dos = DoSHandler.getInstance();
		DenialOfServiceFilter perIP = new DenialOfServiceFilter("DoSFilter", null);
		perIP.setLimitBy("IP");
		perIP.setBlockInterval(60);
		dos.addIPAddressToDenyList(perIP, "127.0.0.2", false);
		Thread.sleep(500); // the worker has the hour-long block in hand
		// a global block of one minute that began a minute ago
		EnterpriseGatewayBlockDetails global = new EnterpriseGatewayBlockDetails(1, "*", EnterpriseGatewayConstants.GLOBALIP);
		global.entryTime -= 60 * 1000;
		DenialOfServiceFilter all = new DenialOfServiceFilter("DoSFilter", null);
		all.setLimitBy(EnterpriseGatewayConstants.GLOBALIP);
		all.setBlockInterval(1);
		synchronized (dos) { // the worker lifts a block only once it is on the deny list
			EnterpriseGatewayUnblockIP.getInstance().unBlockRequest(global);
			dos.addIPAddressToDenyList(all, "*", false);
		}
		for (int i = 0; i < 50 && !dos.isIPAllowed("127.0.0.3"); i++) {
			Thread.sleep(100);
		}
		assertTrue(dos.isIPAllowed("127.0.0.3"));
		assertFalse(dos.isIPAllowed("127.0.0.2"));
	}
}
