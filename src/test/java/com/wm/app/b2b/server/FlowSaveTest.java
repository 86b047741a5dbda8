package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FlowManager.saveFlow writes flow.xml through the shipped lib/flow.tmpl, and the flow loader reads it back unchanged. */
class FlowSaveTest {

	@TempDir
	static Path home;

	/**
	 * The comment and the EXIT message hold escaped entities (&amp;, &lt;, &gt;) and the MAPSET
	 * value holds quotes. A save has to write them back escaped for the reread flow to encode the
	 * same.
	 */
	static final String FLOW = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FLOW VERSION=\"3.0\" CLEANUP=\"true\">"
			+ "<COMMENT>greets &amp; tags</COMMENT>"
			+ "<MAP MODE=\"STANDALONE\"><MAPTARGET><Values version=\"2.0\"><value name=\"t\">x</value></Values></MAPTARGET>"
			+ "<MAPSET FIELD=\"/greeting;1;0\" OVERWRITE=\"true\" VARIABLES=\"true\"><DATA ENCODING=\"XMLValues\" I18N=\"true\">"
			+ "<Values version=\"2.0\"><value name=\"xml\">Hello \"%name%\"</value></Values></DATA></MAPSET>"
			+ "<MAPCOPY FROM=\"/name;1;0\" TO=\"/who;1;0\"/></MAP>"
			+ "<BRANCH SWITCH=\"/mode\"><SEQUENCE NAME=\"loud\" EXIT-ON=\"FAILURE\"><EXIT FROM=\"$flow\" SIGNAL=\"FAILURE\" FAILURE-MESSAGE=\"no &lt;way&gt;\"/></SEQUENCE></BRANCH>"
			+ "<LOOP IN-ARRAY=\"/items\" OUT-ARRAY=\"/tagged\"><MAP MODE=\"STANDALONE\"><MAPCOPY FROM=\"/items;1;0\" TO=\"/tagged;1;0\"/></MAP></LOOP>"
			+ "</FLOW>\n";

	static String coded(Values v) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XMLCoder().encode(out, v);
		return out.toString("UTF-8");
	}

	@Test
	void savedFlowLoadsBackTheSame() throws Exception {
		System.setProperty("watt.server.homeDir", home.toString());
		Server.setResources(new Resources(home.toFile(), true));
		Files.createDirectories(home.resolve("lib"));
		// saveFlow writes through lib/flow.tmpl below the server home, so the shipped template is
		// copied into the temporary home first.
		Files.copy(Path.of("home/lib/flow.tmpl"), home.resolve("lib/flow.tmpl"));
		File svcDir = home.resolve("packages/FlowPkg/ns/demo/flows/greet").toFile();
		assertTrue(svcDir.mkdirs());
		File flow = new File(svcDir, "flow.xml");
		Files.write(flow.toPath(), FLOW.getBytes(StandardCharsets.UTF_8));
		Values ndf = new Values();
		ndf.put("node_type", "service");
		ndf.put("svc_type", "flow");
		try (OutputStream out = new FileOutputStream(new File(svcDir, "node.ndf"))) {
			new XMLCoder(true).encode(out, ndf);
		}
		new InvokeState();
		NodeMaster.registerFactory("flow", new FlowServiceFactory());
		Package pkg = new Package("FlowPkg");
		pkg.setManifest(new Manifest());
		pkg.setState(new PackageState(pkg));
		FlowSvcImpl svc = (FlowSvcImpl) PackageManager.createNode(pkg, NSName.create("demo.flows:greet"), ndf);
		svc.validate();
		// The flow is captured as XMLCoder text before the save, so the reloaded flow is compared
		// by content and not by object identity.
		String before = coded(svc.getFlowRoot().getValues());

		FlowManager.saveFlow(svc);
		// A save keeps the previous flow.xml beside the new one as flow.xml.bak.
		assertTrue(new File(svcDir, "flow.xml.bak").isFile());
		FlowRoot reread = new FlowRoot(svc.loadFlow(flow));
		// On a mismatch the message shows the flow.xml that was written.
		assertEquals(before, coded(reread.getValues()), Files.readString(flow.toPath()));

		// The service runs the reread flow from here on, so these invokes test what the save
		// wrote.
		svc.setFlowRoot(reread);
		IDataCursor c = svc.baseInvoke(IDataFactory.create(new Object[][] { { "name", "Ada" }, { "items", new String[] { "a" } } })).getCursor();
		assertEquals("Hello \"Ada\"", IDataUtil.getString(c, "greeting"));
		assertArrayEquals(new String[] { "a" }, IDataUtil.getStringArray(c, "tagged"));
		// Mode "loud" reaches the EXIT step, which signals FAILURE, so the invoke has to throw.
		assertThrows(Exception.class, () -> svc.baseInvoke(IDataFactory.create(new Object[][] { { "mode", "loud" } })));
	}
}
