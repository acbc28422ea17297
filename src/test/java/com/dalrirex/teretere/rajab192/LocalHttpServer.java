package com.dalrirex.teretere.rajab192;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on localhost for tests (the JDK's HttpServer on a free port). serve() answers
 * requests for a path with a fixed content type and body; requests lists the paths asked for, in
 * order. routeAll() lets the app's shipped URLs (localhost:8000) reach it, as a device's network
 * would route them. Close it after the test.
 */
public final class LocalHttpServer implements Closeable {

	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final HttpServer server;
	private ProxySelector system;

	public LocalHttpServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	/** Serves body as contentType under path (and below it); returns the path's URL. */
	public String serve(String path, final String contentType, final byte[] body) {
		server.createContext(path, exchange -> {
			requests.add(exchange.getRequestURI().toString());
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			exchange.close();
		});
		return url(path);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Sends every HTTP request of the JVM through this server, as a proxy; close() undoes it. */
	public LocalHttpServer routeAll() {
		system = ProxySelector.getDefault();
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(proxy);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		return this;
	}

	@Override
	public void close() {
		if (system != null) {
			ProxySelector.setDefault(system);
		}
		server.stop(0);
	}
}
