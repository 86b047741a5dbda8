package com.wm.app.b2b.client;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * What the client contexts share: the connection to a server (host:port, user, password, over
 * HTTP or HTTPS), whether they follow redirects from the server and whether they are connected.
 * Requests go to the server's wm-message directive as a WmMessage in the binary IData form; the
 * reply's data is the service's output, or its error when the server answers with a failure.
 */
public abstract class BaseContext {

    protected boolean allowRedir = true;
    protected volatile boolean connected;

    private String server;
    private String authorization;
    private boolean secure;

    /** Whether the context follows an HTTP redirect to another server. */
    public void setAllowRedir(boolean allow) {
        allowRedir = allow;
    }

    public boolean isAllowRedir() {
        return allowRedir;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Whether the connection uses HTTPS; set before connect. */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * Connects to the server (host:port) as the user, whom each request presents.
     */
    public synchronized void connect(String server, String user, String pass) {
        this.server = server;
        // Built once here and sent with every request: "Basic " plus the Base64 of user:pass in
        // UTF-8. A null password is sent as empty, so user "a" gives "Basic YTo=". A null user
        // sends no Authorization header.
        this.authorization = user == null ? null : "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + (pass == null ? "" : pass)).getBytes(StandardCharsets.UTF_8));
        connected = true;
    }

    /** Runs the service ifc:svc on the server with the input and returns its output. */
    protected IData request(String ifc, String svc, IData input) throws ServiceException {
        if (!connected)
            throw new ServiceException("Not connected");
        HttpURLConnection con = null;
        try {
            IDataBinCoder coder = new IDataBinCoder();
            // Each request opens its own connection to http(s)://host:port/wm-message. A later
            // setSecure or setAllowRedir takes effect on the next request.
            con = (HttpURLConnection) new URL((secure ? "https://" : "http://") + server + "/wm-message").openConnection();
            con.setInstanceFollowRedirects(allowRedir);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", coder.getContentType());
            if (authorization != null)
                con.setRequestProperty("Authorization", authorization);
            // A null input is sent as an empty IData, and every request carries a fresh message
            // id.
            WmMessage msg = WmMessage.createMessage(UUID.generate(), ifc + ":" + svc, null,
                    input == null ? IDataFactory.create() : input, WmMessage.TYPE_REQUEST, null);
            try (OutputStream os = con.getOutputStream()) {
                coder.encode(os, msg.getIData());
            }
            int status = con.getResponseCode();
            // HttpURLConnection's getInputStream throws for status 400 and up, so those bodies
            // come from the error stream. That stream may be null when there is no body.
            InputStream is = status < 400 ? con.getInputStream() : con.getErrorStream();
            WmMessage reply = null;
            if (is != null) {
                try {
                    reply = WmMessage.createMessage(coder.decode(is));
                } catch (IOException e) {
                    // A body that does not decode is an error only for status 200. For any other
                    // status the status line is reported instead.
                    if (status == HttpURLConnection.HTTP_OK)
                        throw e;
                    // an answer that is no message, e.g. a login refused
                } finally {
                    is.close();
                }
            }
            IData out = reply == null ? null : reply.getData();
            // Any status other than 200, even another 2xx or 3xx, fails. The message is "[status]
            // " plus the reply's $error, else the status text, e.g. "[401] Unauthorized".
            if (status != HttpURLConnection.HTTP_OK) {
                String err = null;
                if (out != null) {
                    IDataCursor c = out.getCursor();
                    err = IDataUtil.getString(c, "$error");
                    c.destroy();
                }
                throw new ServiceException("[" + status + "] " + (err != null ? err : con.getResponseMessage()));
            }
            // Never null: an empty reply gives an empty IData.
            return out == null ? IDataFactory.create() : out;
        } catch (IOException e) {
            throw new ServiceException(e);
        } finally {
            // Runs on every path, so no connection outlives its request.
            if (con != null)
                con.disconnect();
        }
    }

    /** Ends the connection; a context that is not connected is left as it is. */
    public void disconnect() {
        // Only clears the flag. The server and credentials stay until the next connect overwrites
        // them.
        connected = false;
    }
}
