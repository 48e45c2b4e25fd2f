/*
 * Reads the capability statements the server publishes under /r4, /dstu3 and /dstu2. For R4 it
 * checks the name, publisher, kind and a URL built from the live base URL. It also checks that the
 * Patient, Subscription and RelatedPerson resources are listed and that Patient offers the ihe-pix
 * operation. For the two older versions it checks only the prefix of the FHIR version.
 */
package com.lanbelor.pix.fhir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.context.FhirContext;

import java.util.List;
import java.util.stream.Collectors;

import org.hl7.fhir.r4.model.CapabilityStatement;
import org.hl7.fhir.r4.model.CapabilityStatement.CapabilityStatementRestResourceComponent;
import org.junit.jupiter.api.Test;

class MetadataTest {
	@Test
	void r4CapabilityStatement() throws Exception {
		JettyServer.Response response = JettyServer.get("/r4/metadata");
		assertEquals(200, response.status(), response.body());
		CapabilityStatement cs = FhirContext.forR4Cached().newJsonParser().parseResource(CapabilityStatement.class, response.body());
		assertEquals("Spirit PIX FHIR Server", cs.getName());
		assertEquals("Sample Health Systems", cs.getPublisher());
		assertEquals(CapabilityStatement.CapabilityStatementKind.INSTANCE, cs.getKind());
		// The URL contains the server's free port, so it is compared against baseUrl(), which
		// returns the same cached value once the server has started.
		assertEquals(JettyServer.baseUrl() + "/r4/metadata", cs.getUrl());
		// Collectors.toMap throws IllegalStateException on duplicate keys, so two resource entries
		// of the same type fail the test here.
		var resources = cs.getRestFirstRep().getResource().stream().collect(Collectors.toMap(CapabilityStatementRestResourceComponent::getType, r -> r));
		assertTrue(resources.keySet().containsAll(List.of("Patient", "Subscription", "RelatedPerson")), resources.keySet().toString());
		CapabilityStatementRestResourceComponent patient = resources.get("Patient");
		assertTrue(patient.getOperation().stream().anyMatch(o -> o.getName().equals("ihe-pix")), response.body());
	}

	@Test
	void olderVersions() throws Exception {
		JettyServer.Response dstu3 = JettyServer.get("/dstu3/metadata");
		assertEquals(200, dstu3.status(), dstu3.body());
		String version3 = FhirContext.forDstu3Cached().newJsonParser()
				.parseResource(org.hl7.fhir.dstu3.model.CapabilityStatement.class, dstu3.body()).getFhirVersion();
		// A version starting "3.0." is DSTU3 and one starting "1.0." is DSTU2, so each base must
		// answer with its own version.
		assertTrue(version3.startsWith("3.0."), version3);
		JettyServer.Response dstu2 = JettyServer.get("/dstu2/metadata");
		assertEquals(200, dstu2.status(), dstu2.body());
		String version2 = FhirContext.forDstu2Cached().newJsonParser()
				.parseResource(ca.uhn.fhir.model.dstu2.resource.Conformance.class, dstu2.body()).getFhirVersion();
		assertTrue(version2.startsWith("1.0."), version2);
	}
}
