package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A flow service of a package, made from its node.ndf and flow.xml as the package loader does, run against pipelines. */
class FlowServiceTest {
	@TempDir
	static Path home;
	static FlowSvcImpl svc;

	/**
	 * Builds a MAPSET that sets the field to the value. The tests show %name% in the value
	 * replaced from the pipeline, since VARIABLES is true.
	 */
	static String set(String field, String value) {
		return "<MAPSET FIELD=\"" + field + "\" OVERWRITE=\"true\" VARIABLES=\"true\"><DATA ENCODING=\"XMLValues\" I18N=\"true\">"
				+ "<Values version=\"2.0\"><value name=\"xml\">" + value + "</value></Values></DATA></MAPSET>";
	}

	/**
	 * The branch label "loud" matches the mode, $null serves a missing mode and $default serves
	 * any other mode. The loop writes one "#" entry to tagged per item.
	 */
	static final String FLOW = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FLOW VERSION=\"3.0\" CLEANUP=\"true\">"
			+ "<MAP MODE=\"STANDALONE\">" + set("/greeting;1;0", "Hello %name%")
			+ "<MAPCOPY FROM=\"/name;1;0\" TO=\"/who;1;0\"/></MAP>"
			+ "<BRANCH SWITCH=\"/mode\">"
			+ "<SEQUENCE NAME=\"loud\"><MAP MODE=\"STANDALONE\">" + set("/result;1;0", "LOUD") + "</MAP></SEQUENCE>"
			+ "<SEQUENCE NAME=\"$null\"><MAP MODE=\"STANDALONE\">" + set("/result;1;0", "none") + "</MAP></SEQUENCE>"
			+ "<SEQUENCE NAME=\"$default\"><MAP MODE=\"STANDALONE\">" + set("/result;1;0", "other") + "</MAP></SEQUENCE>"
			+ "</BRANCH>"
			+ "<LOOP IN-ARRAY=\"/items\" OUT-ARRAY=\"/tagged\"><MAP MODE=\"STANDALONE\">" + set("/tagged;1;0", "#%items%")
			+ "</MAP></LOOP>"
			+ "</FLOW>\n";

	@BeforeAll
	static void loadPackage() throws Exception {
		System.setProperty("watt.server.homeDir", home.toString());
		Server.setResources(new Resources(home.toFile(), true));
		File svcDir = home.resolve("packages/FlowPkg/ns/demo/flows/greet").toFile();
		assertTrue(svcDir.mkdirs());
		Files.write(new File(svcDir, "flow.xml").toPath(), FLOW.getBytes(StandardCharsets.UTF_8));
		Values ndf = new Values();
		ndf.put("node_type", "service");
		ndf.put("svc_type", "flow");
		try (OutputStream out = new FileOutputStream(new File(svcDir, "node.ndf"))) {
			new XMLCoder(true).encode(out, ndf);
		}
		new InvokeState();
		NodeMaster.registerFactory("flow", new FlowServiceFactory()); // as PackageManager.init registers it
		Package pkg = new Package("FlowPkg");
		NSName name = NSName.create("demo.flows:greet");
		// The description is read back from the package's store, from the node.ndf written above,
		// as the package loader does.
		NSNode node = PackageManager.createNode(pkg, name, Values.use(pkg.getStore().getDescription(name)));
		assertTrue(node instanceof FlowSvcImpl, String.valueOf(node));
		svc = (FlowSvcImpl) node;
	}

	/**
	 * kv holds keys and values in turn. An odd count throws on the missing value, and insertAfter
	 * keeps the order given.
	 */
	static IData run(Object... kv) throws Exception {
		IData pipe = IDataFactory.create();
		IDataCursor c = pipe.getCursor();
		for (int i = 0; i < kv.length; i += 2) {
			c.insertAfter((String) kv[i], kv[i + 1]);
		}
		// The cursor is released before the pipeline goes to the service.
		c.destroy();
		return svc.baseInvoke(pipe);
	}

	@Test
	void flowMapsBranchesAndLoops() throws Exception {
		IData out = run("name", "Ada", "mode", "loud", "items", new String[] { "a", "b" });
		IDataCursor c = out.getCursor();
		assertEquals("Hello Ada", IDataUtil.getString(c, "greeting"));
		assertEquals("Ada", IDataUtil.getString(c, "who"));
		assertEquals("LOUD", IDataUtil.getString(c, "result"));
		assertArrayEquals(new String[] { "#a", "#b" }, IDataUtil.getStringArray(c, "tagged"));
		// The loop reads items and leaves the input array as it was.
		assertArrayEquals(new String[] { "a", "b" }, IDataUtil.getStringArray(c, "items"));
	}

	@Test
	void loopLeavesAListInputAList() throws Exception {
		// A java.util.List input is looped over too, and it stays a List afterwards instead of
		// being turned into an array.
		IData out = run("mode", "loud", "items", new java.util.ArrayList<String>(java.util.List.of("a", "b")));
		assertEquals(java.util.List.of("a", "b"), IDataUtil.get(out.getCursor(), "items"));
	}

	@Test
	void branchFallsToNullAndDefaultLabels() throws Exception {
		// No mode at all takes the $null label. A mode that matches no label ("quiet") takes
		// $default.
		assertEquals("none", IDataUtil.getString(run("name", "x").getCursor(), "result"));
		assertEquals("other", IDataUtil.getString(run("name", "x", "mode", "quiet").getCursor(), "result"));
		// a loop over a value that is no list fails the service
		assertThrows(Exception.class, () -> run("mode", "loud", "items", IDataFactory.create()));
		// a flow service whose flow.xml is gone fails to set up
		Package pkg = new Package("FlowPkg");
		NSName gone = NSName.create("demo.flows:gone");
		Values ndf = new Values();
		ndf.put("svc_type", "flow");
		// This node has no flow.xml and no node_type. Creating it still succeeds, and the missing
		// flow only shows up as a ServiceSetupException at invoke time.
		FlowSvcImpl broken = (FlowSvcImpl) PackageManager.createNode(pkg, gone, ndf);
		assertThrows(ServiceSetupException.class, () -> broken.baseInvoke(IDataFactory.create()));
	}
}
