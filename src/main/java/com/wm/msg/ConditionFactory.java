package com.wm.msg;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes trigger conditions from their stored form, an IData with:
 * <ul>
 * <li>name: the condition name;</li>
 * <li>serviceName: the full name of the service to invoke;</li>
 * <li>joinType: absent or 0 for a simple condition, 1 (AND), 2 (XOR) or 3 (OR) for a join;</li>
 * <li>messageTypeFilterPairs: IData[] of messageType, filter (the filter text) and umFilter.</li>
 * </ul>
 */
public class ConditionFactory {

	private static volatile boolean initialized;

	private ConditionFactory() {
	}

	/** Readies the factory; conditions are made only after it. */
	public static synchronized void initialize() {
		initialized = true;
	}

	/** Makes the condition the IData describes. */
	public static ICondition create(IData data) {
		// create initializes the factory itself when needed, so callers need not call initialize
		// first.
		if (!initialized) {
			initialize();
		}
		IDataCursor c = data.getCursor();
		try {
			String name = IDataUtil.getString(c, "name");
			String svc = IDataUtil.getString(c, "serviceName");
			int joinType = IDataUtil.getInt(c, "joinType", 0);
			IData[] pairData = IDataUtil.getIDataArray(c, "messageTypeFilterPairs");
			List<MessageTypeFilterPair> pairs = new ArrayList<MessageTypeFilterPair>();
			if (pairData != null) {
				for (IData p : pairData) {
					// Null entries of the array are skipped, so a condition can end up with fewer
					// pairs than entries, or none.
					if (p == null) {
						continue;
					}
					IDataCursor pc = p.getCursor();
					String type = IDataUtil.getString(pc, "messageType");
					String filter = IDataUtil.getString(pc, "filter");
					String umFilter = IDataUtil.getString(pc, "umFilter");
					pc.destroy();
					pairs.add(new MessageTypeFilterPair(type, new Filter(filter), umFilter));
				}
			}
			// A missing or empty serviceName gives a condition whose service is null.
			NSName service = (svc == null || svc.length() == 0) ? null : NSName.create(svc);
			// Any joinType above 0 makes a join condition; 0, an absent value or a negative one
			// make a simple condition.
			if (joinType > 0) {
				return new JoinCondition(name, service, pairs, joinType);
			}
			return new SimpleCondition(name, service, pairs);
		} finally {
			c.destroy();
		}
	}
}
