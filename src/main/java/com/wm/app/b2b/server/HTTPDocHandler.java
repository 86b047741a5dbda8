package com.wm.app.b2b.server;

import com.wm.net.EncodeURL;
import com.wm.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The default handler: serves the files of the packages' pub folders. The first part of the URL
 * names the package (<code>/Pkg/dir/file.html</code> is <code>packages/Pkg/pub/dir/file.html</code>);
 * an empty URL serves the home package's index page. A folder serves its index page. A file
 * covered by a .access entry of its package is only served to users its ACL allows.
 */
public class HTTPDocHandler implements HTTPHandler {

    /**
     * The order decides which page wins when a folder holds several of these.
     */
    static final String[] INDEX_FILES = { "index.html", "index.htm", "default.html", "default.htm" };

    static String gHomePackage = "WmRoot";

    public static synchronized void init() {
        MimeTypes.init();
        // Without watt.server.homeDir, the home package is "WmRoot".
        gHomePackage = Config.getProperty("WmRoot", "watt.server.homeDir");
    }

    public boolean process(ProtocolState state) throws IOException, AccessException {
        String url = state.getHttpRequestUrl();
        if (url == null)
            url = "";
        // The query string is dropped before the path is mapped to a file.
        int q = url.indexOf('?');
        if (q >= 0)
            url = url.substring(0, q);
        // Every leading slash is stripped, so "//Pkg/a" maps the same way as "/Pkg/a".
        while (url.startsWith("/"))
            url = url.substring(1);

        String pkgName;
        String path;
        if (url.length() == 0) {
            pkgName = gHomePackage;
            path = "";
        } else {
            int slash = url.indexOf('/');
            pkgName = slash < 0 ? url : url.substring(0, slash);
            // For example, "Pkg/dir/a.html" gives the package "Pkg" and the path "dir/a.html".
            // With no slash, the package's pub folder itself is meant.
            path = slash < 0 ? "" : url.substring(slash + 1);
        }

        Package pkg = PackageManager.getPackage(pkgName);
        // A disabled package gets the same 404 as a missing one.
        if (pkg == null || !pkg.isEnabled()) {
            notFound(state);
            return true;
        }

        // Both sides are made canonical, so the containment check below compares resolved paths.
        File pub = pkg.getPubDir().getCanonicalFile();
        // the URL's path is percent-encoded; the file's name is not
        File file = new File(pub, EncodeURL.unescape(path.getBytes("UTF-8"), false).replace('/', File.separatorChar))
                .getCanonicalFile();
        // no way out of the pub folder with ".."
        if (!file.toPath().startsWith(pub.toPath())) {
            notFound(state);
            return true;
        }
        if (file.isDirectory()) {
            // The empty URL of the home package is exempt. Redirecting it would give the Location
            // "//".
            if (url.length() > 0 && !url.endsWith("/")) {
                // a folder is served below its own URL, so its relative links resolve
                state.setResponse(301, "Moved Permanently");
                state.setResponseFieldValue("Location", "/" + url + "/");
                return true;
            }
            File index = null;
            for (int i = 0; i < INDEX_FILES.length && index == null; i++) {
                File f = new File(file, INDEX_FILES[i]);
                if (f.isFile())
                    index = f;
            }
            file = index;
        }
        // A .access file is never served. A folder without an index page gives 404.
        if (file == null || !file.isFile() || file.getName().equals(".access")) {
            notFound(state);
            return true;
        }

        if (!allowed(pkg, file, state)) {
            state.setResponse(403, "Forbidden");
            state.setResponseFieldValue("Content-Type", "text/plain");
            state.write(("Access to " + url + " is denied").getBytes("UTF-8"));
            return true;
        }

        String type = MimeTypes.getTypeFromName(file.getName());
        state.setResponse(200, "OK");
        // Unknown types go out as application/octet-stream.
        state.setResponseFieldValue("Content-Type", type == null ? "application/octet-stream" : type);
        state.setResponseFieldValue("Content-Length", String.valueOf(file.length()));
        InputStream in = new FileInputStream(file);
        try {
            state.write(in);
        } finally {
            in.close();
        }
        return true;
    }

    /**
     * The nearest .access entry for the file or a folder above it decides; without one the
     * file is public.
     */
    private static boolean allowed(Package pkg, File file, ProtocolState state) throws IOException {
        Hashtable acls = pkg.getPublicACLMapping();
        // A package without mappings serves all of its files publicly.
        if (acls == null || acls.isEmpty())
            return true;
        File pub = pkg.getPubDir().getCanonicalFile();
        // The walk goes from the file upward, so the file's own entry overrides a folder's entry.
        for (File f = file; f != null && f.getPath().startsWith(pub.getPath()); f = f.getParentFile()) {
            String key = f.getPath();
            String acl = (String) acls.get(key);
            // The upper-cased path is tried as a second key.
            if (acl == null)
                acl = (String) acls.get(key.toUpperCase());
            if (acl != null) {
                // With no session the user is null, and ACLManager decides for that.
                User user = state.getInvokeState().getSession() == null ? null
                        : state.getInvokeState().getSession().getUser();
                // The entry is a comma-separated list of ACLs. Any one of them allowing the user
                // is enough, and none allowing gives 403.
                StringTokenizer st = new StringTokenizer(acl, ",");
                while (st.hasMoreTokens()) {
                    if (ACLManager.allow(st.nextToken().trim(), user))
                        return true;
                }
                return false;
            }
        }
        return true;
    }

    private static void notFound(ProtocolState state) throws IOException {
        state.setResponse(404, HTTPMessages.getClientMessage(HTTPMessages.OBJECT_NOT_FOUND));
        state.setResponseFieldValue("Content-Type", "text/plain");
        state.write("Not Found".getBytes("UTF-8"));
    }
}
