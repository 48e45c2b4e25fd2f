/*
 * Exercises Patient create, update, conditional update, merge through a replaced-by link, and
 * delete over /r4 and /dstu3, plus the statuses for refused requests. Each test makes its own
 * identifiers with Patients.unique, so tests can share the one running server without their
 * patients colliding. Results are checked by reading the patient back by FHIR id or by running
 * $ihe-pix.
 */
package com.lanbelor.pix.fhir;

import static com.lanbelor.pix.fhir.Patients.A;
import static com.lanbelor.pix.fhir.Patients.B;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.context.FhirContext;

import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.Patient;
import org.junit.jupiter.api.Test;

/** Patient feed over R4 and DSTU3: create, update, merge and delete, through the PIX Manager stand-in. */
class PatientFeedTest {
	private static final FhirContext R4 = FhirContext.forR4Cached();

	/**
	 * Patients.parse asserts status 200 first, so a missing patient fails the assertion instead of
	 * yielding an empty resource.
	 */
	private static Patient read(String id) throws Exception {
		return Patients.parse(R4, Patient.class, JettyServer.get("/r4/Patient/" + id), 200);
	}

	@Test
	void r4CreateAnswersTheIdOfTheSourceDomain() throws Exception {
		String a = Patients.unique("c"), b = Patients.unique("c");
		JettyServer.Response response = JettyServer.post("/r4/Patient", Patients.json(a, b, "\"name\":[{\"family\":\"Created\"}]"));
		assertEquals(201, response.status(), response.body());
		// The Location ends with the id derived from the A value. For example, a = "c1xab" gives
		// "1.3.6.1.4.1.21367.13.20.1000-c1xab", because idOf drops the 8-character "urn:oid:"
		// prefix.
		assertTrue(response.location().endsWith("/r4/Patient/" + Patients.idOf(a)), response.location());
		Patient patient = read(Patients.idOf(a));
		assertEquals("Created", patient.getNameFirstRep().getFamily());
		// On read, the MPI identifier comes first and the B id is kept among the others; the A id
		// is not asserted.
		assertEquals(Patients.MPI, patient.getIdentifierFirstRep().getSystem());
		assertTrue(patient.getIdentifier().stream().anyMatch(i -> B.equals(i.getSystem()) && b.equals(i.getValue())));
	}

	@Test
	void r4UpdateRevisesTheStoredPatient() throws Exception {
		String a = Patients.unique("u");
		String id = Patients.create("/r4", Patients.json(a, null, "\"name\":[{\"family\":\"Before\"}],\"gender\":\"female\""));
		// The PUT body leaves out gender, yet gender stays female, so update revises the stored
		// record rather than replacing it wholesale.
		JettyServer.Response response = JettyServer.put("/r4/Patient/" + id, Patients.json(a, null, "\"id\":\"" + id + "\",\"name\":[{\"family\":\"After\"}]"));
		assertEquals(200, response.status(), response.body());
		Patient patient = read(id);
		assertEquals("After", patient.getNameFirstRep().getFamily());
		assertEquals("female", patient.getGender().toCode());
	}

	@Test
	void r4ConditionalUpdateMustMatchTheSourceIdentifier() throws Exception {
		String a = Patients.unique("k");
		String id = Patients.create("/r4", Patients.json(a, null, null));
		// The condition names A|other while the body carries A|a, so the server refuses with a 500
		// and this exact message. JettyServer.send encodes "|" as %7C.
		JettyServer.Response mismatch = JettyServer.put("/r4/Patient?identifier=" + A + "|other", Patients.json(a, null, "\"name\":[{\"family\":\"No\"}]"));
		OperationOutcome outcome = Patients.parse(R4, OperationOutcome.class, mismatch, 500);
		assertEquals("Condition doesn't match ResourceId!", outcome.getIssueFirstRep().getDiagnostics());
		// With a matching condition the update succeeds and changes the patient found under the id
		// returned by create.
		assertEquals(200, JettyServer.put("/r4/Patient?identifier=" + A + "|" + a, Patients.json(a, null, "\"name\":[{\"family\":\"Yes\"}]")).status());
		assertEquals("Yes", read(id).getNameFirstRep().getFamily());
	}

