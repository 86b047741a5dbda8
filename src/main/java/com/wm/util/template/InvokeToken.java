package com.wm.util.template;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * %invoke service%...%onerror%...%endinvoke%: runs a service with the current scope as its
 * input and renders the enclosed tokens with the service's output as the innermost scope. When
 * the service fails, or when the reporter has no namespace to run services in, the tokens after
 * %onerror% are rendered instead, with errorMessage and errorClass in scope. The server's
 * invoke entry point (Service.doInvoke) is looked up at run time, so this package does not
 * depend on the server's classes.
 */
public class InvokeToken extends TemplateToken {

    final ArrayList onError = new ArrayList();

    InvokeToken(String args) {
        super("invoke", args);
    }

    /** The name of the service the tag invokes. */
    public NSName getService() {
        return NSName.create(TemplateTokenizer.firstWord(this.args));
    }

    private static Method _invoker = null;

    private static synchronized Method invoker() throws ReflectiveOperationException {
        // Looked up once and kept. Without the server's classes this throws, and render turns that
        // into the onerror branch.
        if (_invoker == null)
            _invoker = Class.forName("com.wm.app.b2b.server.Service").getMethod("doInvoke", NSName.class, IData.class);
        return _invoker;
    }

    void render(TemplateContext ctx) throws IOException {
        NSName svc = getService();
        IData in = ctx.scopeData();
        // A null scope is replaced by an empty document, so the service always gets an input.
        if (in == null)
            in = IDataFactory.create();
        Throwable failure = null;
        IData result = null;
        // Checked before any reflection, so a missing service or namespace goes straight to
        // onerror.
        if (ctx.namespace == null || !ctx.namespace.nodeExists(svc)) {
            failure = new IllegalStateException("service " + svc.getFullName() + " is not available");
        } else {
            try {
                // doInvoke is called as a static method, hence the null receiver.
                result = (IData) invoker().invoke(null, new Object[] { svc, in });
            } catch (InvocationTargetException e) {
                // Unwrapped, so errorMessage and errorClass describe the service's own failure,
                // not the reflection wrapper.
                failure = e.getTargetException();
            } catch (Throwable t) {
                failure = t;
            }
        }
        if (failure == null) {
            ctx.push(new TemplateContext.Frame(result, result, null, -1, false));
            try {
                renderChildren(ctx, this.children);
            } finally {
                // Popped in finally, so a write error cannot leave the frame in scope for the rest
                // of the template.
                ctx.pop();
            }
            return;
        }
        IData err = IDataFactory.create();
        IDataCursor c = err.getCursor();
        // With no message, toString gives at least the exception's class name.
        c.insertAfter("errorMessage", failure.getMessage() == null ? failure.toString() : failure.getMessage());
        c.insertAfter("errorClass", failure.getClass().getName());
        c.destroy();
        ctx.push(new TemplateContext.Frame(err, err, null, -1, false));
        try {
            renderChildren(ctx, this.onError);
        } finally {
            ctx.pop();
        }
    }
}
