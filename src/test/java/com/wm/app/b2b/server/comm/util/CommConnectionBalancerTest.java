package com.wm.app.b2b.server.comm.util;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.wm.driver.comm.b2b.socket.SocketConnection;
import com.wm.driver.comm.b2b.socket.SocketLink;

/** Choosing a pooled connection to another server for the next request. */
class CommConnectionBalancerTest {

	@Test
	void theLeastBusyBalancerPassesOverAClosedConnection() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			Vector<SocketConnection> pool = new Vector<>();
			for (int i = 0; i < 2; i++)
				pool.add(new SocketConnection(new SocketLink(new Socket(server.getInetAddress(), server.getLocalPort()), null), null));
			SocketConnection open = pool.get(1);
			pool.get(0).disconnect();
			MinConConnectionBalancer balancer = new MinConConnectionBalancer(pool, 100, ConnectionManagerFactory.MODE_FORWARD);
			assertSame(open, balancer.getAvailableConnection());
			open.disconnect();
		}
	}
}
