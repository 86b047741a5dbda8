package pub;

import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Services that shape the HTTP response of the request being served: its status, its header
 * fields and its body (outside an HTTP request they do nothing), and that save a pipeline to a
 * file of the server's pipeline directory and restore it from there.
 */
public final class flow
{
    /** Sets the status to responseCode, with reasonPhrase or the code's usual reason. */
    public static final void setResponseCode(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String code = IDataUtil.getString(c, "responseCode");
        String reason = IDataUtil.getString(c, "reasonPhrase");
        c.destroy();
        int status;
        try {
            // A missing or blank code parses "" and fails, so it is reported as not a number. The
            // trim lets " 404 " through as 404.
            status = Integer.parseInt(code == null ? "" : code.trim());
        } catch (NumberFormatException e) {
            throw new ServiceException("responseCode is not a number: " + code);
        }
        ProtocolState ps = ProtocolState.current();
        // Outside an HTTP request there is no protocol state. The code is still checked above, but
        // nothing is set.
        if (ps != null) {
            // code cannot be null here, because parsing succeeded.
            ps.setResponse(status, reason != null ? reason : HTTPServerUtil.getRecomendedReason(code.trim()));
        }
    }

    /** Sets the response header field fieldName to fieldValue. */
    public static final void setResponseHeader(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "fieldName");
        String value = IDataUtil.getString(c, "fieldValue");
        c.destroy();
        ProtocolState ps = ProtocolState.current();
        // A null fieldName is ignored. A null fieldValue is passed on as it is.
        if (ps != null && name != null) {
            ps.setResponseFieldValue(name, value);
        }
    }

    /** Sets each field of headers, a list of documents with fieldName and fieldValue. */
    public static final void setResponseHeaders(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        IData[] headers = IDataUtil.getIDataArray(c, "headers");
        c.destroy();
        for (int i = 0; headers != null && i < headers.length; i++) {
            // Each document is read as a pipeline of its own, with fieldName and fieldValue.
            setResponseHeader(headers[i]);
        }
    }

    /**
     * Makes the response body string (in encoding, UTF-8 by default) or bytes, with contentType
     * as its Content-Type, in place of the encoded output pipeline.
     */
    public static final void setResponse(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String string = IDataUtil.getString(c, "string");
        Object bytes = IDataUtil.get(c, "bytes");
        String contentType = IDataUtil.getString(c, "contentType");
        String encoding = IDataUtil.getString(c, "encoding");
        c.destroy();
        // bytes wins when both are given. A bytes value that is not a byte[] is ignored and string
        // is used.
        byte[] body = bytes instanceof byte[] ? (byte[]) bytes : null;
        if (body == null && string != null) {
            try {
                body = string.getBytes(encoding == null ? "UTF-8" : encoding);
            } catch (UnsupportedEncodingException e) {
                throw new ServiceException(e);
            }
        }
        InvokeState state = InvokeState.getCurrentState();
        // With no body, contentType is not set either.
        if (state == null || body == null) {
            return;
        }
        // The body is kept in the invoke state under this key and is sent in place of the encoded
        // output pipeline.
        state.setPrivateData("$msgBytesOut", body);
        ProtocolState ps = ProtocolState.current();
        if (ps != null && contentType != null) {
            ps.setResponseFieldValue("Content-Type", contentType);
        }
    }

    /** Writes the pipeline, less fileName, to fileName in the server's pipeline directory. */
    public static final void savePipelineToFile(IData pipeline) throws ServiceException
    {
        // Works on a clone, so removing fileName does not change the caller's pipeline.
        IData saved = IDataUtil.clone(pipeline);
        IDataCursor c = saved.getCursor();
        String fileName = IDataUtil.getString(c, "fileName");
        IDataUtil.remove(c, "fileName");
        c.destroy();
        try {
            File file = pipelineFile(fileName);
            // Creates any subdirectories that fileName names, as in "a/b.xml".
            file.getParentFile().mkdirs();
            new IDataXMLCoder().writeToFile(file, saved);
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Reads the pipeline saved in fileName; with merge "true" its values are put into the
     * pipeline, otherwise they replace it.
     */
    public static final void restorePipelineFromFile(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String fileName = IDataUtil.getString(c, "fileName");
        // Only the exact lowercase "true" merges.
        boolean merge = "true".equals(IDataUtil.getString(c, "merge"));
        IData restored;
        try {
            // The file is read before anything is deleted, so a failed read leaves the pipeline as
            // it was.
            restored = new IDataXMLCoder().readFromFile(pipelineFile(fileName));
        } catch (IOException e) {
            throw new ServiceException(e);
        }
        // Without merge, every key is removed first, so only the restored values remain.
        while (!merge && c.first()) {
            c.delete();
        }
        c.destroy();
        IDataUtil.merge(restored, pipeline);
    }

    private static File pipelineFile(String fileName) throws ServiceException
    {
        // A null or blank name is refused before any path is built.
        if (fileName == null || fileName.trim().length() == 0) {
            throw new ServiceException("fileName is required");
        }
        File file = new File(Server.getPipelineDir(), fileName);
        try {
            // The separator is added so that a sibling directory cannot pass the prefix test. For
            // example, with a directory /p, the path /pX/f starts with "/p" but not with "/p/", so
            // "../pX/f" is refused.
            String base = new File(Server.getPipelineDir(), ".").getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base)) {
                throw new ServiceException("fileName must name a file in the pipeline directory: " + fileName);
            }
        } catch (IOException e) {
            throw new ServiceException(e);
        }
        return file;
    }
}
