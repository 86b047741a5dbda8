/*
 * Builds a map from canonical file path to a "true" or "false" string telling whether that file
 * can be written. The files are those that persist one namespace node, or a package's manifest
 * when no node is given. Nodes implementing HasPersistedFiles add their own list first.
 * Type-specific files follow: node.ndf plus the Java source, class and java.frag, or flow.xml for
 * services, node.idf for interfaces, and node.ndf for the rest. These go through addFile, which
 * skips files that do not exist.
 */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * NSNodeUtil utility class for the Namespace.
 * @exclude
 */
public class NSNodeUtil {

    /**
     * Returns a map of the important persistence files of a 
     * node in the Namespace. 
     *
     * @param node Namespace node to provide the files of
     * @param pkg Package to provide the Namespace file for if node is null
     * @return map filepath=>canwrite (String), or null for a node of unknown type
     * @throws IOException
     */
    public static Map getPersistenceEntities( NSNode node, com.wm.app.b2b.server.Package pkg ) throws IOException {
        // Values are String.valueOf(canWrite), for example "false" for a read-only file.
        Map controlFiles = new HashMap();
        
        if (node == null){
            // When node is null, pkg must be given, since its name locates the package directory.
            File pkgDir = Server.getResources().getPackageDir( pkg.getName() );
            File manifest = new File( pkgDir, 
                                      "manifest.v3" );
            // Falls back to manifest.bak; if neither file exists, addFile skips it and the map
            // comes back empty.
            if (!manifest.exists())
             manifest = new File( pkgDir, 
                       "manifest.bak" ); 
            addFile( controlFiles, manifest );
        } else {
            NSType type = node.getNodeTypeObj();
            NSName nodeName = node.getNSName();
            NSName ifcName = nodeName.getInterfaceNSName();
            if (node instanceof HasPersistedFiles){
                HasPersistedFiles pers = (HasPersistedFiles)node;
                List files = pers.getPersistedFiles();
                if (files != null){
                    Iterator it = files.iterator();
                    while (it.hasNext()){
                        File file = (File)it.next();
                        // Entries from HasPersistedFiles are added without the existence check
                        // that addFile applies.
                        controlFiles.put( file.getCanonicalPath(), String.valueOf(file.canWrite()) );
                    }
                }
            }
            
            // An unknown type returns null even if HasPersistedFiles entries were already
            // collected.
            if (type.equals(NSNode.NODE_UNKNOWN_TYPE)) {
                  return null;
              } else if (type.equals(NSService.TYPE)) {
                  pkg.getStore().getNodePath(ifcName);
                  // The service's directory comes from the package store; node.ndf and java.frag
                  // are resolved inside it.
                  File svcDir = pkg.getStore().getNodePath(nodeName);
                  // node.ndf
                  File nodeFile = new File( svcDir, "node.ndf");
                  addFile( controlFiles, nodeFile );
                  NSService nss = (NSService)node;
                  NSServiceType svctype = nss.getServiceType();
                  if (svctype.isJavaService()) {
                      // java source, class, and frag
                      Resources r = Server.getResources();
                      String pkgname = pkg.getName();
                      // The Java source and class paths come from the server resources, not from
                      // the service directory.
                      File javaFile = r.getNSNodeJavaSource(pkgname, nodeName);
                      addFile( controlFiles, javaFile );                              
                      File classFile = r.getNSNodeJavaClass(pkgname, nodeName);
                      addFile( controlFiles, classFile );         
                      File fragFile = new File( svcDir, "java.frag");
                      addFile( controlFiles, fragFile );
                  } else if (svctype.isFlowService()) {
                      // flow
                      File flwFile = new File(svcDir,"flow.xml");
                      addFile( controlFiles, flwFile );
                  }
              } else if (type.equals(NSInterface.TYPE)) {
                  File ifcDir = pkg.getStore().getNodePath(nodeName);
                  File idfFile = new File( ifcDir, "node.idf");
                  addFile( controlFiles, idfFile );
              } else {
                  File nodeDir = pkg.getStore().getNodePath(nodeName);
                  File ndfFile = new File(nodeDir,"node.ndf");
                  addFile( controlFiles, ndfFile );
              } 
        }
        return controlFiles;
    }

    /**
     * Puts the file only if it exists, keyed by canonical path, so two File objects naming the
     * same file produce one entry, and the later put wins.
     */
    protected static void addFile(Map map, File file) throws IOException {
        if (file.exists()) {
            map.put( file.getCanonicalPath(), String.valueOf(file.canWrite()) );
        }
    }

}
