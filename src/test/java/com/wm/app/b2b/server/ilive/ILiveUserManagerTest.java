package com.wm.app.b2b.server.ilive;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.SubsystemHome;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.jaas.SamlILiveAuthUtil;
import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Users of the hosted service, who log in to a tenant's stage with a security token. */
class ILiveUserManagerTest {

    static SagSecurityToken token(String user, String tenant, String role) {
        return new SagSecurityToken(new SagUserPrincipal(user, null), null,
                new SagRolePrincipal[] { new SagRolePrincipal(role, null) }, Map.of("tenantID", tenant));
    }

    @Test
    void aNameLoggedInToTwoTenantsIsEachTenantsOwnUser(@TempDir Path root) throws Exception {
        SubsystemHome.start(root);
        UserManager.init();
        InvokeState state = new InvokeState();
        InvokeState.setCurrentState(state);
        SamlILiveAuthUtil.addUser(token("ann", "acme", "IntegrationLiveAdministrators"));
        SamlILiveAuthUtil.addUser(token("ann", "globex", "IntegrationLiveUsers"));

        assertFalse(UserManager.getUser("ann").isAdministrator());
        state.setTenantID("acme");
        assertTrue(UserManager.getUser("ann").isAdministrator());
    }
}
