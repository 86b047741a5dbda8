package com.wm.app.b2b.server.quiesce.framework;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Quiesce mode as Server.run starts it: the start-up flag, quiesce.cnf, and the asset handlers. */
class QuiesceModeTest {

    /**
     * Static and shared by every Recorder, so the order of calls across handlers can be checked.
     */
    static final List<String> calls = new ArrayList<>();

    /** Records its calls; a handler for CLUSTER fails on resume. */
    static class Recorder implements QuiesceAssetHandler {
        final AssetType type;
        Recorder(AssetType type) { this.type = type; }
        public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS status) {
            calls.add("quiet " + type);
            return new QuiesceAssetHandlerReport(type);
        }
        public QuiesceAssetHandlerReport resumeAssets() {
            calls.add("resume " + type);
            if (type == AssetType.CLUSTER)
                throw new IllegalStateException("cluster down");
            QuiesceAssetHandlerReport r = new QuiesceAssetHandlerReport(type);
            r.setStatusSuccess();
            return r;
        }
        public AssetType interestedAssetType() { return type; }
    }

    @TempDir
    Path home;

    @Test
    void startsQuiescedThenResumesAndRefusesQuietWithoutPort() throws Exception {
        // The flag must be set before initialize, which reads it.
        System.setProperty(QuiesceModeConstants.QUIESCE_MODE_INDICATOR, "true");
        Server.setResources(new Resources(home.toString(), true));
        IData cnf = IDataFactory.create();
        IDataUtil.put(cnf.getCursor(), QuiesceModeConstants.PORT_ALIAS, "qport");
        // quiesce.cnf is written into the conf dir before initialize reads it.
        new IDataXMLCoder().writeToFile(new File(Server.getConfDir(), QuiesceModeConstants.QUIESCE_CONFIG_FILE_NAME), cnf);

        QuiesceModeManager q = QuiesceModeManager.getInstance();
        q.initialize();
        ListenerAdmin.init();
        // the start-up flag is taken once and cleared, so the next start is active
        assertTrue(q.isQuiesceMode());
        assertNull(System.getProperty(QuiesceModeConstants.QUIESCE_MODE_INDICATOR));
        assertEquals("qport", q.getQuiescePortAlias());
        // No listener has the alias qport, so no quiesce port is found.
        assertNull(q.getQuiescePort());

        // These are registered in a different order from the one resume calls them in, so the
        // order below comes from the asset types.
        q.registerHandler(new Recorder(AssetType.PACKAGE));
        q.registerHandler(new Recorder(AssetType.CLUSTER));
        q.registerHandler(new Recorder(AssetType.SCHEDULED_TASK));

        // resume walks the asset types backwards; a failing handler gives a failure report
        List<QuiesceAssetHandlerReport> reports = q.goActive();
        // Only Recorders write to calls; the port handler's run shows only in the reports.
        assertEquals(List.of("resume CLUSTER", "resume PACKAGE", "resume SCHEDULED_TASK"), calls);
        assertFalse(q.isQuiesceMode());
        QuiesceAssetHandlerReport cluster = reports.stream()
                .filter(r -> r.getReportType() == AssetType.CLUSTER).findFirst().get();
        assertEquals(HandlerStatus.FAILURE, cluster.getHandlerStatus());
        assertEquals("cluster down", cluster.getFailureCause());
        // the port handler that ListenerAdmin registers runs too, and finds no port to resume
        QuiesceAssetHandlerReport port = reports.stream()
                .filter(r -> r.getReportType() == AssetType.PORT).findFirst().get();
        assertEquals("No listener found", port.getFailureCause());
        // A second goActive while already active returns null.
        assertNull(q.goActive());

        // without a listening quiesce port the server stays active and no asset is stopped
        calls.clear();
        // An empty list, with no handler called.
        assertEquals(List.of(), q.goQuiet(0));
        assertFalse(q.isQuiesceMode());
        assertEquals(List.of(), calls);
    }
}
