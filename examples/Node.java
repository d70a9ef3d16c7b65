/*
 * Runs one node of a shared click counter over loopback UDP, chosen by the host:port in the first
 * argument. Every node except the single reader address increments once a second, and all nodes
 * print the value they currently see.
 */
import org.syrorio.sc.crdt.SharableVar;
import org.syrorio.sc.crdt.SharableVarManager;

public class Node {
	public static void main(String[] args) throws Exception {
		SharableVarManager.VarResolveResult layout = new SharableVarManager.VarResolveResult();
		layout.writer = new String[] { "127.0.0.1:7001", "127.0.0.1:7002" };
		layout.reader = new String[] { "127.0.0.1:7003" };
		layout.sendTo = new int[][] { { 1, 2 }, { 0, 2 }, {} };
		layout.interval = new long[] { 500, 500, 500 };
		SharableVar clicks = new SharableVarManager(args[0]).newVar("clicks", layout);
		// Any address other than reader[0] counts as a writer, including addresses not listed in
		// writer.
		boolean writer = !args[0].equals(layout.reader[0]);
		while (true) {
			if (writer) {
				clicks.get().increment();
			}
			System.out.println(args[0] + " " + clicks.get().value());
			Thread.sleep(1000);
		}
	}
}
