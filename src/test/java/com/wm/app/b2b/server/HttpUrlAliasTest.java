package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.data.IDataFactory;

import wm.server.httpUrlAlias;

/** URL aliases changed through the wm.server.httpUrlAlias services. */
class HttpUrlAliasTest {

	@TempDir
	File home;

	@Test
	void anUpdateWhoseNewAliasCannotBeSavedKeepsTheOldAlias() throws Exception {
		Server.setResources(new Resources(home, true));
		httpUrlAlias.addAlias(IDataFactory.create(new Object[][] {
				{ "alias", "orders" }, { "urlPath", "Orders/index.html" }, { "association", "0" } }));
		// the new alias is missing
		assertThrows(ServiceException.class, () -> httpUrlAlias.updateAlias(IDataFactory.create(new Object[][] {
				{ "oldAlias", "orders" }, { "urlPath", "Orders/new.html" }, { "association", "0" } })));
		assertEquals("Orders/index.html", URLAliasAdmin.resolveUrlAlias("orders", 80));
	}
}
