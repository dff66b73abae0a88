package com.ixtaren.qiroatalquranlengkap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A local HTTP server for tests: answers each path with what {@link #serve} gave it, 404 otherwise. */
public class LocalServer implements AutoCloseable {

	private final HttpServer server;
	/**
	 * Concurrent because the server's thread reads answers while the test thread adds them.
	 */
	private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
	private ProxySelector proxies;

	public LocalServer() throws IOException {
		// Port 0 takes any free port; url() reports the one chosen.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			Object[] answer = answers.get(exchange.getRequestURI().getPath());
			byte[] body = answer == null ? new byte[0] : (byte[]) answer[1];
			if (answer != null) {
				exchange.getResponseHeaders().set("Content-Type", (String) answer[0]);
			}
			// A length of -1 means no body. 0 would start a chunked body, so an empty or missing
			// answer sends -1.
			exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public LocalServer serve(String path, String contentType, byte[] body) {
		// Serving a path again replaces its answer.
		answers.put(path, new Object[] {contentType, body});
		return this;
	}

	public LocalServer serve(String path, String contentType, String body) {
		return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Also answers what the app asks of localhost:port (the media server that its arrays name), as
	 * the JVM's proxy for that port, without taking the port from a server that runs there.
	 */
	public LocalServer standInFor(int port) {
		// Kept so that close() can restore it and so other URIs still go through it.
		proxies = ProxySelector.getDefault();
		Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only localhost at exactly this port goes to this server; every other URI is left
				// to the previous selector.
				return "localhost".equals(uri.getHost()) && uri.getPort() == port ? List.of(proxy) : proxies.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		return this;
	}

	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		// Null when standInFor was never called.
		if (proxies != null) {
			ProxySelector.setDefault(proxies);
		}
		// Stops at once without waiting for exchanges in progress.
		server.stop(0);
	}
}
