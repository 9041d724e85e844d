/*
 * Stand-in for the graph server (graph.facebook.com), which these machines can't reach. Run it with
 * java stubs/GraphStub.java PORT from the project root; it reads stubs/profiles.txt (a numeric id and a
 * name a line, in the order the answer gives them) and answers GET /?id=X, also in the proxy form sent
 * through http.proxyHost and http.proxyPort, with an object of its "id" and "name" fields, such as
 * {"id":"42","name":"jane.doe"}, for a known name or numeric id, or with a graph-style error object for
 * anything else.
 */
package stubs;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class GraphStub {
	public static void main( String[] args ) throws Exception {
		Map<String, String[]> profiles = new HashMap<>();

		for ( String line : Files.readAllLines(Path.of("stubs/profiles.txt")) ) {
			String[] fields = line.trim().split("\\s+");
			if ( fields.length == 2 ) {
				profiles.put(fields[0], fields);
				profiles.put(fields[1], fields);
			}
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String id = "";
			String query = exchange.getRequestURI().getRawQuery();

			for ( String param : query == null ? new String[0] : query.split("&") ) {
				if ( param.startsWith("id=") ) { id = URLDecoder.decode(param.substring(3), StandardCharsets.UTF_8); }
			}

			String[] profile = profiles.get(id);
			String body = profile != null
				? "{" + field(profile[0]) + "," + field(profile[1]) + "}"
				: "{\"error\":{\"message\":\"Unknown object: " + id.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"type\":\"GraphMethodException\",\"code\":803}}";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

			exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
			exchange.sendResponseHeaders(profile != null ? 200 : 404, bytes.length);
			try ( OutputStream out = exchange.getResponseBody() ) { out.write(bytes); }
		});
		server.start();
		System.out.println("Graph stand-in on http://localhost:" + args[0] + "/");
	}

	private static String field( String value ) {
		return "\"" + (value.matches("\\d+") ? "id" : "name") + "\":\"" + value + "\"";
	}
}
