/*
 * Feeds two patients sharing a fresh family name once before all tests, Anna through /r4 and Ben
 * through /dstu3, then searches and reads them over all three versions. Each search is limited to
 * that family, so patients from other tests never enter the results. The tests also cover paging,
 * the XCPD search, an unknown scoping organization and reads.
 */
package com.lanbelor.pix.fhir;

import static com.lanbelor.pix.fhir.Patients.A;
import static com.lanbelor.pix.fhir.Patients.B;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.context.FhirContext;

import java.util.List;
import java.util.stream.Collectors;

import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Patient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Patient search and read (PDQm) over R4, DSTU3 and DSTU2, and XCPD, through the PDQ Supplier and XCPD gateway stand-ins. */
class SearchTest {
	private static final FhirContext R4 = FhirContext.forR4Cached();
	private static String family, anna, anna2, ben, ben2, annaId, benId;

	@BeforeAll
	static void feed() throws Exception {
		family = Patients.unique("Fam");
		anna = Patients.unique("a");
		anna2 = Patients.unique("a");
		ben = Patients.unique("b");
		ben2 = Patients.unique("b");
		// Anna is female, born 1970-01-02, has a formatted phone, an email, a Graz address and a
		// mother's maiden name extension of Mayer.
		annaId = Patients.create("/r4", Patients.json(anna, anna2, "\"name\":[{\"family\":\"" + family + "\",\"given\":[\"Anna\"]}],\"gender\":\"female\",\"birthDate\":\"1970-01-02\","
				+ "\"telecom\":[{\"system\":\"phone\",\"value\":\"+43 (1) 111\"},{\"system\":\"email\",\"value\":\"anna@x.example\"}],"
				+ "\"address\":[{\"line\":[\"Ring 1\"],\"city\":\"Graz\",\"state\":\"ST\",\"postalCode\":\"8010\",\"country\":\"AT\"}],"
				+ "\"extension\":[{\"url\":\"http://hl7.org/fhir/StructureDefinition/patient-mothersMaidenName\",\"valueString\":\"Mayer\"}]"));
		// Ben is fed through /dstu3 with the given name Annabelle, so a prefix search for "Ann"
		// matches both patients.
		benId = Patients.create("/dstu3", Patients.json(ben, ben2, "\"name\":[{\"family\":\"" + family + "\",\"given\":[\"Annabelle\"]}],\"gender\":\"male\",\"birthDate\":\"1980-03-04\","
				+ "\"telecom\":[{\"system\":\"phone\",\"value\":\"222\"}],\"address\":[{\"line\":[\"Gasse 2\"],\"city\":\"Linz\",\"state\":\"OO\",\"postalCode\":\"4020\",\"country\":\"AT\"}]"));
	}

	private static Bundle search(String query) throws Exception {
		return Patients.parse(R4, Bundle.class, JettyServer.get("/r4/Patient?" + query), 200);
	}

	private static List<String> ids(Bundle bundle) {
		// The ids are sorted so that comparisons ignore the order of the search results.
		return bundle.getEntry().stream().map(e -> e.getResource().getIdElement().getIdPart()).sorted().collect(Collectors.toList());
	}

	/** Asserts which of the two fed patients the query (limited to their family) selects. */
	private static void selects(String query, String... expected) throws Exception {
		// The expected ids are sorted the same way; calling selects with no expected ids asserts
		// that nothing matches.
		assertEquals(List.of(expected).stream().sorted().collect(Collectors.toList()), ids(search("family=" + family + "&" + query)), query);
	}

	@Test
	void r4SearchMatchesEveryCriterion() throws Exception {
		// Neither patient has gender unknown, so the result is empty.
		selects("gender=unknown");
		selects("query-algorithm=any", annaId, benId);
		selects("given=Ann", annaId, benId);
		// The exact search "anna" matches Anna but not Annabelle, so the comparison here ignores
		// case but not length.
		selects("given:exact=anna", annaId);
		selects("birthdate=1970-01-02", annaId);
		selects("gender=male", benId);
		// %2B is an encoded "+". The stored phone "+43 (1) 111" is matched as "+431111", which is
		// also the value returned on read.
		selects("phone=%2B431111", annaId);
		selects("email=anna@x.example", annaId);
		selects("telecom=222", benId);
		// "ring 1" matches the line "Ring 1".
		selects("address=ring%201", annaId);
		selects("address-city=Linz", benId);
		selects("address-postalcode=8010", annaId);
		selects("address-state=OO", benId);
		selects("address-country=AT", annaId, benId);
		selects("_id=" + benId, benId);
		// Comma-separated values are alternatives, so both patients match. Repeated identifier
		// parameters must all hold: two ids of Anna select her, and ids of two different patients
		// select nobody.
		selects("identifier=" + A + "|" + anna + "," + A + "|" + ben, annaId, benId);
		selects("identifier=" + A + "|" + anna + "&identifier=" + B + "|" + anna2, annaId);
		selects("identifier=" + A + "|" + anna + "&identifier=" + A + "|" + ben);
		Patient found = (Patient) search("family=" + family + "&gender=female").getEntryFirstRep().getResource();
		assertEquals("+431111", found.getTelecomFirstRep().getValue());
		assertEquals("Graz", found.getAddressFirstRep().getCity());
	}

