/*
 * Starts two managers in one JVM on loopback ports, one for a writer and one for a reader. The
 * test waits for three increments to reach the reader.
 */
package org.syrorio.sc.crdt;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class SharableVarManagerTest {
	@Test
	public void readerReachesWriterTotal() throws Exception {
		SharableVarManager.VarResolveResult layout = new SharableVarManager.VarResolveResult();
		layout.writer = new String[] { "127.0.0.1:47101" };
		layout.reader = new String[] { "127.0.0.1:47102" };
		layout.sendTo = new int[][] { { 1 }, {} };
		layout.interval = new long[] { 20, 20 };
		SharableVar writer = new SharableVarManager("127.0.0.1:47101").newVar("clicks", layout);
		SharableVarManager readerNode = new SharableVarManager("127.0.0.1:47102");
		// dropped: the node does not hold this var
		readerNode.broadcastSyncMessage("unknown", List.of("127.0.0.1:47102"), "{}");
		// The reader declares the variable only after the dropped message, so that message had no
		// effect.
		SharableVar reader = readerNode.newVar("clicks", layout);
		for (int i = 0; i < 3; i++) {
			writer.get().increment();
		}
		// UDP delivery is asynchronous, so the test polls every 10 ms for up to five seconds
		// instead of asserting at once.
		long deadline = System.currentTimeMillis() + 5000;
		while (reader.get().value() < 3 && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertEquals(3, reader.get().value());
	}
}
