/*
 * Keeps a grow-only counter in step with other nodes: remote JSON states are merged in, and the
 * local state is broadcast on a timer. The constructor hands setup to the shared timer. Setup
 * finds this node's position among the writers, then the readers, takes its peer list and interval
 * from that position, and starts a sync task that reschedules itself.
 */
package org.syrorio.sc.crdt;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.syrorio.crdt.counter.GCounter;
import org.syrorio.sc.util.JsonUtil;

public class SharableVar {
	/**
	 * One timer shared by every variable, ticking every 5 ms on a wheel of 2 buckets; its threads
	 * are daemons, so it does not keep the JVM alive.
	 */
	public static final HashedWheelTimer HASHED_WHEEL_TIMER =
			new HashedWheelTimer(new ThreadFactory() {

				public Thread newThread(Runnable r) {
					Thread t = Executors.defaultThreadFactory().newThread(r);
					t.setDaemon(true);
					return t;
				}

			}, 5, TimeUnit.MILLISECONDS, 2);
	private final String varId;
	private long interval;
	private final String myId;

	GCounter counter;
	// index of this node among the writers, followed by the readers
	int offset;
	List<String> sendTo;
	private SyncTimeout nextTimeOut;

	public SharableVar(String cpId, String identifier,
			SharableVarManager.VarResolveResult resolveResult) {
		counter = new GCounter(cpId, identifier);
		this.myId = cpId;
		this.varId = identifier;
		// Setup runs later on the timer thread with zero delay, so sendTo, offset and interval are
		// unset when the constructor returns.
		HASHED_WHEEL_TIMER.newTimeout(new TimerTask() {
			@Override
			public void run(Timeout timeout) throws Exception {
				initByVarResolve(resolveResult);
			}
		}, 0, TimeUnit.MILLISECONDS);
	}

	public void join(String content) {
		// Parses a remote counter state from JSON and merges it into the local counter.
		GCounter toJoin = JsonUtil.fromJson(content, GCounter.class);
		counter.join(toJoin);
	}

	class SyncTimeout implements TimerTask {
		@Override
		public void run(Timeout timeout) throws Exception {
			try {
				syncVar();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				// Rescheduling sits in finally, so the next sync is still booked after a failed
				// broadcast despite the return in catch.
				HASHED_WHEEL_TIMER.newTimeout(nextTimeOut, interval, TimeUnit.MILLISECONDS);
			}
		}
	}

	private void syncVar() {
		String content = JsonUtil.toJson(counter);
		SharableVarManager.instance.broadcastSyncMessage(varId, sendTo, content);
	}


	private void initByVarResolve(SharableVarManager.VarResolveResult resolveResult) {
		sendTo = new ArrayList<>();
		offset = -1;
		for (int i = 0; i < resolveResult.writer.length; i++) {
			if (myId.equals(resolveResult.writer[i])) {
				offset = i;
			}
		}
		// Readers are numbered after all writers: with 3 writers, reader index 1 gets offset 4.
		if (offset == -1) {
			for (int i = 0; i < resolveResult.reader.length; i++) {
				if (myId.equals(resolveResult.reader[i])) {
					offset = resolveResult.writer.length + i;
				}
			}
		}

		// Each entry of sendTo[offset] is such a combined offset, mapped back to a node id.
		for (int i = 0; i < resolveResult.sendTo[offset].length; i++) {
			int pos = resolveResult.sendTo[offset][i];
			sendTo.add(findByOffset(pos, resolveResult));
		}
		interval = resolveResult.interval[offset];
		nextTimeOut = new SyncTimeout();
		HASHED_WHEEL_TIMER.newTimeout(nextTimeOut, interval, TimeUnit.MILLISECONDS);
	}

	private String findByOffset(int pos,
			SharableVarManager.VarResolveResult resolveResult) {
		// Reverses the numbering: with 3 writers, pos 4 returns reader[1].
		if (pos < resolveResult.writer.length)
			return resolveResult.writer[pos];
		else
			return resolveResult.reader[pos - resolveResult.writer.length];
	}

	/**
	 * Returns the live counter that join and the sync task also use.
	 */
	public GCounter get() {
		return counter;
	}
}
