/*
 * Produces a partial deployment composite from a full ACDL and binary archive plus selected asset
 * names, writing a new .acdl and .zip pair into the deployer's "out" directory that the getters
 * return. If the whole package is selected, both inputs are copied unchanged; otherwise
 * DeployerProcessor builds a partial contribution. Set replace mode and the patch id before
 * calling createPartialComposite. Call cleanup only after createPartialComposite has run, because
 * the output file fields are assigned there.
 */
package com.wm.app.b2b.server.deployer;

import com.webmethods.deployer.common.acdl.AcdlException;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.webmethods.deployer.common.acdl.PartialComposite;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.processors.DeployerProcessor;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.io.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

public class ISPartialCompositeImpl implements PartialComposite
{

    private List<AcdlReportMessage> messages = null;
    private File partialBinary = null;
    private File partialAcdl = null;
    private boolean isReplace = false;
    private String patchId = null;

    /**
     * Opens both files and passes them to the stream overload, which closes them. A missing file
     * surfaces as an AcdlException wrapping the IOException.
     */
    public boolean createPartialComposite(File fullAcdl, File fullBinary, List<String> selectedAssets) throws AcdlException
    {
        boolean status = false;

        try
        {
            status = createPartialComposite(new FileInputStream(fullAcdl), new FileInputStream(fullBinary), selectedAssets);
        }
        catch (IOException e)
        {
            throw new AcdlException(e);
        }

        return status;
    }

    /**
     * Returns true on success; IO and deployer failures are rethrown as AcdlException. The ACDL
     * stream is closed right after parsing, and the zip stream is closed in the finally block.
     */
    public boolean createPartialComposite(InputStream acdlStream, InputStream zipStream, List<String> selectedAssets) throws AcdlException
    {
        boolean status = false;

        try
        {

            CompositeConfig compositeCfg = new CompositeConfig(acdlStream);
            acdlStream.close();

            String workSource = DeployerUtils.getWorkDir().getAbsolutePath();
            String workTarget = DeployerUtils.getWorkDir().getAbsolutePath();
            File outDir = new File(Server.getResources().getReplicateDeployerDir(), "out");
            DeployerProcessor processor = new DeployerProcessor();
            // The random UUID keeps repeated builds of the same composite from colliding, giving
            // names such as name-<uuid>.zip and name-<uuid>.acdl.
            String uuid = UUID.randomUUID().toString();

            String zipFileName = compositeCfg.getName() + "-" + uuid + ".zip";
            partialBinary = new File(outDir, zipFileName);
            String acdlFileName = compositeCfg.getName() + "-" + uuid + ".acdl";
            partialAcdl = new File(outDir, acdlFileName);

            String compositeType = compositeCfg.getImplementationType();
            String compositeName = compositeCfg.getName();

            // The whole package was selected: copy the full binary and ACDL unchanged
            if ("ispackage".equals(compositeType) && selectedAssets.contains(DeployerUtils.formRuntimeComponentName("ISPackage", compositeName)))
            {
                // Only this branch creates the out directory; the partial branch leaves that to
                // the processor.
                if (!outDir.exists())
                    outDir.mkdirs();

                OutputStream outBinaryStream = new FileOutputStream(partialBinary);
                Streams.pipe(zipStream, outBinaryStream);
                outBinaryStream.close();

                InputStream acdlInStream = compositeCfg.getXMLAsStream().getInputStream();
                OutputStream acdlOutStream = new FileOutputStream(partialAcdl);
                Streams.pipe(acdlInStream, acdlOutStream);
                acdlOutStream.close();
            }
            else
            {
                // In replace mode the partial-manifest flag is turned off.
                compositeCfg.setPartialPackageManifest(!isReplace());
                compositeCfg.setPartialPackagePatchId(patchId);
                // Report messages come only from this call, so after a whole-package copy
                // getReportMessages returns null. Source and target are the same work directory.
                messages = processor.createPartialContribution(workSource, workTarget, selectedAssets, zipStream, compositeCfg, partialAcdl, partialBinary);
            }
            status = true;
        }
        catch (IOException e)
        {
            throw new AcdlException(e);
        }
        catch (DeployerException ex)
        {
            throw new AcdlException(ex);
        }
        finally
        {
            if (zipStream != null)
            {
                try
                {
                    zipStream.close();
                }
                catch (IOException ex)
                {
                    // Do nothing
                }
            }
        }

        return status;
    }

    public File getPartialAcdl()
    {
        return partialAcdl;
    }

    public File getPartialBinary()
    {
        return partialBinary;
    }

    public List<AcdlReportMessage> getReportMessages()
    {
        return messages;
    }

    public boolean isReplace()
    {
        return isReplace;
    }

    public void setPatchId(String id)
    {
        this.patchId = id;
    }
    
    public void setReplace(boolean replace)
    {
        this.isReplace = replace;
    }

    /**
     * Deletes whichever generated files exist and always returns true.
     */
    public boolean cleanup()
    {
        if (partialAcdl.exists())
            partialAcdl.delete();
        if (partialBinary.exists())
            partialBinary.delete();

        return true;
    }
}
