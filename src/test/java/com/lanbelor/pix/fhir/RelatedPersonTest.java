/*
 * Creates RelatedPerson relationships over /r4 between two fed patients and reads them back under
 * the patient's FHIR id. The patient may be named by identifier or by reference and must already
 * exist; an unknown one gives 500. A patient without a relationship reads as 404, and a versioned
 * read gives 400.
 */
package com.lanbelor.pix.fhir;

import static com.lanbelor.pix.fhir.Patients.A;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.context.FhirContext;

import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.RelatedPerson;
import org.junit.jupiter.api.Test;

/** RelatedPerson create and read (R4): the relationship is stored on the patient's record in the MPI stand-in. */
class RelatedPersonTest {
	private static final FhirContext R4 = FhirContext.forR4Cached();

	@Test
	void createThenReadByThePatientsId() throws Exception {
		String child = Patients.unique("r"), mother = Patients.unique("r");
		String childId = Patients.create("/r4", Patients.json(child, null, "\"name\":[{\"family\":\"Child\"}]"));
		Patients.create("/r4", Patients.json(mother, null, "\"name\":[{\"family\":\"Mother\"}]"));
		// The RelatedPerson's own identifier is the mother's A id, and its patient is the child,
		// given by identifier, with relationship code MTH.
		JettyServer.Response created = JettyServer.post("/r4/RelatedPerson", "{\"resourceType\":\"RelatedPerson\",\"identifier\":[{\"system\":\"" + A + "\",\"value\":\"" + mother
				+ "\"}],\"patient\":{\"identifier\":{\"system\":\"" + A + "\",\"value\":\"" + child + "\"}},\"relationship\":[{\"coding\":[{\"code\":\"MTH\"}]}]}");
		assertEquals(201, created.status(), created.body());
		// The read uses the child's FHIR id, not anything from the create response. The returned
		// patient reference is the mother's FHIR id, so the roles are swapped on read.
		RelatedPerson read = Patients.parse(R4, RelatedPerson.class, JettyServer.get("/r4/RelatedPerson/" + childId), 200);
		assertEquals("MTH", read.getRelationshipFirstRep().getCodingFirstRep().getCode());
		assertEquals(Patients.idOf(mother), read.getPatient().getReference());
	}

	@Test
	void thePatientMayBeGivenByReferenceAndMustBeKnown() throws Exception {
		String child = Patients.unique("r"), mother = Patients.unique("r");
		String childId = Patients.create("/r4", Patients.json(child, null, null));
		// The %s placeholder is filled by formatted, so the same template serves both a known and
		// an unknown patient reference.
		String relatedPerson = "{\"resourceType\":\"RelatedPerson\",\"identifier\":[{\"system\":\"" + A + "\",\"value\":\"" + mother
				+ "\"}],\"patient\":{\"reference\":\"Patient/%s\"},\"relationship\":[{\"coding\":[{\"code\":\"FTH\"}]}]}";
		JettyServer.Response created = JettyServer.post("/r4/RelatedPerson", relatedPerson.formatted(childId));
		assertEquals(201, created.status(), created.body());
		RelatedPerson read = Patients.parse(R4, RelatedPerson.class, JettyServer.get("/r4/RelatedPerson/" + childId), 200);
		assertEquals("FTH", read.getRelationshipFirstRep().getCodingFirstRep().getCode());
		// idOf of a fresh value names a patient that was never created, so the create is refused.
		JettyServer.Response unknown = JettyServer.post("/r4/RelatedPerson", relatedPerson.formatted(Patients.idOf(Patients.unique("none"))));
		assertTrue(Patients.parse(R4, OperationOutcome.class, unknown, 500).getIssueFirstRep().getDiagnostics().startsWith("Unknown patient"));
	}

	@Test
	void aPatientWithoutRelationshipIsNotFound() throws Exception {
		String id = Patients.create("/r4", Patients.json(Patients.unique("r"), null, null));
		OperationOutcome outcome = Patients.parse(R4, OperationOutcome.class, JettyServer.get("/r4/RelatedPerson/" + id), 404);
		assertEquals("RelatedPerson not found", outcome.getIssueFirstRep().getDiagnostics());
		// Reading a specific version through _history answers 400.
		assertEquals(400, JettyServer.get("/r4/RelatedPerson/" + id + "/_history/1").status());
	}
}
