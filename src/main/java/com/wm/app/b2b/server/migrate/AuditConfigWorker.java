package com.wm.app.b2b.server.migrate;

import com.wm.app.audit.impl.AuditConfigParsingUtil;
import com.wm.data.IData;
import com.wm.util.io.Files;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Rewrites the file system and failed audit log destination URIs of a migrated
 * audit configuration file so that they point below the new installation path.
 */
public class AuditConfigWorker implements IWorker
{

    /**
     * Nothing to do before the copy; the URIs are rewritten once the file sits at its destination.
     */
    public void preProcess(File srcFile, IData idocIn)
            throws MigrationException
    {
        // no processing necessary here
    }

    /**
     * Rewrites both destination URIs to the new install root, then writes the file back in place.
     */
    public void postProcess(File destFile) throws MigrationException
    {
        try
        {
            // read bytes from file
            byte[] fileBytes = Files.readFully(destFile);

            // convert to DOM tree
            Document doc = AuditConfigParsingUtil.parseDocument(fileBytes);
            // Both destinations are read here; if a URI is missing, the indexOf below throws and
            // the migration fails.
            Node destFs = AuditConfigParsingUtil.getLogDestination(doc, "AuditFSDest");
            Node destFail = AuditConfigParsingUtil.getLogDestination(doc,
                    "FailedAuditLog");
            String uri = null;
            String fsUri = null;
            String failUri = null;

            /*
             * the audit config file may not properly reference the "full" path
             * for the file system destination. if so, derive the path for each
             * supplied uri and fix the path.
             */

            String auditPath = destFile.getAbsolutePath();
            
            // if IS is in the file path, trim it off the end
            int idx = auditPath.indexOf("IntegrationServer");
            // If the path has no "IntegrationServer", the full file path is kept, backslashes
            // included.
            if(idx > -1)
            {
                // Example: "C:\\new\\IntegrationServer\\config\\x.cnf" gives "C:/new/".
                auditPath = auditPath.substring(0, idx);
                // use forward slashes
                auditPath = auditPath.replace('\\', '/');
            }
            
            // failed auditing
            uri = AuditConfigParsingUtil.getLogDestinationURI(destFail);
            // Keeps the old URI from "IntegrationServer" onward, so
            // "file:/old/IntegrationServer/logs/a" becomes "IntegrationServer/logs/a" with the new
            // root placed in front. A URI without that text is appended whole, scheme included.
            idx = uri.indexOf("IntegrationServer");
            if (idx > -1)
            {
                uri = uri.substring(idx);
            }
            // construct the new delivery URI
            failUri = "file:/" + auditPath + uri;

            // file system destination
            uri = AuditConfigParsingUtil.getLogDestinationURI(destFs);
            // Same trimming as for the failed log, but the result gets the "dir:" scheme.
            idx = uri.indexOf("IntegrationServer");
            if (idx > -1)
            {
                uri = uri.substring(idx);
            }
            // construct the new directory URI
            fsUri = "dir:" + auditPath + uri;

            // set directory URI
            AuditConfigParsingUtil.setLogDestinationURI(destFs, fsUri);

            // set failed auditing URI
            AuditConfigParsingUtil.setLogDestinationURI(destFail, failUri);

            // serialize the document and write the file back out
            fileBytes = AuditConfigParsingUtil.documentToBytes(doc);
            // The file is overwritten only after both URIs have been set.
            Files.write(destFile, fileBytes);

        }
        catch (Exception e)
        {
            // Any read, parse or write error is wrapped so that the migration reports it.
            throw new MigrationException(e);

        }
    }
}
