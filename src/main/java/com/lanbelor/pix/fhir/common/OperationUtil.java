/*
 * Static helpers that build FHIR operation-outcome issues from a severity, an issue type, an
 * optional coded detail and an optional diagnostic text, in DSTU2, DSTU3 and R4 model forms. Each
 * builder returns null when both code and diagnostic are null, so callers must check the result
 * before adding it anywhere. A non-null code becomes the issue's details, paired with the given
 * system, which may itself be null.
 */
package com.lanbelor.pix.fhir.common;

import ca.uhn.fhir.model.dstu2.composite.CodeableConceptDt;
import ca.uhn.fhir.model.dstu2.resource.OperationOutcome;
import ca.uhn.fhir.model.dstu2.resource.OperationOutcome.Issue;
import ca.uhn.fhir.model.dstu2.valueset.IssueSeverityEnum;
import ca.uhn.fhir.model.dstu2.valueset.IssueTypeEnum;

import org.hl7.fhir.dstu3.model.CodeableConcept;
import org.hl7.fhir.dstu3.model.OperationOutcome.IssueSeverity;
import org.hl7.fhir.dstu3.model.OperationOutcome.IssueType;
import org.hl7.fhir.dstu3.model.OperationOutcome.OperationOutcomeIssueComponent;

public class OperationUtil {

	/**
	 * Wraps one DSTU2 issue in a new OperationOutcome, setting its fields the same way as the
	 * DSTU2 getIssue below.
	 */
	public static OperationOutcome getOperationOutcome(IssueSeverityEnum severity, IssueTypeEnum issueType, String code, String system, String diagnostic) {
		OperationOutcome ret = null;
		// Example: code null and diagnostic "timeout" gives an outcome whose issue has diagnostics
		// but no details, while both null gives null instead of an empty outcome.
		if(code != null || diagnostic != null) {
			ret = new OperationOutcome();
			OperationOutcome.Issue issue = new OperationOutcome.Issue();
			issue.setSeverity(severity);
			{
				issue.setDiagnostics(diagnostic);
				issue.setCode(issueType);
				if(code != null)
					issue.setDetails(new CodeableConceptDt(system, code));
			}
			ret.addIssue(issue);
		}
		return ret;
	}
	
	public static Issue getIssue(IssueSeverityEnum severity, IssueTypeEnum issueType, String code, String system, String diagnostic) {
		Issue ret = null;
		if(code != null || diagnostic != null) {
			ret = new OperationOutcome.Issue();
			ret.setSeverity(severity);
			{
				ret.setDiagnostics(diagnostic);
				ret.setCode(issueType);
				if(code != null)
					ret.setDetails(new CodeableConceptDt(system, code));
			}
		}
		return ret;
	}
	
	/**
	 * DSTU3 variant: the details are built as a CodeableConcept holding one Coding, because this
	 * model has no constructor taking system and code.
	 */
	public static OperationOutcomeIssueComponent getIssue(IssueSeverity severity, IssueType issueType, String code, String system, String diagnostic) {
		OperationOutcomeIssueComponent ret = null;
		if(code != null || diagnostic != null) {
			ret = new OperationOutcomeIssueComponent();
			ret.setSeverity(severity);
			{
				ret.setDiagnostics(diagnostic);
				ret.setCode(issueType);
				if(code != null) {
					CodeableConcept codeableConcept = new CodeableConcept();
					codeableConcept.addCoding()
									.setCode(code)
									.setSystem(system);
					ret.setDetails(codeableConcept);
				}
			}
		}
		return ret;
	}
	
	/**
	 * R4 variant with the same logic as the DSTU3 one, written with fully qualified R4 types
	 * because the simple names are already imported from DSTU3.
	 */
	public static org.hl7.fhir.r4.model.OperationOutcome.OperationOutcomeIssueComponent getIssue(org.hl7.fhir.r4.model.OperationOutcome.IssueSeverity severity, org.hl7.fhir.r4.model.OperationOutcome.IssueType issueType, String code, String system, String diagnostic) {
		org.hl7.fhir.r4.model.OperationOutcome.OperationOutcomeIssueComponent ret = null;
		if(code != null || diagnostic != null) {
			ret = new org.hl7.fhir.r4.model.OperationOutcome.OperationOutcomeIssueComponent();
			ret.setSeverity(severity);
			{
				ret.setDiagnostics(diagnostic);
				ret.setCode(issueType);
				if(code != null) {
					org.hl7.fhir.r4.model.CodeableConcept codeableConcept = new org.hl7.fhir.r4.model.CodeableConcept();
					codeableConcept.addCoding()
									.setCode(code)
									.setSystem(system);
					ret.setDetails(codeableConcept);
				}
			}
		}
		return ret;
	}
}
