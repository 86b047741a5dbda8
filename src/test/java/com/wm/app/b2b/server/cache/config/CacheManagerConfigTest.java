package com.wm.app.b2b.server.cache.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.CacheManager;
import com.wm.app.b2b.server.SubsystemHome;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Values;

/**
 * The order matters: test 2 leaves broken files in config/Caching and a failed init behind.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CacheManagerConfigTest {

	@TempDir
	static Path root;
	static File home;

	@BeforeAll
	static void start() throws Exception {
		// Audit logging is started before the cache configuration, which comes before the
		// CacheManager.
		home = SubsystemHome.start(root);
		AuditLogManager.init();
		assertTrue(CacheManagerConfig.init());
		CacheManager.init();
	}

	/** A service's results are kept in the service-results cache of config/Caching and served from there. */
	@Test
	@Order(1)
	void serviceResultsAreServedFromEhcache() throws Exception {
		assertNotNull(CacheManagerConfig.getCacheManager(ServiceResultsCacheConfig.CACHE_MGR_NAME));
		Counting svc = new Counting();
		ServerCache.enableCache(svc.getNSName(), 5);
		IData first = CacheManager.invoke(svc, IDataFactory.create(), false);
		IData second = CacheManager.invoke(svc, IDataFactory.create(), false);
		// The second call is answered from the cache, so the service ran once and both results
		// carry "run 1".
		assertEquals(1, svc.calls);
		assertEquals("run 1", IDataUtil.getString(second.getCursor(), "out"));
		assertEquals("run 1", IDataUtil.getString(first.getCursor(), "out"));
	}

	/**
	 * A cache manager file that cannot be read is logged and passed over, except the file of the
	 * service-results cache manager, whose failure fails the caching start.
	 */
	@Test
	@Order(2)
	void unreadableFileFailsStartOnlyForServiceResultsManager() throws Exception {
		File caching = new File(home, "config/Caching");
		// Truncated XML, so this file cannot be parsed.
		Files.write(new File(caching, "Test-Broken.xml").toPath(), "<ehcache name=".getBytes());
		assertTrue(CacheManagerConfig.init());
		assertNotNull(CacheManagerConfig.getCacheManager(ServiceResultsCacheConfig.CACHE_MGR_NAME));
		// A broken file under the service-results manager's name turns init to false. These files
		// stay in place for test 3.
		Files.write(new File(caching, "ZallaDor-IS-Services.xml").toPath(), "<ehcache name=".getBytes());
		assertFalse(CacheManagerConfig.init());
	}

	/**
	 * A service with prefetch on, as the package manager registers it, has its results cached
	 * with the prefetch threshold at its prefetch level, so an entry is refreshed before it expires.
	 */
	@Test
	@Order(3)
	void prefetchSetsTheThresholdOfTheServiceCache() throws Exception {
		Counting svc = new Counting("test.cache:prefetched");
		svc.enablePrefetch();
		assertTrue(ServerCache.isEnabled(svc.getNSName()));
		assertTrue(ServerCache.isPrefetch(svc.getNSName()));
		assertEquals(svc.getPrefetchLevel(), ServerCache.getPrefetchThreshold(svc.getNSName()));
	}

	/**
	 * Counts real invocations, and writes the run number into the result, so a cached result can
	 * be told from a fresh one.
	 */
	static class Counting extends BaseService {
		int calls;

		Counting() {
			this("test.cache:counting");
		}

		Counting(String name) {
			super(null, NSName.create(name), NSServiceType.create("java", "unknown"));
		}

		public Values baseInvoke(Values pipe) throws Exception {
			// Both invoke paths go through the IData overload, so each one counts.
			return Values.use(baseInvoke((IData) pipe));
		}

		public IData baseInvoke(IData pipe) throws Exception {
			calls++;
			IDataCursor c = pipe.getCursor();
			IDataUtil.put(c, "out", "run " + calls);
			c.destroy();
			return pipe;
		}
	}
}