	@Test
	void r4ScopingOrganizationKeepsItsIdsAndAnUnknownOneIs404() throws Exception {
		Patient anna = (Patient) search("family=" + family + "&gender=female&identifier=" + B).getEntryFirstRep().getResource();
		// Searching with the system B alone returns Anna with only the MPI and B identifiers, in
		// that order; her A id is left out.
		assertEquals(List.of(Patients.MPI, B), anna.getIdentifier().stream().map(i -> i.getSystem()).collect(Collectors.toList()));
		// An unknown identifier system gives 404 with issue code value on R4. DSTU3 is checked for
		// the same code in its body, and DSTU2 for both the 404 and the code.
		OperationOutcome outcome = Patients.parse(R4, OperationOutcome.class, JettyServer.get("/r4/Patient?identifier=urn:oid:9.9.9"), 404);
		assertEquals(OperationOutcome.IssueType.VALUE, outcome.getIssueFirstRep().getCode());
		assertTrue(JettyServer.get("/dstu3/Patient?identifier=urn:oid:9.9.9").body().contains("\"code\":\"value\""));
		JettyServer.Response dstu2 = JettyServer.get("/dstu2/Patient?identifier=urn:oid:9.9.9");
		assertEquals(404, dstu2.status());
		assertTrue(dstu2.body().contains("\"code\":\"value\""), dstu2.body());
	}

	@Test
	void r4SearchPagesByTheConfiguredPageSize() throws Exception {
		String many = Patients.unique("Many");
		// Eleven patients against the configured page size of ten give a total of 11, a first page
		// of 10 entries and a next page holding the last one.
		for (int i = 0; i < 11; i++) {
			Patients.create("/r4", Patients.json(Patients.unique("m"), null, "\"name\":[{\"family\":\"" + many + "\"}]"));
		}
		Bundle first = search("family=" + many);
		assertEquals(11, first.getTotal());
		assertEquals(10, first.getEntry().size());
		// The next link is absolute, so the base URL is stripped off before the request goes
		// through JettyServer.get.
		Bundle next = Patients.parse(R4, Bundle.class, JettyServer.get(first.getLink("next").getUrl().replace(JettyServer.baseUrl(), "")), 200);
		assertEquals(1, next.getEntry().size());
	}

	@Test
	void r4XcpdSearchLabelsTheHomeCommunity() throws Exception {
		Bundle bundle = search("family=" + family + "&useXCPD=true");
		assertEquals(2, bundle.getEntry().size());
		// With useXCPD, both patients come back and every entry's meta.source carries this URN.
		assertTrue(bundle.getEntry().stream().allMatch(e -> "urn:oid:1.3.6.1.4.1.21367.13.70.200".equals(e.getResource().getMeta().getSource())));
	}

	@Test
	void r4Read() throws Exception {
		Patient patient = Patients.parse(R4, Patient.class, JettyServer.get("/r4/Patient/" + annaId), 200);
		assertEquals("Anna", patient.getNameFirstRep().getGivenAsSingleString());
		assertEquals(404, JettyServer.get("/r4/Patient/" + Patients.idOf(Patients.unique("none"))).status());
		// An unknown id reads as 404, and a versioned read through _history answers 400.
		assertEquals(400, JettyServer.get("/r4/Patient/" + annaId + "/_history/1").status());
	}

	@Test
	void dstu3SearchAndRead() throws Exception {
		FhirContext dstu3 = FhirContext.forDstu3Cached();
		// The lower-case city "graz" matches Graz, so only Anna is returned.
		org.hl7.fhir.dstu3.model.Bundle bundle = Patients.parse(dstu3, org.hl7.fhir.dstu3.model.Bundle.class, JettyServer.get("/dstu3/Patient?family=" + family + "&address-city=graz"), 200);
		assertEquals(1, bundle.getEntry().size());
		assertEquals(annaId, bundle.getEntryFirstRep().getResource().getIdElement().getIdPart());
		org.hl7.fhir.dstu3.model.Patient ben = Patients.parse(dstu3, org.hl7.fhir.dstu3.model.Patient.class, JettyServer.get("/dstu3/Patient/" + benId), 200);
		assertEquals("1980-03-04", ben.getBirthDateElement().getValueAsString());
	}

	@Test
	void dstu2SearchByMothersMaidenNameAndRead() throws Exception {
		FhirContext dstu2 = FhirContext.forDstu2Cached();
		ca.uhn.fhir.model.dstu2.resource.Bundle bundle = Patients.parse(dstu2, ca.uhn.fhir.model.dstu2.resource.Bundle.class,
				JettyServer.get("/dstu2/Patient?family=" + family + "&mothersMaidenName.family=May"), 200);
		assertEquals(1, bundle.getEntry().size());
		assertEquals(annaId, bundle.getEntry().get(0).getResource().getId().getIdPart());
		ca.uhn.fhir.model.dstu2.resource.Patient ben = Patients.parse(dstu2, ca.uhn.fhir.model.dstu2.resource.Patient.class, JettyServer.get("/dstu2/Patient/" + benId), 200);
		// The DSTU2 model returns gender as a String, so it is compared with "male" directly.
		assertEquals("male", ben.getGender());
	}
}
