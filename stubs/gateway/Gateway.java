/*
 * Stand-in for the door gateway's web server (a device): serves a folder over HTTP on 127.0.0.1 (the
 * provisioning file config.ini, the history list history.txt, the pictures and the certificates) and
 * answers /cgi-bin/adduser.cgi?type=delhistory&id=N by leaving entry N out of the history list from then on.
 * The folder itself is not changed.
 *
 * Start: java -cp target/classes gateway.Gateway PORT FOLDER
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Gateway {
	private static final String HISTORY = "/history.txt";
	private static final String DELETE = "/cgi-bin/adduser.cgi";

	private final HttpServer server;
	private final File folder;
	private final Set<String> deleted = ConcurrentHashMap.newKeySet();

	public Gateway(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		File file = new File(folder, path);
		byte[] body;
		if (path.equals(DELETE) && query != null && query.matches("type=delhistory&id=\\S+")) {
			deleted.add(query.substring(query.indexOf("id=") + 3));
			body = "OK\n".getBytes(StandardCharsets.UTF_8);
		} else if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		} else if (path.equals(HISTORY)) {
			StringBuilder list = new StringBuilder();
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (!deleted.contains(line.split(" ")[0])) {
					list.append(line).append('\n');
				}
			}
			body = list.toString().getBytes(StandardCharsets.UTF_8);
		} else {
			body = Files.readAllBytes(file.toPath());
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new Gateway(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Gateway stand-in serving " + args[1] + " on http://127.0.0.1:" + args[0]);
	}
}
