package com.wm.app.b2b.server.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.wm.app.b2b.server.SubsystemHome;

/**
 * The systemstats.* monitoring attributes read on the running server, from a package's Java
 * service, through the server's own query services.
 */
class SystemStatsTest {

	/**
	 * Puts each systemstats attribute into the pipeline as name and value, so they come back in
	 * the JSON body.
	 */
	private static final String SOURCE = "package stats;\n"
			+ "import com.wm.data.*;\n"
			+ "import com.wm.app.b2b.server.monitoring.MetaModelAttributeBuilder;\n"
			+ "public final class read {\n"
			+ "  public static final void attributes(IData pipeline) throws Exception {\n"
			+ "    IData[] a = MetaModelAttributeBuilder.createMetaModelAttributeBuilder(\"integrationserver90\", \"com.zallador.integrationserver\")\n"
			+ "        .getMetaModelAttributesAsData(\"systemstats.*\");\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    for (IData d : a)\n"
			+ "      IDataUtil.put(c, IDataUtil.getString(d.getCursor(), \"AttributeName\"), IDataUtil.getString(d.getCursor(), \"AttributeValue\"));\n"
			+ "    c.destroy();\n"
			+ "  }\n"
			+ "}\n";

	@RegisterExtension
	static final SubsystemHome.Running server = new SubsystemHome.Running();

	@Test
	void systemStatsAreReadOnTheRunningServer() throws Exception {
		Path pkg = SubsystemHome.writePackage(server.home, "Stats", "stats.read", SOURCE);
		Files.createDirectories(pkg.resolve("ns/stats/read/attributes"));
		// The new service gets a copy of getStats' node file as its node definition.
		Files.copy(server.home.resolve("packages/WmRoot/ns/wm/server/query/getStats/node.ndf"), pkg.resolve("ns/stats/read/attributes/node.ndf"));
		// The package is written before the server starts.
		server.start();

		HttpResponse<String> r = SubsystemHome.invoke(server.port, "Administrator:manage", "stats.read:attributes", null, null);
		assertEquals(200, r.statusCode(), r.body());
		// this request's own service thread is running
		assertTrue(r.body().matches(".*\"averageResponseTime\":\"\\d+\".*"), r.body());
		// [1-9]\d* requires a positive count with no leading zero.
		assertTrue(r.body().matches(".*\"runningServices\":\"[1-9]\\d*\".*"), r.body());
		// No service has failed on the fresh server.
		assertTrue(r.body().contains("\"serviceErrors\":\"0\""), r.body());
	}
}
