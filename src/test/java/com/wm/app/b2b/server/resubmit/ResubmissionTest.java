package com.wm.app.b2b.server.resubmit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.MessagingHome;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/** Service resubmission: resubmitted data goes through the local resubmit store to the service. */
class ResubmissionTest {

	@TempDir
	static Path home;

	@Test
	void resubmittedServiceRunsWithItsPipeline() throws Exception {
		// The handler below may run on another thread, so its input reaches the test through a
		// blocking queue polled with a timeout.
		MessagingHome.boot(home.toFile());
		DispatchFacade.init();
		BlockingQueue<String> got = new ArrayBlockingQueue<>(5);
		MessagingHome.register("msgtest.resubmit:svc", p -> {
			IDataCursor c = p.getCursor();
			// String.valueOf turns a missing "order" into the text "null", because the queue
			// refuses null elements.
			got.add(String.valueOf(IDataUtil.getString(c, "order")));
			c.destroy();
		});

		IData pipe = IDataFactory.create();
		IDataCursor c = pipe.getCursor();
		IDataUtil.put(c, "order", "42");
		c.destroy();
		String[] ctx = { "ctx1" };
		Resubmission r = new Resubmission();
		r.setServiceResubmitData(new ResubmitData(ctx, "Administrator", "msgtest.resubmit:svc", pipe, null));
		assertEquals("42", got.poll(10, TimeUnit.SECONDS));

		assertThrows(ResubmitException.class, () -> r.setServiceResubmitData(
				new ResubmitData(ctx, "Administrator", "msgtest.resubmit:none", pipe, null)), "unknown service");
		// An empty audit context array is refused just like an unknown service.
		assertThrows(ResubmitException.class, () -> r.setServiceResubmitData(
				new ResubmitData(new String[0], "Administrator", "msgtest.resubmit:svc", pipe, null)), "no audit context");
		DispatchFacade.shutDown();
	}
}
