/*
 * Lets a configured Integration Server service vet a request and rewrite its headers. The response
 * is first set to 403. Service input is then built from the request headers and a cloned payload.
 * Headers named as fields of the first input record of customFilterSpec become their own fields,
 * and the rest go into a CustomHeaders name/value list. The service runs as the filter's run-as
 * user in a fresh InvokeState. Header values from its requestHeaders output are written back,
 * original headers it did not set are cleared, and a false forwardRequest is reported through
 * processError.
 */
package com.zallador.is.enterprisegateway.processors;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.filters.CustomFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;
import com.wm.util.i18n.MessageFormatter;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CustomFilterProcessor  implements EnterpriseGatewayFilterProcessor {

    private static CustomFilterProcessor instance = new CustomFilterProcessor();

    public static CustomFilterProcessor getInstance() {
        return instance;
    }

    /**
     * Pipeline keys exchanged with the custom service. CUSTOM_FILTER_SPEC names the service whose
     * input signature lists the headers passed as separate fields.
     */
    private static final String FORWARD_REQUEST = "forwardRequest";
    private static final String CUSTOM_HEADERS = "CustomHeaders";
    private static final String CUSTOM_HEADER_KEY = "name";
    private static final String CUSTOM_HEADER_VALUE = "value";
    private static final String REQUEST_HEADERS = "requestHeaders";
    private static final String CUSTOM_FILTER_SPEC = "pub.security.enterpriseGateway:customFilterSpec";
    private static final String PAYLOAD = "payload";

    @Override
    public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter,
            EnterpriseGatewayAlert alertConfig, HttpHeader internalRequestHeader) throws EnterpriseGatewayException {

        if (JournalLogger.isLogEnabled(149, 4)) {
            JournalLogger.logDebug(4, 149, new Object[] {filter.getName()});
        }

        // set the message to 403 as we will abort the request
        httpState.setResponse(403, filter.getParentRule().getErrorMessage());
        // The cast assumes only CustomFilter instances reach this processor; any other filter type
        // raises ClassCastException.
        CustomFilter customFilter = (CustomFilter) filter;
        String svcName = customFilter.getCustomServiceName();
        String runAsUser = customFilter.getRunAsUser();

        // Captured before the service runs. updateRequestHeader removes each header name the
        // service sets, and any name still left in the set is then cleared from the request.
        Set<String> keyset = internalRequestHeader.getFieldsMap().keySet();
        IData svcOutput = null;

        try {

            // Validate custom service
            EnterpriseGatewayUtil.validateCustomService(svcName);

            // Constructing input for custom service
            IDataMap map = new IDataMap();
            map.put(REQUEST_HEADERS, getRequestHeaders(internalRequestHeader));

            // Get the cloned stream of payload
            map.put(PAYLOAD, httpState.getInStream().getClonedStream(-1L));

            // Both map values are placed under fixed keys, so the service sees requestHeaders and
            // payload at the top of its pipeline.
            svcOutput = invokeService(svcName, map.getIData(), runAsUser, httpState);

        } catch (Exception e) {
            // A failure in validation, input building or invocation is logged with the rule name,
            // service, user and message, then rethrown wrapped. In that case the headers are not
            // touched.
            JournalLogger.logError(41, 149,
                    new Object[] {filter.getParentRule().getName(), svcName, runAsUser, e.getMessage()});

            Server.logError(e);
            throw new EnterpriseGatewayException(e);
        }

        // Headers are rewritten before the forward decision, so even a rejected request carries
        // the service's header changes.
        updateRequestHeader(internalRequestHeader, svcOutput, keyset);

        IDataCursor cursor = svcOutput.getCursor();

        // Check if the request should be forwarded to destination or not
        boolean forwardRequest = IDataUtil.getBoolean(cursor, FORWARD_REQUEST);

        // Only an explicit false stops the request here; the 403 set earlier stays as the
        // response.
        if (!forwardRequest) {

            String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.38"));
            EnterpriseGatewayUtil.processError(customFilter, failureMessage, alertConfig);
        }
    }

    /**
     * Temporarily replaces the thread's current InvokeState with a fresh one that keeps only the
     * protocol info, then runs the service as runAsUser and restores the original state.
     */
    private IData invokeService(String service, IData input, String runAsUser, HTTPState httpState)
        throws Exception {

        // Validation happens before the thread state is swapped, so a rejected user leaves the
        // caller's InvokeState untouched.
        EnterpriseGatewayUtil.validateRunAsUser(runAsUser, service);

        InvokeState originalState = InvokeState.getCurrentState();
        InvokeState state = InvokeState.create();
        // Only the protocol info is carried over into the fresh state; the user is set separately
        // below.
        state.setProtocolInfoIf(originalState.getProtocolInfoIf());
        InvokeState.setCurrentState(state);
        try {
            InvokeState.setCurrentUser(getUser(runAsUser));

            return Service.doInvoke(NSName.create(service), input);
        } finally {
            // Restored in finally, so the caller's state comes back whether the invocation returns
            // or throws.
            InvokeState.setCurrentState(originalState);
        }
    }

    /**
     * A null user name falls back to "Administrator"; the result of the UserManager lookup is
     * returned as is.
     */
    User getUser(String userName) {
        if (userName == null) userName = "Administrator";
        return UserManager.getUser(userName);
    }

    /**
     * For example, suppose the headers are Host=a and X-Id=7 and the spec lists a field named
     * Host. The result is then Host=a with CustomHeaders=[{name=X-Id, value=7}].
     */
    private IData getRequestHeaders(HttpHeader internalRequestHeader) {

        Map<String, String> headerMap = internalRequestHeader.getFieldsMap();

        IDataMap outputMap = new IDataMap();

        NSNode node = Namespace.current().getNode(CUSTOM_FILTER_SPEC);

        // Assumes the spec node is an NSService whose first input field is a record; otherwise the
        // casts throw.
        NSField nsfield = ((NSService)node).getSignature().getInput().getField(0);
        NSField[] fields = ((NSRecord)nsfield).getFields();

        for (NSField field : fields) {

            String name = field.getDisplayName();

            // A matching header is removed from headerMap after it is copied, so it does not
            // appear again in the CustomHeaders list.
            if (!name.equals(CUSTOM_HEADERS) && headerMap.get(name) != null) {

                outputMap.put(name, headerMap.get(name));
                headerMap.remove(name);
            }
        }

        Set<String> keyset = headerMap.keySet();
        // The array is sized to the keys that remain, and each key fills exactly one slot in
        // iteration order.
        IData[] cHeaders = new IData[keyset.size()];
        Iterator<String> iterator = keyset.iterator();

        IDataMap map = null;
        int index = 0;

        while (iterator.hasNext()) {

            map = new IDataMap();

            String key = iterator.next();

            map.put(CUSTOM_HEADER_KEY, key);
            map.put(CUSTOM_HEADER_VALUE, headerMap.get(key));

            cHeaders[index++] = map.getIData();
        }

        outputMap.put(CUSTOM_HEADERS, cHeaders);

        return outputMap.getIData();
    }

    /**
     * Works field by field over the same spec signature that built the input, so the service must
     * return headers in the same shape it received them.
     */
    private void updateRequestHeader(HttpHeader internalRequestHeader, IData svcOutput, Set<String> keyset) {

        IDataCursor baseCursor = svcOutput.getCursor();

        // Get request headers from service output
        IData requestHeaders = (IData) IDataUtil.get(baseCursor, REQUEST_HEADERS);

        // Add/Update request headers in internal request header
        if (requestHeaders != null) {

            IDataCursor cursor = requestHeaders.getCursor();

            NSNode node = Namespace.current().getNode(CUSTOM_FILTER_SPEC);

            NSField nsfield = ((NSService)node).getSignature().getInput().getField(0);
            NSField[] fields = ((NSRecord)nsfield).getFields();

            for (NSField field : fields) {

                // get custom headers
                String name = field.getDisplayName();

                // For a named field other than CustomHeaders, a non-null value replaces every
                // existing value of that header with a single one.
                if (name != null && !name.equals(CUSTOM_HEADERS)) {

                    String value = (String) IDataUtil.get(cursor, name);

                    if (value != null) {

                        internalRequestHeader.clearField(name);
                        keyset.remove(name);
                        internalRequestHeader.addField(name, value);
                    } 

                } else {

                    // This branch reads the whole CustomHeaders list. It runs for the
                    // CustomHeaders field and for any field with a null display name, and does
                    // nothing when the output has no list.
                    IData[] customHeaders = IDataUtil.getIDataArray(cursor, CUSTOM_HEADERS);

                    if (customHeaders == null) {
                        continue;
                    }

                    for (IData customHeader : customHeaders) {

                        String cName = (String) IDataUtil.get(customHeader.getCursor(), CUSTOM_HEADER_KEY);
                        String cValue = (String) IDataUtil.get(customHeader.getCursor(), CUSTOM_HEADER_VALUE);

                        // An entry missing its name or value is ignored. If that header was in the
                        // original request, it stays in keyset and is cleared below.
                        if (cName != null && cValue != null) {

                            // Delete the existing matching key-value pair
                            internalRequestHeader.clearField(cName);
                            keyset.remove(cName);

                            internalRequestHeader.addField(cName, cValue);
                        }
                    }
                }  
            }
        }

        // Clears every key left in keyset. For example, if the request had headers A and B and the
        // service returned only A, then B is dropped. When requestHeaders is absent, all keys in
        // keyset are cleared.
        for (String key : keyset) {
            internalRequestHeader.clearField(key);
        }

    }
}
