package pub;

import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.UnsupportedEncodingException;

/**
 * Services that shape the HTTP response of the request being served: its status, its header
 * fields and its body. Outside an HTTP request they do nothing.
 */
public final class flow
{
    private static ProtocolState protocolState()
    {
        InvokeState state = InvokeState.getCurrentState();
        ProtocolInfoIf info = state == null ? null : state.getProtocolInfoIf();
        return info instanceof ProtocolState ? (ProtocolState) info : null;
    }

    /** Sets the status to responseCode, with reasonPhrase or the code's usual reason. */
    public static final void setResponseCode(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String code = IDataUtil.getString(c, "responseCode");
        String reason = IDataUtil.getString(c, "reasonPhrase");
        c.destroy();
        int status;
        try {
            status = Integer.parseInt(code == null ? "" : code.trim());
        } catch (NumberFormatException e) {
            throw new ServiceException("responseCode is not a number: " + code);
        }
        ProtocolState ps = protocolState();
        if (ps != null) {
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
        ProtocolState ps = protocolState();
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
        byte[] body = bytes instanceof byte[] ? (byte[]) bytes : null;
        if (body == null && string != null) {
            try {
                body = string.getBytes(encoding == null ? "UTF-8" : encoding);
            } catch (UnsupportedEncodingException e) {
                throw new ServiceException(e);
            }
        }
        InvokeState state = InvokeState.getCurrentState();
        if (state == null || body == null) {
            return;
        }
        state.setPrivateData("$msgBytesOut", body);
        ProtocolState ps = protocolState();
        if (ps != null && contentType != null) {
            ps.setResponseFieldValue("Content-Type", contentType);
        }
    }
}
