package de.dordavan.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the eXist server that the editor's servers point at, on this machine only: it serves the
 * workbench page /workbench/index.xql, whose buttons set the class of its toolbar_save_dirty element to "dirty",
 * "saving" or nothing, and answers the XML-RPC address /exist/xmlrpc that RemoteConnection asks. Each request is
 * printed. Usage: java -cp de.dordavan.stubs.jar de.dordavan.stubs.ExistServer [port, 8080 by default]
 */
public class ExistServer {

	private static final String PAGE = "<!DOCTYPE html><html><head><title>Workbench</title></head><body>"
			+ "<h1>eXist stand-in on port %d</h1><p>Save state: <b id=\"toolbar_save_dirty\" class=\"\">saved</b></p>"
			+ "<p><button onclick=\"mark('dirty')\">Make dirty</button> <button onclick=\"mark('saving')\">Saving</button> "
			+ "<button onclick=\"mark('')\">Saved</button></p><script>function mark(c) {"
			+ "var e = document.getElementById('toolbar_save_dirty'); e.className = c; e.textContent = c || 'saved'; }</script>"
			+ "</body></html>";

	private static final String XMLRPC = "<?xml version=\"1.0\"?><methodResponse><params><param><value><boolean>1</boolean>"
			+ "</value></param></params></methodResponse>";

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/workbench/index.xql", exchange -> answer(exchange, "text/html", String.format(PAGE, port)));
		server.createContext("/exist/xmlrpc", exchange -> answer(exchange, "text/xml", XMLRPC));
		server.start();
		System.out.println("eXist stand-in listening on port " + port);
	}

	private static void answer(HttpExchange exchange, String type, String body) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
