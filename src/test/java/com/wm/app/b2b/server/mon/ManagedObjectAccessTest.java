package com.wm.app.b2b.server.mon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SubsystemHome;
import com.wm.app.b2b.server.UserManager;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The monitoring objects of a running server, set by a user whose rights don't cover them. */
class ManagedObjectAccessTest {

    @TempDir
    Path root;

    @Test
    void aUserWithoutSetRightsCannotMoveAPort() throws Exception {
        SubsystemHome.boot(SubsystemHome.install(root.toFile()));
        UserManager.init();
        ACLManager.init();
        SubsystemHome.markStarted();
        FTPPort port = new FTPPort("ftpListener", new MessageKey("ftpListener"), new MessageKey("FTP listener"),
                new MessageKey("admin"), new MessageKey("vendor"), new MessageKey("1.0"), new MessageKey("OPERATIONAL"), 0, null);
        LString location = port.getObjectLocation();

        InvokeState.setCurrentState(new InvokeState());
        Session session = new Session("monitor", 0, "Default");
        session.setUser(UserManager.getUser("Default"));
        InvokeState.setCurrentSession(session);
        assertThrows(ResourceAccessException.class, () -> port.setObjectLocation(new LString("elsewhere")));
        assertEquals(String.valueOf(location), String.valueOf(port.getObjectLocation()));
    }
}
