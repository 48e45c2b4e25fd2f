/*
 * Queries $ihe-pix on all three FHIR versions for patients created through the patient feed. It
 * checks which cross-referenced identifiers come back, both with and without a targetSystem. It
 * also checks the status codes for an unknown identifier, an unknown assigning authority, an
 * unknown target system and a source identifier without a system.
 */
package com.lanbelor.pix.fhir;

import static com.lanbelor.pix.fhir.Patients.A;
import static com.lanbelor.pix.fhir.Patients.B;
import static com.lanbelor.pix.fhir.Patients.MPI;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.context.FhirContext;

import java.util.List;
import java.util.stream.Collectors;

import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.Reference;
import org.junit.jupiter.api.Test;

/** $ihe-pix over R4, DSTU3 and DSTU2, through the PIX Manager stand-in. */
class PixTest {
	private static final FhirContext R4 = FhirContext.forR4Cached();

	private static String pix(String base, String source, String target) {
		// A null target omits targetSystem. For example, pix("/r4", A + "|x", null) gives
		// "/r4/Patient/$ihe-pix?sourceIdentifier=" + A + "|x".
		return base + "/Patient/$ihe-pix?sourceIdentifier=" + source + (target == null ? "" : "&targetSystem=" + target);
	}

	/** The parameters of that name, as "system|value" for identifiers and the reference for targetIds. */
	private static List<String> values(Parameters parameters, String name) {
		// Values are assumed to be either Identifier or Reference; a parameter with any other
		// value type throws ClassCastException in the cast to Reference.
		return parameters.getParameter().stream().filter(p -> p.getName().equals(name))
				.map(p -> p.getValue() instanceof Identifier ? ((Identifier) p.getValue()).getSystem() + "|" + ((Identifier) p.getValue()).getValue() : ((Reference) p.getValue()).getReference())
				.collect(Collectors.toList());
	}

	@Test
	void r4ListsTheRecordsIdsAndTheirTargetIds() throws Exception {
		String a = Patients.unique("p"), b = Patients.unique("p");
		Patients.create("/r4", Patients.json(a, b, null));
		Parameters all = Patients.parse(R4, Parameters.class, JettyServer.get(pix("/r4", A + "|" + a, null)), 200);
		// For a patient fed with A and B ids, queried by A, the targetIdentifier parameters are
		// the MPI id and then B|b; the source A id is not among them.
		List<String> ids = values(all, "targetIdentifier");
		assertEquals(2, ids.size(), ids.toString());
		assertTrue(ids.get(0).startsWith(MPI + "|"), ids.toString());
		assertEquals(B + "|" + b, ids.get(1));
		// There is one targetId, a Patient reference built from B without "urn:oid:", a dash and
		// b, which is the same rule idOf applies to domain A.
		assertEquals(List.of("Patient/" + B.substring(8) + "-" + b), values(all, "targetId"));
		// With targetSystem B, only the B identifier is returned.
		Parameters onlyB = Patients.parse(R4, Parameters.class, JettyServer.get(pix("/r4", A + "|" + a, B)), 200);
		assertEquals(List.of(B + "|" + b), values(onlyB, "targetIdentifier"));
	}

	@Test
	void dstu3ListsTheIdsAndOneTargetId() throws Exception {
		String a = Patients.unique("p"), b = Patients.unique("p");
		Patients.create("/dstu3", Patients.json(a, b, null));
		// The DSTU3 query runs from the B side with target A and must return two parameters, with
		// targetId first and A's value somewhere in the body.
		JettyServer.Response response = JettyServer.get(pix("/dstu3", B + "|" + b, A));
		org.hl7.fhir.dstu3.model.Parameters parameters = Patients.parse(FhirContext.forDstu3Cached(), org.hl7.fhir.dstu3.model.Parameters.class, response, 200);
		assertEquals(2, parameters.getParameter().size(), response.body());
		assertEquals("targetId", parameters.getParameter().get(0).getName());
		assertTrue(response.body().contains("\"value\":\"" + a + "\""), response.body());
	}

	@Test
	void dstu2HandsTheTargetSystemToTheMpi() throws Exception {
		String a = Patients.unique("p"), b = Patients.unique("p");
		// The patient is created through /r4 but queried through /dstu2, so both bases must see
		// the same patients.
		Patients.create("/r4", Patients.json(a, b, null));
		JettyServer.Response all = JettyServer.get(pix("/dstu2", A + "|" + a, null));
		ca.uhn.fhir.model.dstu2.resource.Parameters parameters = Patients.parse(FhirContext.forDstu2Cached(), ca.uhn.fhir.model.dstu2.resource.Parameters.class, all, 200);
		assertEquals(2, parameters.getParameter().size(), all.body());
		JettyServer.Response onlyB = JettyServer.get(pix("/dstu2", A + "|" + a, B));
		assertEquals(1, Patients.parse(FhirContext.forDstu2Cached(), ca.uhn.fhir.model.dstu2.resource.Parameters.class, onlyB, 200).getParameter().size());
		assertTrue(onlyB.body().contains(b), onlyB.body());
	}

	@Test
	void errorStatuses() throws Exception {
		String a = Patients.unique("p");
		Patients.create("/r4", Patients.json(a, null, null));
		// An unknown value in a known domain gives 404 with this diagnostic; an unknown assigning
		// authority in the next query gives 400.
		OperationOutcome notFound = Patients.parse(R4, OperationOutcome.class, JettyServer.get(pix("/r4", A + "|" + Patients.unique("none"), null)), 404);
		assertEquals("sourceIdentifier Patient Identifier not found", notFound.getIssueFirstRep().getDiagnostics());
		OperationOutcome badRoot = Patients.parse(R4, OperationOutcome.class, JettyServer.get(pix("/r4", "urn:oid:9.8.7|" + a, null)), 400);
		assertEquals("sourceIdentifier Assigning Authority not found", badRoot.getIssueFirstRep().getDiagnostics());
		assertEquals(404, JettyServer.get(pix("/dstu3", A + "|" + Patients.unique("none"), null)).status());
		JettyServer.Response dstu2NotFound = JettyServer.get(pix("/dstu2", A + "|" + Patients.unique("none"), null));
		// On DSTU2 a miss still returns a Parameters body, with no parameters and status 404.
		assertEquals(0, Patients.parse(FhirContext.forDstu2Cached(), ca.uhn.fhir.model.dstu2.resource.Parameters.class, dstu2NotFound, 404).getParameter().size());
		JettyServer.Response badTarget = JettyServer.get(pix("/dstu2", A + "|" + a, "urn:oid:9.8.7"));
		// An unknown targetSystem on DSTU2 answers 403.
		assertEquals(403, badTarget.status());
		assertTrue(badTarget.body().contains("targetSystem not found"), badTarget.body());
		// A sourceIdentifier without a "system|" part answers 400 on all three bases.
		JettyServer.Response noSystem = JettyServer.get(pix("/r4", a, null));
		assertEquals(400, noSystem.status());
		assertTrue(noSystem.body().contains("NO Source Identifier System Provided."), noSystem.body());
		assertEquals(400, JettyServer.get(pix("/dstu3", a, null)).status());
		assertEquals(400, JettyServer.get(pix("/dstu2", a, null)).status());
	}
}
