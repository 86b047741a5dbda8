/*
 * Collects into invalidRefs the names of services that the named namespace node depends on,
 * directly or through intermediate references, when the dependency manager reports them as
 * unresolved. It throws when dependency tracking is off and returns without change when nothing is
 * referenced. Otherwise it walks the reference tree depth-first with an explicit stack.
 */
package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;

import java.util.List;
import java.util.Stack;

public class NSUtil {

    public static void checkDependency(String sName, List<String> invalidRefs) throws Exception {
        Object node = Namespace.current().getNode(NSName.create(sName));
        DependencyManager dm = NSDependencyManager.current();

        // Without an enabled dependency manager no references can be examined, so the check fails
        // instead of reporting no problems.
        if (dm == null || !dm.isEnabled()) {
            throw new Exception(ScheduleDB.formatMessage(24));
        }

        NSDependencyManager.NSFilter filter;
        IData in = IDataFactory.create();
        IDataCursor cur = in.getCursor();
        cur.insertAfter("package", null);
        cur.destroy();

        filter = NSDependencyManager.NSFilter.create(in);
        IData referenced = dm.getReferenced(node, filter);
        // No referenced data means there is nothing to add, and invalidRefs is left unchanged.
        if (referenced == null) {
            return;
        }

        //At this point, we have to peek into the references and find out the unresolved ones
        IData result = IDataFactory.create(1);
        IDataUtil.put(result.getCursor(), sName, referenced);
        cur.destroy();
        cur = result.getCursor();
        if (cur.first(sName)) {
            IData srv = (IData) cur.getValue();
            cur.destroy();
            Stack<IData> stack = new Stack<>();
            // The stack holds entries whose status is "reference" and whose children still need
            // examining; popping from it makes the walk depth-first.
            stack.push(srv);

            while (!stack.isEmpty()) {
                srv = stack.pop();
                cur = srv.getCursor();
                String status;
                if (cur.first("status")) {
                    status = (String) cur.getValue();
                    if ("reference".equals(status)) {
                        //drop down into reference
                        cur.first("reference");
                        IData[] refs = (IData[]) cur.getValue();
                        cur.destroy();
                        for (int i = 0; i < refs.length; i++) {
                            IData ref = refs[i];
                            cur = ref.getCursor();
                            cur.next("name");
                            String svcName = (String) cur.getValue();
                            if (cur.first("status")) {
                                status = (String) cur.getValue();
                                // Unresolved names are appended as they are found, so a service
                                // reached through several references can appear more than once;
                                // entries with any other status are ignored.
                                if ("unresolved".equals(status)) {
                                    invalidRefs.add(svcName);
                                } else if ("reference".equalsIgnoreCase(status)) {
                                    stack.add(ref);
                                }
                            }
                            cur.destroy();
                        }
                    }
                }
            }
        }
    }
}
