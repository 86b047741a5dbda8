package com.wm.app.b2b.server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import java.util.function.Consumer;

import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.FileUtil;
import com.wm.util.JournalLogger;
import com.wm.util.ServerProperties;

/**
 * Test support for the messaging tests: the first steps of Server.run (home directory,
 * server.cnf, journal) on a temporary home, then the subsystem inits in Server.run's order up
 * to the invoke manager, so services can be registered and invoked.
 */
public final class MessagingHome {

	private MessagingHome() {
	}

	public static void boot(File home) throws Exception {
		System.setProperty("watt.server.homeDir", home.getAbsolutePath());
		System.setProperties(new ServerProperties(System.getProperties()));
		Config.setProperty("watt.server", "true");
		Resources res = new Resources(home.getAbsolutePath(), true);
		Server.setResources(res);
		res.getWorkDir().mkdirs();
		FileUtil.setWorkDir(res.getWorkDir());
		Server.loadConfiguration();
		// Embedded Derby databases are created under the home's db folder.
		System.setProperty("derby.system.home", new File(home, "db").getAbsolutePath());
		Scheduler.init();
		Server.checkProperties();
		Config.setupSystemProperties();
		JournalLog.init(new String[0]);
		JournalLogger.init(JournalLog.newProducer(), JournalLog.getHandler(), Server.getConfDir());
		// Set up before the repository configuration, which takes the outbound password manager.
		OutboundPasswordAdministrator.init();
		// the repository and the client side queue stores go to the home, not the working directory
		RepositoryConfigFile repo = new RepositoryConfigFile(OutboundPasswordManager.getPasswordManager());
		repo.setDbGroupParm(new File(home, "WmRepository4").getAbsolutePath());
		repo.save();
		System.setProperty("lwq.store.dir", new File(home, "lwq").getAbsolutePath());
		// These follow Server.run's order. The invoke manager comes last, after the services and
		// ACLs it depends on.
		new RepositoryManagerImpl();
		Statistics.init();
		ThreadManager.init();
		UserManager.init();
		ACLManager.init();
		ServiceManager.init();
		InvokeManager.init();
	}

	/**
	 * The document history of exactly-once processing (the functional alias DocumentHistory) on an
	 * in-memory embedded database of the name given; returns the home's embedded driver alias file.
	 */
	public static Path installHistoryPool(File home, String database) throws Exception {
		// The shipped embedded driver alias is copied from the template home, and the pool uses an
		// in-memory database. Each test gets a fresh store by using a name of its own.
		Path driver = home.toPath().resolve("config/jdbc/driver/Embedded Database Driver.xml");
		Files.createDirectories(driver.getParent());
		Files.copy(Path.of("home/config/jdbc/driver/Embedded Database Driver.xml"), driver);
		SubsystemHome.installJdbcPool(home, "Embedded Database Driver", "History Pool",
				"jdbc:derby:memory:" + database + ";create=true", "DocumentHistory");
		return driver;
	}

	/** The end of Server.run: the server is running and threads waiting for the startup go on. */
	public static void started() throws Exception {
		// setRunning(true) comes before notifyForStartup, as at the end of Server.run. Both are
		// private, hence the reflection.
		for (String m : new String[] { "setRunning", "notifyForStartup" }) {
			java.lang.reflect.Method x = m.equals("setRunning") ? Server.class.getDeclaredMethod(m, boolean.class)
					: Server.class.getDeclaredMethod(m);
			x.setAccessible(true);
			if (m.equals("setRunning"))
				x.invoke(null, true);
			else
				x.invoke(null);
		}
	}

	/** A document of the given keys and values. */
	public static IData data(Object... kv) {
		// kv holds keys and values in turn. An odd count throws on the missing value.
		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		for (int i = 0; i < kv.length; i += 2)
			IDataUtil.put(c, (String) kv[i], kv[i + 1]);
		c.destroy();
		return d;
	}

	/** Registers a service that hands its pipeline to the sink, as package loading puts services. */
	public static NSName register(String name, Consumer<IData> sink) {
		NSName n = NSName.create(name);
		// The Values overload passes on to the IData one, so the sink sees the pipeline whichever
		// form the invoke uses.
		BaseService svc = new BaseService(new Package("MsgTest"), n, NSServiceType.create("java", "default")) {
			public Values baseInvoke(Values pipe) throws Exception {
				return Values.use(baseInvoke((IData) pipe));
			}

			public IData baseInvoke(IData pipe) {
				sink.accept(pipe);
				// The pipeline is returned as it came, after the sink has seen it.
				return pipe;
			}
		};
		// Putting the node into the current namespace is what lets it be invoked by name.
		Namespace.current().putNode(svc);
		return n;
	}
}
