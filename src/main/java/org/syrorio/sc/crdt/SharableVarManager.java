/*
 * Ties named shared variables to a UDP socket bound at this node's host:port address. A daemon
 * thread receives datagrams of the form "varId\ncontent" and passes the content to the matching
 * variable's join. broadcastSyncMessage sends that same framing to each peer address. Variables
 * must be registered with newVar before their messages arrive; until then, messages for them are
 * dropped.
 */
package org.syrorio.sc.crdt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SharableVarManager {
	public static SharableVarManager instance;

	public static class VarResolveResult {
		public String[] writer;
		public String[] reader;
		public int[][] sendTo;
		public long[] interval;
	}

	private final String myId;
	private final DatagramSocket socket;
	private final ConcurrentHashMap<String, SharableVar> vars = new ConcurrentHashMap<>();

	public SharableVarManager(String myId) throws SocketException {
		this.myId = myId;
		socket = new DatagramSocket(address(myId));
		Thread receiver = new Thread(this::receive);
		receiver.setDaemon(true);
		receiver.start();
		// The most recently constructed manager replaces any earlier one here.
		instance = this;
	}

	public SharableVar newVar(String identifier, VarResolveResult resolveResult) {
		SharableVar var = new SharableVar(myId, identifier, resolveResult);
		// A second newVar with the same identifier replaces the earlier variable for incoming
		// messages.
		vars.put(identifier, var);
		return var;
	}

	public void broadcastSyncMessage(String varId, List<String> sendTo, String content) {
		// The receiver splits at the first newline, so varId must not contain one.
		byte[] data = (varId + "\n" + content).getBytes(StandardCharsets.UTF_8);
		try {
			for (String peer : sendTo) {
				socket.send(new DatagramPacket(data, data.length, address(peer)));
			}
		} catch (IOException e) {
			// If one send fails, the peers after it in the list are not sent to.
			throw new UncheckedIOException(e);
		}
	}

	private void receive() {
		// One reused buffer, so each packet is decoded before the next receive overwrites it.
		byte[] buf = new byte[65535];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				String message = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8);
				int split = message.indexOf('\n');
				// a peer may sync a var before this node has declared it
				SharableVar var = vars.get(message.substring(0, split));
				if (var != null) {
					var.join(message.substring(split + 1));
				}
			}
		} catch (IOException e) {
			// Any receive error ends the loop, so this node stops taking in updates.
			e.printStackTrace();
		}
	}

	private static InetSocketAddress address(String id) {
		int colon = id.lastIndexOf(':');
		return new InetSocketAddress(id.substring(0, colon), Integer.parseInt(id.substring(colon + 1)));
	}
}
