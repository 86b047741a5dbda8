package wm.server.deployer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.PackageReplicator;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.processors.DeployerProcessor;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.FileUtil;
import com.wm.util.io.Streams;

/**
 * What the deployer calls on the target server to import an exported composite.
 */
public final class spi
{
    /**
     * Deploys the composite given by its descriptor "acdl" and its archive "binary" (each bytes
     * or Base64 text): a package composite is installed as the package of its name, a
     * configuration composite goes through the asset deployers, only its components named in
     * "assets" when that list is given, as the deployer's selection of assets; with "simulate"
     * nothing is changed. Returns the report as "messages", each with type and message.
     */
    public static final void deploy(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        boolean simulate = IDataUtil.getBoolean(c, "simulate");
        String[] assets = IDataUtil.getStringArray(c, "assets");
        File work = DeployerUtils.getWorkDir();
        List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
        // Both streams are closed by try-with-resources, also when deploying throws.
        try (InputStream acdl = DeployerUtils.getInputStream(pipeline, "acdl");
             InputStream binary = DeployerUtils.getInputStream(pipeline, "binary")) {
            // Checked inside the try, so a stream that did open is still closed.
            if (acdl == null || binary == null) {
                throw new ServiceException("acdl and binary are required");
            }
            CompositeConfig composite = new CompositeConfig(acdl);
            // A null list keeps every component. An empty list removes them all.
            if (assets != null) {
                List<String> selected = Arrays.asList(assets);
                // Iterates over a copy, because removeComponent changes the list of components.
                for (ComponentConfig component : new ArrayList<ComponentConfig>(composite.getComponents())) {
                    if (!selected.contains(component.getName())) {
                        composite.removeComponent(component);
                    }
                }
            }
            // Only the exact type "ispackage" is installed as a package.
            if ("ispackage".equals(composite.getImplementationType())) {
                work.mkdirs();
                // The zip is named after the composite and is written even in simulate mode.
                File zip = new File(work, composite.getName() + ".zip");
                try (OutputStream out = new FileOutputStream(zip)) {
                    Streams.pipe(binary, out);
                }
                if (simulate) {
                    messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.WARNING,
                            DeployerUtils.formatMessage("warnRunningInSimulateMode")));
                } else {
                    int result = PackageReplicator.installPackage(composite.getName(), zip);
                    // Either success code gives SUCCESS. Any other result gives ERROR, and its
                    // number appears in the message.
                    messages.add(new AcdlReportMessage(result == PackageReplicator.INSTALL_SUCCESS
                            || result == PackageReplicator.INSTALL_TARGET_EXIST_SUCCESS ? AcdlReportMessage.MessageType.SUCCESS
                            : AcdlReportMessage.MessageType.ERROR, "Package " + composite.getName() + " installed: " + result,
                            composite.getName(), "ispackage"));
                }
            } else {
                // only the deployers of the asset kinds the composite holds
                List<String> types = new ArrayList<String>();
                // Each type is listed once, in the order it first appears.
                for (ComponentConfig component : composite.getComponents()) {
                    if (!types.contains(component.getImplementationType())) {
                        types.add(component.getImplementationType());
                    }
                }
                // The processor's list takes the place of the report built so far.
                messages = new DeployerProcessor(types).deploy(work.getAbsolutePath(), binary, composite, simulate);
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            try {
                // The work directory is removed on every path, including success, so the zip is
                // not kept. A failed removal does not change the outcome of the deploy.
                FileUtil.rmDir(work);
            } catch (IOException e) {
                // cleanup failures are ignored
            }
        }
        // Reached only when nothing was thrown, so the report is given only for a completed run.
        putMessages(c, messages);
        c.destroy();
    }

    /**
     * Deletes the assets of "assets", each given by its type and id (as "Acl.MyAcl"), through the
     * asset deployers; with "simulate" only reports what it would delete. Returns the report as
     * "messages", as deploy does.
     */
    public static final void deleteAssets(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        IData[] assets = IDataUtil.getIDataArray(c, "assets");
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (int i = 0; assets != null && i < assets.length; i++) {
            Map<String, String> asset = new HashMap<String, String>();
            asset.put("type", IDataUtil.getString(assets[i].getCursor(), "type"));
            asset.put("id", IDataUtil.getString(assets[i].getCursor(), "id"));
            list.add(asset);
        }
        putMessages(c, new DeployerProcessor().deleteAssets(list, IDataUtil.getBoolean(c, "simulate")));
        c.destroy();
    }

    private static void putMessages(IDataCursor c, List<AcdlReportMessage> messages)
    {
        IData[] out = new IData[messages.size()];
        for (int i = 0; i < out.length; i++) {
            AcdlReportMessage m = messages.get(i);
            // The type goes through String.valueOf, so a null type becomes the text "null".
            out[i] = IDataFactory.create(new Object[][] { { "type", String.valueOf(m.getMessageType()) },
                    { "message", m.getMessage() }, { "component", m.getComponentName() } });
        }
        IDataUtil.put(c, "messages", out);
    }
}
