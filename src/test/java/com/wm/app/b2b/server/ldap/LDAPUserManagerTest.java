package com.wm.app.b2b.server.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LDAP users and groups through the server's user manager, against a local OpenLDAP
 * slapd (Debian packages slapd and ldap-utils) on a free loopback port, loaded from users.ldif.
 */
class LDAPUserManagerTest {

    @TempDir
    static File tmp;

    static Process slapd;
    static final String BASE = "dc=example,dc=com";

    @BeforeAll
    static void startSlapdAndServer() throws Exception {
        // Fails at once with the install hint, rather than later with a less clear error.
        if (!new File("/usr/sbin/slapd").canExecute() || !new File("/usr/sbin/slapadd").canExecute()) {
            fail("/usr/sbin/slapd not found: install the Debian packages slapd and ldap-utils");
        }
        File ldap = new File(tmp, "ldap");
        new File(ldap, "db").mkdirs();
        File ldif = new File(ldap, "users.ldif");
        try (InputStream in = LDAPUserManagerTest.class.getResourceAsStream("/ldap/users.ldif")) {
            Files.copy(in, ldif.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File conf = new File(ldap, "slapd.conf");
        String cfg = "include /etc/ldap/schema/core.schema\ninclude /etc/ldap/schema/cosine.schema\n"
                + "include /etc/ldap/schema/inetorgperson.schema\nmodulepath /usr/lib/ldap\nmoduleload back_mdb\n"
                + "pidfile " + new File(ldap, "slapd.pid") + "\ndatabase mdb\nsuffix \"" + BASE + "\"\n"
                + "rootdn \"cn=admin," + BASE + "\"\nrootpw admin-pw\ndirectory " + new File(ldap, "db") + "\nmaxsize 10485760\n"
                + "access to * by anonymous auth by users read\n"; // searches need the configured principal
        Files.write(conf.toPath(), cfg.getBytes(StandardCharsets.UTF_8));
        File log = new File(ldap, "slapd.log");
        // Loads users.ldif into the empty database before slapd starts.
        Process add = new ProcessBuilder("/usr/sbin/slapadd", "-f", conf.getPath(), "-l", ldif.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        // exitValue is read only once waitFor has seen the process end.
        if (!add.waitFor(20, TimeUnit.SECONDS) || add.exitValue() != 0) {
            fail("slapadd failed: " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        }
        int port;
        // The port is asked of the system and released again, so slapd can bind to it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        slapd = new ProcessBuilder("/usr/sbin/slapd", "-d", "0", "-f", conf.getPath(), "-h", "ldap://127.0.0.1:" + port + "/")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        // Tries to connect every 100 ms for up to 10 s. It fails early with the log if slapd has
        // already exited.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
                break;
            } catch (Exception e) {
                if (!slapd.isAlive() || System.currentTimeMillis() > end) {
                    fail("slapd did not start: " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
                }
                Thread.sleep(100);
            }
        }

        // the server's home, with config/ldap.cnf naming the directory, started in Server.run's order
        File home = new File(tmp, "home");
        new File(home, "config").mkdirs();
        // Set before the resources are created from the same home.
        System.setProperty("watt.server.homeDir", home.getAbsolutePath());
        Server.setResources(new Resources(home.getAbsolutePath(), true));
        Server.loadConfiguration();
        // The working directory entry: admin credentials, users under ou=people with uid, groups
        // under ou=groups with cn and member.
        IData server = IDataFactory.create();
        IDataCursor c = server.getCursor();
        IDataUtil.put(c, "url", "ldap://127.0.0.1:" + port + "/");
        IDataUtil.put(c, "prin", "cn=admin," + BASE);
        IDataUtil.put(c, "cred", "admin-pw");
        IDataUtil.put(c, "uidprop", "uid");
        IDataUtil.put(c, "userrootdn", "ou=people," + BASE);
        IDataUtil.put(c, "mattr", "member");
        IDataUtil.put(c, "gidprop", "cn");
        IDataUtil.put(c, "grouprootdn", "ou=groups," + BASE);
        c.destroy();
        // listed first: a directory that is down (nothing listens on its port) is passed over
        IData down = IDataUtil.clone(server);
        c = down.getCursor();
        // The socket is closed when the block ends, so nothing listens on this port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            IDataUtil.put(c, "url", "ldap://127.0.0.1:" + s.getLocalPort() + "/");
        }
        c.destroy();
        IData cnf = IDataFactory.create();
        c = cnf.getCursor();
        // The down directory is listed first, so it must be passed over to reach the working one.
        IDataUtil.put(c, "servers", new IData[] { down, server });
        c.destroy();
        try (OutputStream out = new FileOutputStream(new File(home, "config/" + LDAPUserManagerV2.CONFIG_FILE))) {
            new IDataXMLCoder().encode(out, cnf);
        }
        // The user manager started next uses this class as its provider.
        Config.setProperty("watt.server.jndi.provider", LDAPUserManagerV2.class.getName());
        OutboundPasswordAdministrator.init();
        UserManager.init();
        ACLManager.init();
    }

    @AfterAll
    static void stopSlapd() throws Exception {
        // Stopped before slapd, so the user manager is not left talking to a directory that has
        // gone away.
        UserManager.shutdown();
        if (slapd != null) {
            // Asks slapd to stop, and kills it if it has not exited within 5 s.
            slapd.destroy();
            if (!slapd.waitFor(5, TimeUnit.SECONDS)) {
                slapd.destroyForcibly();
            }
        }
    }

    @Test
    void directoryUsersLogInAndGroupsGrantAcls() throws Exception {
        assertTrue(UserManager.isJndiInitialized(), "the LDAP user manager was not started from ldap.cnf");
        User alice = UserManager.getUser("alice");
        assertTrue(alice instanceof LUser, String.valueOf(alice));
        assertEquals("LDAP/alice", alice.getSourceName());
        assertNull(UserManager.getUser("nobody"));
        String listed = java.util.Collections.list(UserManager.listUsers(false)).toString();
        assertTrue(listed.contains("alice") && listed.contains("bob") && listed.contains("Administrator"), listed);

        assertEquals("alice", UserManager.authenticateUser("alice", "alice-pw"));
        assertNull(UserManager.authenticateUser("alice", "bob-pw"), "a wrong password after a good one must still fail");
        assertNull(UserManager.authenticateUser("alice", ""));

        // group search through the user manager, as the ACL page does
        String found = UserManager.searchGroups("ldap", "dev").toString();
        // A group entry is listed as its cn followed by the parts of its DN.
        assertTrue(found.contains("developers[cn=developers|ou=groups|dc=example|dc=com]"), found);
        assertFalse(found.contains("operators"), found);

        // a directory group mapped into an ACL gives its members (only) that ACL
        Group ops = UserManager.getGroup("operators", true);
        assertTrue(ops instanceof LGroup, String.valueOf(ops));
        ((LUser) alice).gConfiguredServer.createACLMapping("Administrators", "operators", "cn=operators,ou=groups," + BASE);
        User bob = UserManager.getUser("bob");
        assertTrue(ops.hasMember(bob));
        assertTrue(bob.isAdministrator());
        assertFalse(ops.hasMember(alice));
        assertFalse(alice.isAdministrator());
    }

    @Test
    void aDirectoryGroupMappedIntoAnAclHoldsAfterARestart() throws Exception {
        // Saved to acls.cnf so that the ACL can be read back after the restart.
        ACLManager.getGroup("Replicators").addAllow(new LGroup("developers", "cn=developers,ou=groups," + BASE));
        ACLManager.save();
        // the restart: a new LDAP user manager (empty group map) and the ACLs read back from acls.cnf
        UserManager.shutdown();
        UserManager.init();
        ACLManager.init();
        String allowed = java.util.Collections.list(ACLManager.getGroup("Replicators").getAllowList()).toString();
        // After the restart the allow list must hold the group in its "LDAP/developers" form.
        assertTrue(allowed.contains("LDAP/developers") && !allowed.contains("@--@"), allowed);
        assertTrue(ACLManager.getGroup("Replicators").allow(UserManager.getUser("alice"), false));
        assertFalse(ACLManager.getGroup("Replicators").allow(UserManager.getUser("bob"), false));
    }
}
