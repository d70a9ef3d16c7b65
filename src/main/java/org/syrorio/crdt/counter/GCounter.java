/*
 * Grow-only counter: each node bumps only its own entry, and the value is the sum of all entries.
 * Merging keeps the larger count per node.
 */
package org.syrorio.crdt.counter;

import java.util.concurrent.ConcurrentHashMap;

public class GCounter {
	private final String nodeId;
	private final String identifier;
	private final ConcurrentHashMap<String, Long> counts = new ConcurrentHashMap<>();

	public GCounter(String nodeId, String identifier) {
		this.nodeId = nodeId;
		this.identifier = identifier;
	}

	public void increment() {
		counts.merge(nodeId, 1L, Long::sum);
	}

	public long value() {
		return counts.values().stream().mapToLong(Long::longValue).sum();
	}

	public void join(GCounter other) {
		// Max, not sum, so repeated or stale joins change nothing: {a:2} joined with {a:1} stays
		// {a:2}.
		other.counts.forEach((node, c) -> counts.merge(node, c, Math::max));
	}
}
