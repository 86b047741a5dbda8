package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSWSDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper Class to manage the references of an NSWSDescriptor: the services its operations
 * invoke and its outbound callback service.
 */
public class WSDescriptorRef {

    /**
     * The descriptor's own references (one per operation, at binder/operation) and its outbound
     * callback service; an empty result returns the shared REFERENCE_NONE array.
     */
    public static NSReference[] getDependencies(NSWSDescriptor wsd) {
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and the
        // add below would throw UnsupportedOperationException.
        List<NSReference> refs = new ArrayList<NSReference>(Arrays.asList(wsd.getDependencies()));
        String callback = wsd.getOutboundCallbackServiceName();
        // A null, empty or all-blank callback name adds no reference. The name is trimmed before
        // NSName.create, so surrounding spaces never reach the reference.
        if (callback != null && callback.trim().length() > 0)
            refs.add(new NSReference(NSName.create(callback.trim()), "outboundCallbackService"));
        if (refs.isEmpty())
            return NSReference.REFERENCE_NONE;
        return refs.toArray(new NSReference[refs.size()]);
    }

    /**
     * Points the descriptor's references to oldName at newName; returns true when it changed.
     * The paths say where the references are; the descriptor rewrites every one of them.
     */
    public static boolean changeReferences(NSWSDescriptor wsd, String[] paths, NSName oldName, NSName newName) {
        // With no paths there is nothing to rewrite, so the descriptor is not consulted and
        // nothing changes.
        if (paths == null || paths.length == 0)
            return false;
        return wsd.nodeChanged(oldName, newName);
    }
}
