// Stand-in for the app's update server at appmaker.example, which cannot be had here. It serves
// the files under a folder over HTTP GET by the request's path, whether the request line holds a
// path (as a server receives it) or a full URL (as a proxy receives it), and answers 404 otherwise.
// Run: java stubs/UpdateServer.java <folder> <port>   (port 0 takes a free port; it prints the port)
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		Path root = Path.of(args[0]).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/", exchange -> {
			Path file = root.resolve("." + exchange.getRequestURI().getPath()).normalize();
			boolean found = exchange.getRequestMethod().equals("GET") && file.startsWith(root)
					&& Files.isRegularFile(file);
			byte[] body = found ? Files.readAllBytes(file) : "Not found\n".getBytes();
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("Serving " + root + " on port " + server.getAddress().getPort());
	}
}
