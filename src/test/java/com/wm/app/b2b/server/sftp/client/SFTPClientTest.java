package com.wm.app.b2b.server.sftp.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.IDataRegistry;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SFTP client's server and user aliases, host key and login, against a local OpenSSH
 * sshd (Debian package openssh-server) started on a free loopback port with throwaway keys.
 */
class SFTPClientTest {

    @TempDir
    static File tmp;

    static Process sshd;
    static File sshDir;
    static File home;
    static int port;
    static SFTPClientManager mgr;
    /**
     * sshd runs as the test's own user, so every alias logs in as that same user.
     */
    static final String USER = System.getProperty("user.name");

    @BeforeAll
    static void startSshd() throws Exception {
        File bin = new File("/usr/sbin/sshd");
        if (!bin.canExecute()) {
            fail("/usr/sbin/sshd not found: install the Debian package openssh-server (and openssh-client for ssh-keygen)");
        }
        sshDir = new File(tmp, "ssh");
        sshDir.mkdirs();
        // The host key has no pass phrase; the user key has one, so its storage is exercised.
        keygen("host_key", "");
        keygen("user_key", "key-pass");
        // other_key is neither the host key nor in authorized_keys; it serves as the wrong host
        // key and as an unknown user key.
        keygen("other_key", "");
        Files.copy(new File(sshDir, "user_key.pub").toPath(), new File(sshDir, "authorized_keys").toPath());
        if ("root".equals(USER)) {
            new File("/run/sshd").mkdirs(); // sshd running as root wants its privilege separation dir
        }
        // Binding to port 0 and closing again gives a free loopback port for sshd.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        File cfg = new File(sshDir, "sshd_config");
        String conf = "ListenAddress 127.0.0.1\nPort " + port + "\n"
                + "HostKey " + new File(sshDir, "host_key") + "\n"
                + "PidFile " + new File(sshDir, "sshd.pid") + "\n"
                + "AuthorizedKeysFile " + new File(sshDir, "authorized_keys") + "\n"
                + "StrictModes no\nUsePAM no\nPasswordAuthentication no\nKbdInteractiveAuthentication no\n"
                + "PubkeyAuthentication yes\nPermitRootLogin prohibit-password\nSubsystem sftp internal-sftp\n";
        Files.write(cfg.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        File log = new File(sshDir, "sshd.log");
        // -D keeps sshd in the foreground so the Process tracks it, and -e sends its log to
        // stderr, which goes to the log file shown on failure.
        sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", cfg.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        // The test waits up to 10 s for the port to accept, and stops early if sshd exits.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
                break;
            } catch (Exception e) {
                if (!sshd.isAlive() || System.currentTimeMillis() > end) {
                    fail("sshd did not start: " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
                }
                Thread.sleep(100);
            }
        }
        // the server's home, started in Server.run's order (password store, then the SFTP client)
        home = new File(tmp, "home");
        new File(home, "config").mkdirs();
        // The home dir property is set before Resources and the configuration are loaded.
        System.setProperty("watt.server.homeDir", home.getAbsolutePath());
        Server.setResources(new Resources(home.getAbsolutePath(), true));
        Server.loadConfiguration();
        OutboundPasswordAdministrator.init();
        SFTPClientManager.initialize();
        mgr = SFTPClientManager.getInstance();
    }

    @AfterAll
    static void stopSshd() throws Exception {
        if (sshd != null) {
            sshd.destroy();
            if (!sshd.waitFor(5, TimeUnit.SECONDS)) {
                sshd.destroyForcibly();
            }
        }
    }

    private static void keygen(String name, String passPhrase) throws Exception {
        // -m PEM writes the key in the PEM format, which JSch reads.
        Process p = new ProcessBuilder("ssh-keygen", "-q", "-t", "ecdsa", "-b", "256", "-m", "PEM", "-N", passPhrase,
                "-f", new File(sshDir, name).getPath()).redirectErrorStream(true).start();
        // Because of &&, exitValue is only read once the process has finished.
        assertTrue(p.waitFor(20, TimeUnit.SECONDS) && p.exitValue() == 0, "ssh-keygen failed for " + name);
    }

