/*
 * Builds R4 message Bundles holding a MessageHeader with the patient-feed event, followed by a
 * history Bundle of Patient entries that each carry a request method. It posts them to /r4/ on the
 * embedded Jetty server and checks the message response and the patient state that results. One
 * test creates, renames, merges and deletes patients through a single feed. The other checks that
 * an entry naming an unknown patient turns into a 500 OperationOutcome.
 */
package com.lanbelor.pix.fhir;

import static com.lanbelor.pix.fhir.Patients.A;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.context.FhirContext;

import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.MessageHeader;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Patient;
import org.junit.jupiter.api.Test;

/** The PMIR feed: a message Bundle whose history Bundle's Patient entries each become one HL7v3 message. */
class FeedBundleTest {
	private static final FhirContext R4 = FhirContext.forR4Cached();

	static Patient patient(String a, String b, String family) {
		// A null family leaves out the name member; otherwise it is spliced into the JSON from
		// Patients.json, which always holds the A identifier and holds the B one only when b is
		// non-null.
		return R4.newJsonParser().parseResource(Patient.class, Patients.json(a, b, family == null ? null : "\"name\":[{\"family\":\"" + family + "\"}]"));
	}

	/** A feed of the patients, each with its request method. */
	static String feed(Object... patientsAndMethods) {
		Bundle history = new Bundle().setType(Bundle.BundleType.HISTORY);
		// The arguments alternate Patient and HTTPVerb. An odd count makes the read of i + 1 throw
		// ArrayIndexOutOfBoundsException, and swapped types throw ClassCastException.
		for (int i = 0; i < patientsAndMethods.length; i += 2) {
			Patient patient = (Patient) patientsAndMethods[i];
			history.addEntry().setResource(patient).getRequest().setMethod((Bundle.HTTPVerb) patientsAndMethods[i + 1]).setUrl("Patient");
		}
		Bundle message = new Bundle().setType(Bundle.BundleType.MESSAGE);
		// The header goes in as the first entry and the history Bundle as the second.
		message.addEntry().setResource(new MessageHeader().setEvent(new org.hl7.fhir.r4.model.UriType("urn:ihe:iti:pmir:2019:patient-feed")));
		message.addEntry().setResource(history);
		return R4.newJsonParser().encodeResourceToString(message);
	}

	@Test
	void feedSendsOneMessagePerEntry() throws Exception {
		// The values one and two are A-domain ids of two patients, twoB is a B-domain id for two,
		// and gone is a patient that the feed creates and then deletes.
		String one = Patients.unique("f"), two = Patients.unique("f"), twoB = Patients.unique("f"), gone = Patients.unique("f");
		Patient merged = patient(one, null, null);
		// The replaced-by link points at two's A identifier. The merge is expected to move one's
		// identifier onto two, which the "merged ids" assertion checks.
		merged.addLink().setType(Patient.LinkType.REPLACEDBY).getOther().getIdentifier().setSystem(A).setValue(two);
		// Entry order matters: two is created and then renamed by PUT before the merge, so the
		// survivor's family must be "Renamed"; gone is posted before its DELETE.
		String feed = feed(patient(one, null, "One"), Bundle.HTTPVerb.POST, patient(two, twoB, "Two"), Bundle.HTTPVerb.POST, patient(two, null, "Renamed"), Bundle.HTTPVerb.PUT,
				merged, Bundle.HTTPVerb.PUT, patient(gone, null, "Gone"), Bundle.HTTPVerb.POST, patient(gone, null, null), Bundle.HTTPVerb.DELETE);
		Bundle response = Patients.parse(R4, Bundle.class, JettyServer.post("/r4/", feed), 200);
		assertEquals(Bundle.BundleType.MESSAGE, response.getType());
		assertEquals(MessageHeader.ResponseType.OK, ((MessageHeader) response.getEntryFirstRep().getResource()).getResponse().getCode());
		Patient survivor = Patients.parse(R4, Patient.class, JettyServer.get("/r4/Patient/" + Patients.idOf(two)), 200);
		assertEquals("Renamed", survivor.getNameFirstRep().getFamily());
		assertTrue(survivor.getIdentifier().stream().anyMatch(i -> one.equals(i.getValue())), "merged ids");
		// Because gone was created and deleted in the same feed, reading it answers 404.
		assertEquals(404, JettyServer.get("/r4/Patient/" + Patients.idOf(gone)).status());
	}

	@Test
	void anErrorAcknowledgementEndsInA500() throws Exception {
		// A PUT for a patient never created is refused, and the whole feed answers 500 with a
		// diagnostic starting "Unknown patient".
		JettyServer.Response response = JettyServer.post("/r4/", feed(patient(Patients.unique("f"), null, "Nobody"), Bundle.HTTPVerb.PUT));
		assertTrue(Patients.parse(R4, OperationOutcome.class, response, 500).getIssueFirstRep().getDiagnostics().startsWith("Unknown patient"), response.body());
	}
}
