package com.lanbelor.pix.fhir;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.uhn.fhir.context.FhirContext;

import java.util.concurrent.atomic.AtomicInteger;

import org.hl7.fhir.instance.model.api.IBaseResource;

/** Patients fed through the server's own create, with ids unique in the JVM (the MPI stand-in lives as long). */
final class Patients {
	static final String A = "urn:oid:1.3.6.1.4.1.21367.13.20.1000";
	static final String B = "urn:oid:1.3.6.1.4.1.21367.13.20.2000";
	static final String MPI = "urn:oid:1.3.6.1.4.1.21367.13.20.3000";
	private static final AtomicInteger COUNTER = new AtomicInteger();

	private Patients() {
	}

	/** A value no other test uses. */
	static String unique(String prefix) {
		return prefix + COUNTER.incrementAndGet() + "x" + Long.toHexString(System.nanoTime() & 0xffffff);
	}

	/** The FHIR id of the id value in source domain A. */
	static String idOf(String valueInA) {
		return A.substring(8) + "-" + valueInA;
	}

	/** A Patient in JSON with an id in domain A, one in domain B when b is given, and the other members given as JSON. */
	static String json(String a, String b, String members) {
		return "{\"resourceType\":\"Patient\",\"identifier\":[{\"system\":\"" + A + "\",\"value\":\"" + a + "\"}"
				+ (b == null ? "" : ",{\"system\":\"" + B + "\",\"value\":\"" + b + "\"}") + "]" + (members == null ? "" : "," + members) + "}";
	}

	/** Creates the patient through POST {base}/Patient and returns its FHIR id. */
	static String create(String base, String json) throws Exception {
		JettyServer.Response response = JettyServer.post(base + "/Patient", json);
		assertEquals(201, response.status(), response.body());
		return response.location().replaceAll(".*/Patient/", "");
	}

	static <T extends IBaseResource> T parse(FhirContext context, Class<T> type, JettyServer.Response response, int status) {
		assertEquals(status, response.status(), response.body());
		return context.newJsonParser().parseResource(type, response.body());
	}
}
