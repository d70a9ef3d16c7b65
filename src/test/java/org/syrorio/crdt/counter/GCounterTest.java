/*
 * Checks that joins converge on both sides and that merging an older snapshot never lowers the
 * total.
 */
package org.syrorio.crdt.counter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.syrorio.sc.util.JsonUtil;

public class GCounterTest {
	@Test
	public void joinKeepsLargerCountPerNode() {
		GCounter a = new GCounter("a", "v");
		GCounter b = new GCounter("b", "v");
		a.increment();
		// A JSON round trip captures a while its own count is 1.
		GCounter older = JsonUtil.fromJson(JsonUtil.toJson(a), GCounter.class);
		a.increment();
		b.increment();
		a.join(b);
		b.join(a);
		assertEquals(3, a.value());
		assertEquals(3, b.value());
		a.join(b);
		// The older snapshot has a:1 against the current a:2, so the total stays 3.
		a.join(older);
		assertEquals(3, a.value());
	}
}
