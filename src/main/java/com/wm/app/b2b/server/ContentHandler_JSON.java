/*
 * Turns a JSON request body into pipeline values and writes the output pipeline as JSON. Before
 * the body is consumed, its first four bytes are inspected to guess its Unicode encoding. That
 * guess is stored on the invoke state so the output side encodes with it. The input form follows
 * the state's JSON format setting, but a "webMethods" user agent always gets the decoded IData
 * form. Output uses the service's template when one exists; otherwise it uses a JSONCoder
 * configured with the state's pretty-print flag and the stored encoding.
 */
package com.wm.app.b2b.server;

import com.wm.net.HttpInputStream;
import com.wm.util.Streams;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.JSONCoder;
import com.wm.util.template.Reporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentHandler_JSON implements ContentHandler {

    public ContentHandler_JSON() {
    }

    public String getContentType() {
        return "application/json";
    }


    public Values getInputValues(InputStream is, InvokeState state) throws IOException {
        Values pipeline = null;

        String agent = state.getUserAgent();
        boolean wmClient = "webMethods".equalsIgnoreCase(agent);
        // Format 1 passes the raw stream as "jsonStream", and format 2 passes the fully read bytes
        // as "jsonBytes". Any other value, including 0, decodes the body into an IData pipeline.
        int jsonFormat = wmClient ? 0 : state.getJsonFormat();

        // This must run before the switch. The sniffing reads ahead and then resets the stream, so
        // the body is still whole for whichever branch consumes it.
        state.setClientJsonEncoding( getEncoding( is ));

        switch (jsonFormat) {

            case 1: {
                pipeline = new Values();
                pipeline.put("jsonStream", is);
            }
            break;

            case 2: {
                pipeline = new Values();
                pipeline.put("jsonBytes", Streams.readFully(is));
            }
            break;

            default:
                IDataJSONCoder jsonCoder = new IDataJSONCoder();
                pipeline = Values.use(jsonCoder.decode(is));
                break;

        }

        return pipeline;
    }


    public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
        boolean prettyPrint = state.getJsonPrettyPrint();
        String jsonEncoding = state.getClientJsonEncoding();
        Coder coder = null;
        Object o;

        // The template lookup is shared with ContentHandler_XML. When a template is found, the
        // pretty-print and encoding settings are not applied.
        Reporter template = ContentHandler_XML.getServiceTemplate(out, state);
        if (template != null)
            o = template;
        else {
            o = new JSONCoder();
            ((JSONCoder)o).setPrettyPrint(prettyPrint);
            ((JSONCoder)o).setEncoding(IDataJSONCoder.JSON_ENCODING.fromString(jsonEncoding));
        }
        ((Coder)o).encode(os, out);
    }

    /**
     * Only an HttpInputStream that supports mark is inspected. Any other stream, or a read of
     * fewer than four bytes, leaves the result as "UTF-8".
     */
    private String getEncoding( InputStream is ) throws IOException {
        String encoding = "UTF-8";
        // Only the first four bytes are read to determine the encoding; the stream
        // is then restored using its mark/reset support.

        // The below block of code determines which type of encoding is being used by the input stream giving it to the JSON Coders to have some idea of how to parse the stream
        if(HttpInputStream.class.isAssignableFrom(is.getClass()))
        {
            HttpInputStream his = (HttpInputStream) is;

            if(his.markSupported())
            {
            try {

                 his.mark(4); //To reset the stream without any problems
                 byte [] bytes = new byte[4];
                 int i = is.read(bytes,0,4);
                 if(i == 4) {
                     // The guess uses the pattern of zero bytes. For example, 00 00 00 7B gives
                     // UTF-32 BE, and 7B 00 22 00 gives UTF-16 LE. A body starting with four ASCII
                     // characters, or with any unmatched pattern, gives UTF-8.
                     if(bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] != 0)
                         encoding = IDataJSONCoder.JSON_ENCODING.UTF32_BE.toString();
                     else if (bytes[0] == 0 && bytes[1] != 0 && bytes[2] == 0 && bytes[3] != 0)
                         encoding = IDataJSONCoder.JSON_ENCODING.UTF16_BE.toString();
                     else if (bytes[0] != 0 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 0)
                         encoding = IDataJSONCoder.JSON_ENCODING.UTF32_LE.toString();
                     else if (bytes[0] != 0 && bytes[1] == 0 && bytes[2] != 0 && bytes[3] == 0)
                         encoding = IDataJSONCoder.JSON_ENCODING.UTF16_LE.toString();
                     else if (bytes[0] != 0 && bytes[1] != 0 && bytes[2] != 0 && bytes[3] != 0)
                         encoding = IDataJSONCoder.JSON_ENCODING.UTF8.toString();
                     else
                         encoding = IDataJSONCoder.JSON_ENCODING.UTF8.toString();
                 }
            }
            finally
            {
                // The reset is in finally, so even a failed read leaves the stream at the marked
                // start for the decoder.
                his.reset(); // return the stream to the marked position
            }
            }
        }
        return encoding;
    }
}
