// Stand-in for the app's update server at appmaker.example, which cannot be had here. It serves
// the files under a folder over HTTPS GET by the request's path, and answers 404 otherwise, with
// the key and certificate in a keystore (one for appmaker.example, made with keytool). Its port is
// an HTTPS proxy: it answers each CONNECT and tunnels the connection to that server.
// Run: java stubs/UpdateServer.java <folder> <port> <keystore> <password>   (port 0 takes a free port; it prints the port)
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		Path root = Path.of(args[0]).toAbsolutePath().normalize();
		char[] password = args[3].toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File(args[2]), password), password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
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

		ServerSocket proxy = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("Serving " + root + " on port " + proxy.getLocalPort());
		while (true) {
			Socket client = proxy.accept();
			Socket target = new Socket("127.0.0.1", server.getAddress().getPort());
			new Thread(() -> {
				try (client; target) {
					// the CONNECT request ends with an empty line
					InputStream in = client.getInputStream();
					for (int b, ends = 0; ends < 4 && (b = in.read()) >= 0;)
						ends = b == '\r' || b == '\n' ? ends + 1 : 0;
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					new Thread(() -> {
						try {
							in.transferTo(target.getOutputStream());
						} catch (IOException e) {
						}
					}).start();
					target.getInputStream().transferTo(client.getOutputStream());
				} catch (IOException e) {
				}
			}).start();
		}
	}
}