    private static IData data(String... kv) {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        // kv alternates key and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            IDataUtil.put(c, kv[i], kv[i + 1]);
        }
        c.destroy();
        return d;
    }

    private static IData userAlias(String alias, String serverAlias, String keyFile, String passPhrase) {
        return data("alias", alias, "userName", USER, "authenticationType", "publicKey", "privateKeyFileLocation", keyFile,
                "passPhrase", passPhrase, "sftpServerAlias", serverAlias, "connectionTimeout", "10");
    }

    @Test
    void hostKeyAliasesAndLogin() throws Exception {
        // fetch the host key the server offers, as the admin page does before adding the alias
        String keyFile = mgr.getSFTPServerHostKey(data("alias", "local", "hostName", "127.0.0.1", "port", String.valueOf(port)));
        assertArrayEquals(SFTPClientUtil.getPublicKeyFromFile(new File(sshDir, "host_key.pub").getPath()),
                SFTPClientUtil.getPublicKeyFromFile(keyFile));

        // Alias names differ between the two tests, so they do not depend on each other's run
        // order.
        mgr.addServerAlias(data("alias", "local", "hostName", "127.0.0.1", "port", String.valueOf(port),
                "hostKeyLocation", keyFile));
        assertFalse(new File(keyFile).exists(), "the fetched key file in the temp dir is removed once registered");
        mgr.createUserAlias(userAlias("me", "local", new File(sshDir, "user_key").getPath(), "key-pass"));

        // both aliases are on disk, in the SFTP config dir
        File sftpDir = new File(home, "config/sftp");
        SFTPServerAlias local = new SFTPServerAliasRepository(sftpDir).getSFTPServerAliasInfo("local");
        assertEquals(port, local.getPort());
        // The type follows from ssh-keygen's -t ecdsa -b 256.
        assertEquals("ecdsa-sha2-nistp256", local.getHostKeyType());
        SFTPUserAlias stored = SFTPClientUtil.loadUserAliases(new IDataRegistry(
                new File(sftpDir, SFTPClientConstants.USER_ALIASES_FILE), new IDataXMLCoder())).get("me");
        assertEquals("local", stored.getSftpServerAlias());
        assertFalse(new String(Files.readAllBytes(new File(sftpDir, SFTPClientConstants.USER_ALIASES_FILE).toPath()),
                StandardCharsets.UTF_8).contains("key-pass"), "the pass phrase belongs in the password store, not the alias file");
        // The stored key location is relative to the identities directory.
        assertTrue(new File(sftpDir, "identities/" + stored.getKeyFileLocation()).isFile(), "the private key is copied to identities");

        Session session = mgr.login("me");
        try {
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(10000);
            Vector<?> ls = sftp.ls(sshDir.getPath());
            assertTrue(ls.toString().contains("authorized_keys"), ls.toString());
            sftp.disconnect();
        } finally {
            session.disconnect();
        }
        // testConnection returns 1 for a successful login.
        assertEquals(1, mgr.testConnection("me"));
    }

    @Test
    void refusedConnectionsAndAliasRules() throws Exception {
        // no host key can be had from a port where nothing listens
        int closed;
        // The port is bound and then released, so nothing listens on it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        assertThrows(SFTPClientException.class,
                () -> mgr.getSFTPServerHostKey(data("hostName", "127.0.0.1", "port", String.valueOf(closed))));

        // a server alias whose stored host key is not the server's: the login must be refused
        mgr.addServerAlias(data("alias", "spoofed", "hostName", "127.0.0.1", "port", String.valueOf(port),
                "hostKeyLocation", new File(sshDir, "other_key.pub").getPath()));
        mgr.createUserAlias(userAlias("toSpoofed", "spoofed", new File(sshDir, "user_key").getPath(), "key-pass"));
        SFTPClientException e = assertThrows(SFTPClientException.class, () -> mgr.testConnection("toSpoofed"));
        // The check relies on JSch's host key error text in the cause.
        assertTrue(String.valueOf(e.getCause()).contains("HostKey"), String.valueOf(e.getCause()));
        // once the alias is given the server's real key, the same user alias logs in
        mgr.updateServerAlias(data("alias", "spoofed", "hostName", "127.0.0.1", "port", String.valueOf(port),
                "hostKeyLocation", new File(sshDir, "host_key.pub").getPath()));
        assertEquals(1, mgr.testConnection("toSpoofed"));
        // a user alias whose server alias has gone from the alias file names that alias in its error
        mgr.getSftpServerManager(null).deleteSFTPServerAlias("spoofed");
        e = assertThrows(SFTPClientException.class, () -> mgr.login("toSpoofed"));
        assertTrue(e.getMessage().contains("alias spoofed does not exist"), e.getMessage());

        // the right host key, but a user key the server does not know
        mgr.addServerAlias(data("alias", "right", "hostName", "127.0.0.1", "port", String.valueOf(port),
                "hostKeyLocation", new File(sshDir, "host_key.pub").getPath()));
        // A null pass phrase is passed because other_key was generated without one.
        SFTPUserAlias stranger = mgr.createUserAlias(userAlias("stranger", "right", new File(sshDir, "other_key").getPath(), null));
        e = assertThrows(SFTPClientException.class, () -> mgr.testConnection("stranger"));
        // "Auth fail" is JSch's message when the server rejects the key.
        assertTrue(String.valueOf(e.getCause()).contains("Auth fail"), String.valueOf(e.getCause()));

        // a server alias used by a user alias is not deleted
        assertThrows(SFTPClientException.class, () -> mgr.deleteServerAlias(data("alias", "right")));
        assertTrue(mgr.getSftpServerManager(null).serverAliasExists("right"));

        // removing a user alias removes its copy of the private key; it can no longer log in
        File copied = new File(home, "config/sftp/identities/" + stranger.getKeyFileLocation());
        assertTrue(copied.isFile());
        mgr.removeUserAlias(data("alias", "stranger"));
        assertFalse(copied.exists());
        assertThrows(SFTPClientException.class, () -> mgr.login("stranger"));
        // now unused, the server alias can go
        mgr.deleteServerAlias(data("alias", "right"));
        assertFalse(mgr.getSftpServerManager(null).serverAliasExists("right"));
    }
}
