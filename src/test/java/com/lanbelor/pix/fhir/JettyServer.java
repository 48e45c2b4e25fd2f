package com.lanbelor.pix.fhir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** The web application (src/main/webapp, its web.xml) in a Jetty on a free loopback port, started once per JVM. */
public final class JettyServer {
	/** A response: its status, body and Location header. */
	public record Response(int status, String body, String location) {
	}

	private static String baseUrl;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private JettyServer() {
	}

	/** The server's base URL, e.g. {@code http://127.0.0.1:<port>}; starts the server on the first call. */
	public static synchronized String baseUrl() throws Exception {
		if (baseUrl == null) {
			Server server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("127.0.0.1");
			server.addConnector(connector);
			WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
			webapp.setParentLoaderPriority(true);
			server.setHandler(webapp);
			server.start();
			if (!webapp.isAvailable()) {
				throw new IllegalStateException("The web application did not start", webapp.getUnavailableException());
			}
			baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
		}
		return baseUrl;
	}

	public static Response get(String path) throws Exception {
		return send("GET", path, null);
	}

	public static Response post(String path, String body) throws Exception {
		return send("POST", path, body);
	}

	public static Response put(String path, String body) throws Exception {
		return send("PUT", path, body);
	}

	public static Response delete(String path) throws Exception {
		return send("DELETE", path, null);
	}

	/** Sends a request to base URL + path, asking for and sending FHIR JSON. */
	public static Response send(String method, String path, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl() + path.replace("|", "%7C"))).header("Accept", "application/fhir+json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (body != null) {
			request.header("Content-Type", "application/fhir+json");
		}
		HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
		return new Response(response.statusCode(), response.body(), response.headers().firstValue("Location").orElse(null));
	}
}