	@Test
	void r4UpdateWithAReplacedByLinkMergesIntoTheSurvivor() throws Exception {
		String survivor = Patients.unique("s"), donor = Patients.unique("d"), donorB = Patients.unique("d");
		Patients.create("/r4", Patients.json(survivor, null, null));
		String donorId = Patients.create("/r4", Patients.json(donor, donorB, null));
		// The donor is updated with a replaced-by link to the survivor's A id. $ihe-pix on the
		// survivor must then list both of the donor's ids, showing that they moved to the
		// survivor.
		JettyServer.Response response = JettyServer.put("/r4/Patient/" + donorId, Patients.json(donor, donorB, "\"id\":\"" + donorId
				+ "\",\"link\":[{\"type\":\"replaced-by\",\"other\":{\"identifier\":{\"system\":\"" + A + "\",\"value\":\"" + survivor + "\"}}}]"));
		assertEquals(200, response.status(), response.body());
		Parameters pix = Patients.parse(R4, Parameters.class, JettyServer.get("/r4/Patient/$ihe-pix?sourceIdentifier=" + A + "|" + survivor), 200);
		String ids = R4.newJsonParser().encodeResourceToString(pix);
		// The check looks for each value as a quoted string in the encoded Parameters, so neither
		// the system nor the parameter name is verified.
		assertTrue(ids.contains("\"" + donor + "\"") && ids.contains("\"" + donorB + "\""), ids);
	}

	@Test
	void r4ConditionalDeleteNullifiesThePatient() throws Exception {
		String a = Patients.unique("x");
		String id = Patients.create("/r4", Patients.json(a, null, null));
		// A conditional delete by A identifier answers 204, and the patient can no longer be read.
		assertEquals(204, JettyServer.delete("/r4/Patient?identifier=" + A + "|" + a).status());
		assertEquals(404, JettyServer.get("/r4/Patient/" + id).status());
	}

	@Test
	void r4DeleteByIdNullifiesThePatient() throws Exception {
		String id = Patients.create("/r4", Patients.json(Patients.unique("x"), null, null));
		assertEquals(204, JettyServer.delete("/r4/Patient/" + id).status());
		assertEquals(404, JettyServer.get("/r4/Patient/" + id).status());
	}

	@Test
	void dstu3CreateUpdateAndDelete() throws Exception {
		String a = Patients.unique("t");
		String id = Patients.create("/dstu3", Patients.json(a, null, "\"name\":[{\"family\":\"Three\"}]"));
		// Over DSTU3, create also answers with the id derived from the A value.
		assertEquals(Patients.idOf(a), id);
		// This PUT body carries no identifier; the id in the URL alone selects the record.
		assertEquals(200, JettyServer.put("/dstu3/Patient/" + id, "{\"resourceType\":\"Patient\",\"id\":\"" + id + "\",\"name\":[{\"family\":\"Tres\"}]}").status());
		org.hl7.fhir.dstu3.model.Patient patient = Patients.parse(FhirContext.forDstu3Cached(), org.hl7.fhir.dstu3.model.Patient.class, JettyServer.get("/dstu3/Patient/" + id), 200);
		assertEquals("Tres", patient.getNameFirstRep().getFamily());
		assertEquals(204, JettyServer.delete("/dstu3/Patient/" + id).status());
		assertEquals(404, JettyServer.get("/dstu3/Patient/" + id).status());
	}

	@Test
	void errorAcknowledgementsEndInA500WithTheMpiText() throws Exception {
		String a = Patients.unique("e");
		String unknown = Patients.idOf(a);
		// This id was never created, so the update is refused with a 500 whose diagnostic starts
		// "Unknown patient".
		JettyServer.Response revise = JettyServer.put("/r4/Patient/" + unknown, Patients.json(a, null, "\"id\":\"" + unknown + "\""));
		assertTrue(Patients.parse(R4, OperationOutcome.class, revise, 500).getIssueFirstRep().getDiagnostics().startsWith("Unknown patient"));
		Patients.create("/r4", Patients.json(a, null, null));
		JettyServer.Response add = JettyServer.post("/r4/Patient", Patients.json(a, null, null));
		// Creating the same A identifier a second time is refused with a diagnostic ending
		// "already exists".
		assertTrue(Patients.parse(R4, OperationOutcome.class, add, 500).getIssueFirstRep().getDiagnostics().endsWith("already exists"));
		JettyServer.Response dstu3 = JettyServer.delete("/dstu3/Patient/" + Patients.idOf(Patients.unique("e")));
		assertEquals(500, dstu3.status());
		// The DSTU3 body is only searched for the text, not parsed, since only the status and
		// message are checked.
		assertTrue(dstu3.body().contains("Unknown patient"), dstu3.body());
	}
}
