/*
 * Presents an Integration Server HTTP request to Axis2 as an AxisHttpRequest. Header operations
 * come from the shared adapter base, while the content type, body stream, method and URI are read
 * from the wrapped request.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.HTTPRequest;

import java.io.IOException;
import java.io.InputStream;

import org.apache.axis2.transport.http.server.AxisHttpRequest;

/**
 * Adapts the IS {@link HTTPRequest} class to conform the the operations of the
 * Axis {@link AxisHttpRequest} interface.
 */
public class AxisHttpRequestAdapter extends HttpMessageAdapter implements AxisHttpRequest {
    
    HTTPRequest request;
    String cleanURI;
    
    public AxisHttpRequestAdapter(HTTPRequest request) throws IOException {
        super(request.getHeader());
        
        this.request = request;
    }

    @Override
    public String getContentType() {
        return request.getHeader().getFieldValue("Content-Type");
    }

    @Override
    public InputStream getInputStream() {
        return request.getInputStream();
    }

    @Override
    public String getMethod() {
        // Only request types 0, 1, 2 and 6 map to a method name, and any other type yields null.
        final int requestType = request.getHeader().getRequestType();
        switch (requestType) {
        case 0:
            return "GET";

        case 1:
            return "PUT";

        case 2:
            return "POST";

        case 6:
            return "DELETE";

        // TODO Throw an exception when we can't deal with the METHOD?
        default:
            return null;
        }
    }

    @Override
    public String getRequestURI() {
        return cleanRequestURI(request.getRequestUrl());
    }

    /**
     * The result is computed on the first call and cached in cleanURI, so later calls return it
     * whatever uri is passed. A URI ending in ?WSDL has that text lowercased, so /ws/Svc?WSDL
     * becomes /ws/Svc?wsdl, and other URIs, including null, are stored unchanged.
     */
    String cleanRequestURI(String uri) {
        if (cleanURI != null) {
            return cleanURI;
        }
        if (uri != null && uri.endsWith("?WSDL")) {
            cleanURI = uri.replace("?WSDL", "?wsdl");
        } else {
            cleanURI = uri;
        }
        return cleanURI;
    }
}
