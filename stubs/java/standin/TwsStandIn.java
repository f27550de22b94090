// Stand-in for Trader Workstation (TWS), written for this project (stubs/, see README.md): not TWS.
// A socket server on this machine's loopback that speaks the wire format of the stubs' API
// replacement (see com.ib.controller.ApiConnection) and answers from the data files of a folder,
// read anew at each request.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TwsStandIn {
	private static final String ACCOUNT = "DU1000001";
	private final ServerSocket server;
	private final File dataDir;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	/** java standin.TwsStandIn [port, 7497] [data folder, stubs/data] */
	public static void main(String[] args) throws IOException {
		TwsStandIn tws = new TwsStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 7497,
				new File(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println("TWS stand-in listening on 127.0.0.1:" + tws.server.getLocalPort());
		tws.acceptLoop();
	}

	public TwsStandIn(int port, File dataDir) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.dataDir = dataDir;
	}

	public TwsStandIn start() {
		Thread t = new Thread(this::acceptLoop, "tws-stand-in");
		t.setDaemon(true);
		t.start();
		return this;
	}

	/** Closes the server and every client's socket, as TWS going away does. */
	public void stop() throws IOException {
		server.close();
		for (Socket s : clients) {
			s.close();
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				clients.add(s);
				Thread t = new Thread(() -> serve(s), "tws-stand-in-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
			String line;
			while ((line = in.readLine()) != null) {
				System.out.println("<< " + line);
				String[] f = line.split("\t", -1);
				switch (f[0]) {
				case "HELLO":
					// Every HELLO is accepted here, its client id is ignored, and the next id is
					// always 1. TWS refuses a client id that is already in use.
					out.println("NEXT_ID\t1");
					out.println("ACCOUNTS\t" + ACCOUNT);
					break;
				case "TIME":
					out.println("TIME\t" + f[1] + "\ttime=" + System.currentTimeMillis() / 1000);
					break;
				case "EXECUTIONS":
					answer(out, f[1], "executions.tsv", "EXECUTION", "COMMISSION", "EXECUTIONS_END");
					break;
				case "OPEN_ORDERS":
					answer(out, f[1], "open_orders.tsv", "OPEN_ORDER", "ORDER_STATUS", "OPEN_ORDERS_END");
					break;
				case "COMPLETED_ORDERS":
					answer(out, f[1], "completed_orders.tsv", "COMPLETED_ORDER", null, "COMPLETED_ORDERS_END");
					break;
				}
			}
		} catch (IOException e) {
			// client gone
		} finally {
			clients.remove(s);
		}
	}

	/** Each row of the file, as name=value pairs under its header, in a message (and a second one). */
	private void answer(PrintWriter out, String reqId, String file, String type, String type2, String end)
			throws IOException {
		List<String> lines = Files.readAllLines(new File(dataDir, file).toPath(), StandardCharsets.UTF_8);
		String[] header = lines.get(0).split("\t");
		for (String row : lines.subList(1, lines.size())) {
			if (row.isBlank()) {
				continue;
			}
			String[] values = row.split("\t", -1);
			List<String> pairs = new ArrayList<>();
			for (int i = 0; i < header.length && i < values.length; i++) {
				pairs.add(header[i] + "=" + values[i]);
			}
			String fields = reqId + "\t" + String.join("\t", pairs);
			out.println(type + "\t" + fields);
			if (type2 != null) {
				out.println(type2 + "\t" + fields);
			}
		}
		out.println(end + "\t" + reqId);
	}
}
