/*
 * Checks the server's Subscription endpoint and the notifications it sends when a patient feed
 * arrives, all through the JettyServer request helpers. subscription builds the JSON body, create
 * posts it and returns the new id, and assertFails expects a 500 OperationOutcome with an exact
 * diagnostics text. Subscriptions stay on the server after a test, so the notification test
 * deletes its six in a finally block. A separate test checks that RejectionHandler drops a task
 * rejected by a shut-down executor without blocking and without running it.
 */
package com.lanbelor.pix.fhir;

import static com.lanbelor.pix.fhir.Patients.A;
import static com.lanbelor.pix.fhir.Patients.B;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.context.FhirContext;

import com.lanbelor.pix.fhir.common.RejectionHandler;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Subscription;
import org.junit.jupiter.api.Test;

/** Subscriptions on /r4/Subscription and the notifications a feed sends to them. */
class SubscriptionTest {
	/**
	 * One cached R4 context, reused by every parse in these tests.
	 */
	private static final FhirContext R4 = FhirContext.forR4Cached();

	/**
	 * Joins the JSON as plain strings without escaping, so no argument may hold a quote or
	 * backslash. A null id leaves out "id" (for POST); PUT bodies pass the id.
	 */
	private static String subscription(String id, String status, String type, String criteria, String endpoint, String payload) {
		return "{\"resourceType\":\"Subscription\"," + (id == null ? "" : "\"id\":\"" + id + "\",") + "\"status\":\"" + status + "\",\"reason\":\"test\",\"criteria\":\"" + criteria
				+ "\",\"channel\":{\"type\":\"" + type + "\",\"endpoint\":\"" + endpoint + "\",\"payload\":\"" + payload + "\"}}";
	}

	/**
	 * Takes the id from the Location header: the greedy pattern removes everything up to the last
	 * "/Subscription/", so ".../r4/Subscription/42" gives "42".
	 */
	private static String create(String criteria, String endpoint, String payload) throws Exception {
		JettyServer.Response response = JettyServer.post("/r4/Subscription", subscription(null, "requested", "message", criteria, endpoint, payload));
		assertEquals(201, response.status(), response.body());
		return response.location().replaceAll(".*/Subscription/", "");
	}

	/**
	 * Parses the body as an OperationOutcome, passing 500 as the expected status, and compares the
	 * first issue's diagnostics exactly.
	 */
	private static void assertFails(JettyServer.Response response, String diagnostics) {
		assertEquals(diagnostics, Patients.parse(R4, OperationOutcome.class, response, 500).getIssueFirstRep().getDiagnostics());
	}

	@Test
	void lifecycleAndValidation() throws Exception {
		// Posted as requested, the subscription reads back as ACTIVE.
		String id = create("Patient", "http://127.0.0.1:1/none", "application/fhir+json");
		assertEquals(Subscription.SubscriptionStatus.ACTIVE, Patients.parse(R4, Subscription.class, JettyServer.get("/r4/Subscription/" + id), 200).getStatus());
		String url = "/r4/Subscription/" + id;
		// An active subscription cannot go straight back to requested; it must first be set OFF,
		// after which requested makes it ACTIVE again.
		assertFails(JettyServer.put(url, subscription(id, "requested", "message", "Patient", "http://127.0.0.1:1/none", "application/fhir+json")), "Subscription Status should be equal to OFF!");
		assertEquals(200, JettyServer.put(url, subscription(id, "off", "message", "Patient", "http://127.0.0.1:1/none", "application/fhir+json")).status());
		assertEquals(Subscription.SubscriptionStatus.OFF, Patients.parse(R4, Subscription.class, JettyServer.get(url), 200).getStatus());
		assertEquals(200, JettyServer.put(url, subscription(id, "requested", "message", "Patient", "http://127.0.0.1:1/none", "application/fhir+json")).status());
		assertEquals(Subscription.SubscriptionStatus.ACTIVE, Patients.parse(R4, Subscription.class, JettyServer.get(url), 200).getStatus());
		// Once deleted, GET, PUT and a second DELETE all give 404, so a PUT does not recreate the
		// subscription.
		assertTrue(JettyServer.delete(url).status() < 300);
		assertEquals(404, JettyServer.get(url).status());
		assertEquals(404, JettyServer.put(url, subscription(id, "off", "message", "Patient", "http://127.0.0.1:1/none", "application/fhir+json")).status());
		assertEquals(404, JettyServer.delete(url).status());

		// Each rejected POST changes exactly one field of an otherwise valid body: channel type,
		// payload, criteria, then status.
		assertFails(JettyServer.post("/r4/Subscription", subscription(null, "requested", "rest-hook", "Patient", "http://x", "application/fhir+json")), "Subscription Channel Type should be equal to message!");
		assertFails(JettyServer.post("/r4/Subscription", subscription(null, "requested", "message", "Patient", "http://x", "text/plain")),
				"Subscription Payload can NOT be null and should follow the predefined values!");
		assertFails(JettyServer.post("/r4/Subscription", subscription(null, "requested", "message", "Observation", "http://x", "application/fhir+json")),
				"Subscription Criteria can NOT be null and should follow the predefined values!");
		assertFails(JettyServer.post("/r4/Subscription", subscription(null, "active", "message", "Patient", "http://x", "application/fhir+json")), "Subscription Status should be equal to REQUESTED!");
	}

