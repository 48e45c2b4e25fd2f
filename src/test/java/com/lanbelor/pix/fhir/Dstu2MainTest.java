/*
 * Calls PatientResourceProvider.main with no arguments while System.out is redirected into a
 * buffer. It then parses the captured text as a DSTU2 OperationOutcome in JSON and checks its
 * first issue: severity error, with a coding of code "code" in system "system".
 */
package com.lanbelor.pix.fhir;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.model.dstu2.composite.CodingDt;
import ca.uhn.fhir.model.dstu2.resource.OperationOutcome;
import ca.uhn.fhir.model.dstu2.valueset.IssueSeverityEnum;

import com.lanbelor.pix.fhir.dstu2v102.provider.PatientResourceProvider;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class Dstu2MainTest {
	@Test
	void mainPrintsAnOperationOutcome() {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			PatientResourceProvider.main(new String[0]);
		} finally {
			// Restoring the stream in finally keeps later tests printing to the real console even
			// when main throws.
			System.setOut(out);
		}
		// The parser expects the captured output to be the JSON of an OperationOutcome, so text
		// other than that resource fails here rather than in the assertions.
		OperationOutcome outcome = FhirContext.forDstu2Cached().newJsonParser().parseResource(OperationOutcome.class, captured.toString());
		OperationOutcome.Issue issue = outcome.getIssueFirstRep();
		assertEquals(IssueSeverityEnum.ERROR, issue.getSeverityElement().getValueAsEnum());
		// The FirstRep getters add an empty element when none exists, so a missing issue or coding
		// shows up as a failed equality, not as a NullPointerException.
		CodingDt coding = issue.getDetails().getCodingFirstRep();
		assertEquals("system", coding.getSystem());
		assertEquals("code", coding.getCode());
	}
}
