package com.dalrirex.teretere.rajab192;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on localhost for tests (the JDK's HttpServer on a free port). serve() answers
 * requests for a path with a fixed content type and body; requests lists the paths asked for, in
 * order. Close it after the test.
 */
public final class LocalHttpServer implements Closeable {

	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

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

	@Override
	public void close() {
		server.stop(0);
	}
}
