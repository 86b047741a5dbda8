package com.wm.app.b2b.ws.wsdl.flowgen;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowState;
import com.wm.util.Values;
import org.junit.jupiter.api.Test;

/** Flow steps generated for a web service connector, kept as a flow service keeps them, then run. */
class FlowGenTest {

	/**
	 * Rethrows the flow's error, so a failing step fails the test instead of handing back a
	 * partial pipeline.
	 */
	static IData run(FlowRoot root, IData pipe) throws Exception {
		FlowState state = new FlowState(root, null, pipe);
		state.invoke();
		if (state.getError() != null) {
			throw state.getError();
		}
		return state.getPipeline();
	}

	@Test
	void generatedUrlStepSetsTheEndpointAddressOnlyWhenGiven() throws Exception {
		new InvokeState();
		FlowRoot root = new FlowRoot(new Values());
		root.addNode(new URLSeqBuilder(null).createSeq());
		// a flow service stores its steps as values and rebuilds them when loaded
		FlowRoot loaded = FlowRoot.createRoot(root.getValues());

		IData in = IDataFactory.create();
		IDataCursor c = in.getCursor();
		c.insertAfter("_url", "http://localhost:8080/ws/orders");
		c.destroy();
		IData out = run(loaded, in);
		assertEquals("http://localhost:8080/ws/orders", IDataUtil.getString(out.getCursor(), "address"));

		// With no _url the step sets nothing, so address stays absent.
		IData none = run(loaded, IDataFactory.create());
		assertNull(IDataUtil.get(none.getCursor(), "address"));
	}
}
