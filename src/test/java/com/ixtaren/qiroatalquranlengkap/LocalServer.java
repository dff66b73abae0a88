package com.ixtaren.qiroatalquranlengkap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A local HTTP server for tests: answers each path with what {@link #serve} gave it, 404 otherwise. */
public class LocalServer implements AutoCloseable {

	private final HttpServer server;
	private final Map<String, Object[]> answers = new ConcurrentHashMap<>();

	public LocalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			Object[] answer = answers.get(exchange.getRequestURI().getPath());
			byte[] body = answer == null ? new byte[0] : (byte[]) answer[1];
			if (answer != null) {
				exchange.getResponseHeaders().set("Content-Type", (String) answer[0]);
			}
			exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public LocalServer serve(String path, String contentType, byte[] body) {
		answers.put(path, new Object[] {contentType, body});
		return this;
	}

	public LocalServer serve(String path, String contentType, String body) {
		return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
