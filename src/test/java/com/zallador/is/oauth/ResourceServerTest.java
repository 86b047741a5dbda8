package com.zallador.is.oauth;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.InvokeState;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import java.util.HashMap;
import javax.security.auth.login.LoginException;
import net.sf.ehcache.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The local OAuth resource server checking bearer tokens, as UserManager asks it, against the
 * clients, scopes and tokens of the authorization server's store (in memory: no ISInternal database).
 */
class ResourceServerTest {

	@BeforeAll
	static void register() {
		new InvokeState();
		ConfigStore store = ConfigStore.getInstance();
		client("shopApp", "true");
		client("oldApp", "false");
		HashMap<String, Object> s = new HashMap<>();
		s.put("name", "orders");
		s.put("values", new String[] { "invoke/shop.orders", "http://localhost/rest/shop/orders" });
		store.getCacheHelper().getScopeCache().put(new Element("orders", new Scope(s)));
	}

	static void client(String id, String enabled) {
		HashMap<String, Object> c = new HashMap<>();
		c.put("client_id", id);
		c.put("name", id);
		c.put("type", "public");
		c.put("enabled", enabled);
		c.put("scopes", new String[] { "orders" });
		c.put("redirect_uris", new String[] { "http://localhost/cb" });
		ConfigStore.getInstance().getCacheHelper().getClientRegistrationCache().put(new Element(id, new ClientRegistration(c)));
	}

	/** Stores a grant and its access token the way the token endpoint does. */
	static String issue(String clientId, String owner, long expireTime) {
		String tokenId = "t-" + clientId + expireTime;
		String access = "a-" + clientId + expireTime;
		HashMap<String, Object> d = new HashMap<>();
		d.put("access_token", access);
		d.put("token_id", tokenId);
		d.put("client_id", clientId);
		d.put("scope", "orders");
		d.put("owner_id", owner);
		d.put("created_time", System.currentTimeMillis());
		d.put("expire_time", expireTime);
		Token t = new Token(d);
		ConfigStore.getInstance().storeToken(tokenId, t);
		AccessToken a = new AccessToken(d);
		a.setBaseToken(t);
		ConfigStore.getInstance().storeAccessToken(access, a);
		return access;
	}

	@Test
	void aTokenInScopeLogsInItsOwner() throws Exception {
		String token = issue("shopApp", "alice", System.currentTimeMillis() + 60_000);
		assertEquals("alice", ResourceServer.handleToken(token, "invoke:shop.orders:list"));
		assertEquals("shopApp", InvokeState.getCurrentState().getOAuthRuntimeData().getClientId());
	}

	@Test
	void unknownExpiredOutOfScopeAndDisabledClientTokensAreRefused() {
		String token = issue("shopApp", "bob", -1);
		assertThrows(LoginException.class, () -> ResourceServer.handleToken(token, "invoke:billing:pay"));
		assertThrows(LoginException.class, () -> ResourceServer.handleToken("no-such-token", "invoke:shop.orders:list"));
		String expired = issue("shopApp", "carol", System.currentTimeMillis() - 1000);
		assertThrows(LoginException.class, () -> ResourceServer.handleToken(expired, "invoke:shop.orders:list"));
		String disabled = issue("oldApp", "dave", -1);
		assertThrows(LoginException.class, () -> ResourceServer.handleToken(disabled, "invoke:shop.orders:list"));
	}
}