	@Test
	void aSenderThatIsShutDownDropsTheRejectedNotification() {
		// Shutting the executor down first makes execute reject the task and hand it to
		// RejectionHandler. The timeout fails the test if the handler blocks for more than 5 s,
		// and ran staying false shows the task was dropped.
		ThreadPoolExecutor sender = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new RejectionHandler());
		sender.shutdown();
		AtomicBoolean ran = new AtomicBoolean();
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> sender.execute(() -> ran.set(true)));
		assertFalse(ran.get());
	}

	@Test
	void notificationsReachTheSubscriptionsWhoseCriteriaMatch() throws Exception {
		// Keys are request paths with the slashes removed, and values are "content-type body"
		// strings. Concurrent collections are used because the server's thread writes while the
		// test thread reads.
		Map<String, List<String>> received = new ConcurrentHashMap<>();
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/", exchange -> {
			received.computeIfAbsent(exchange.getRequestURI().getPath().replace("/", ""), k -> new CopyOnWriteArrayList<>())
					.add(exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Status 200 with length -1 sends no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		receiver.start();
		String endpoint = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/";
		String a = Patients.unique("n"), b = Patients.unique("n");
		// Six subscriptions, each with its own path. Four of them match the fed patient. "other"
		// names an identifier value that is never fed, and "off" is turned OFF below, so neither
		// may be notified. "byid" asks for XML.
		List<String> ids = List.of(create("Patient", endpoint + "all", "application/fhir+json"),
				create("Patient?_id=" + Patients.idOf(a), endpoint + "byid", "application/fhir+xml"),
				create("Patient?identifier=" + A + "|" + a, endpoint + "identifier", "application/fhir+json"),
				create("Patient?organization=" + B, endpoint + "organization", "application/fhir+json"),
				create("Patient?identifier=" + A + "|" + Patients.unique("other"), endpoint + "other", "application/fhir+json"),
				create("Patient", endpoint + "off", "application/fhir+json"));
		assertEquals(200, JettyServer.put("/r4/Subscription/" + ids.get(5), subscription(ids.get(5), "off", "message", "Patient", endpoint + "off", "application/fhir+json")).status());
		try {
			assertEquals(200, JettyServer.post("/r4/", FeedBundleTest.feed(FeedBundleTest.patient(a, b, "Notified"), Bundle.HTTPVerb.POST)).status());
			// Polls for up to 100 × 100 ms = 10 s until four paths have been hit. The extra 300 ms
			// then gives late or unwanted notifications time to arrive before the assertions.
			for (int i = 0; i < 100 && received.size() < 4; i++) {
				Thread.sleep(100);
			}
			Thread.sleep(300);
			assertEquals(List.of("all", "byid", "identifier", "organization"), received.keySet().stream().sorted().toList());
			// Each path got exactly one notification, and each names the patient.
			assertTrue(received.values().stream().allMatch(l -> l.size() == 1 && l.get(0).contains(a)), received.toString());
			assertTrue(received.get("byid").get(0).startsWith("application/fhir+xml"), received.get("byid").get(0));
			// Drops the content type and everything else before the first '{', leaving the JSON
			// body.
			Bundle notification = R4.newJsonParser().parseResource(Bundle.class, received.get("all").get(0).replaceFirst("^[^{]*", ""));
			assertEquals(Bundle.BundleType.MESSAGE, notification.getType());
			// The second entry is the history Bundle. Its request method POST mirrors the verb of
			// the fed entry.
			Bundle history = (Bundle) notification.getEntry().get(1).getResource();
			assertEquals(Bundle.HTTPVerb.POST, history.getEntryFirstRep().getRequest().getMethod());
		} finally {
			// Stops the receiver and deletes all six subscriptions so later feeds do not notify
			// them. The delete results are not checked.
			receiver.stop(0);
			for (String id : ids) {
				JettyServer.delete("/r4/Subscription/" + id);
			}
		}
	}
}
