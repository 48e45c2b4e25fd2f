/* Stand-in for the maker's FHIR mapping library. */
package com.lanbelor.fhir.mapping.r4;

import com.lanbelor.fhir.mapping.FhirUtils;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7FhirMapperConfiguration;
import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.interfaces.AcknowledgementDetail;

import java.util.UUID;

import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.MessageHeader;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Resource;

/** Maps HL7v3 feed acknowledgements to FHIR. */
public class HL7v3MessageMapper {
	/**
	 * For an AA acknowledgement a response message Bundle: a MessageHeader answering ok, then the updated patient if the
	 * acknowledgement carries one; otherwise an OperationOutcome with an issue per acknowledgement detail.
	 */
	public static Resource convertACK(MCCIIN000002UV01 ack, HL7FhirMapperConfiguration cfg, String baseUrl) {
		if (AcknowledgementExtractor.isSuccess(ack)) {
			Bundle ret = new Bundle().setType(Bundle.BundleType.MESSAGE);
			MessageHeader header = new MessageHeader();
			header.getResponse().setCode(MessageHeader.ResponseType.OK)
					.setIdentifier(ack.getId() == null ? UUID.randomUUID().toString() : FhirUtils.encodeResourceId(ack.getId()));
			ret.addEntry().setResource(header);
			Patient patient = HL7v3PatientMapper.convertV3Patient(AcknowledgementExtractor.extractUpdatePatient(ack), cfg);
			if (patient != null) {
				ret.addEntry().setResource(patient).setFullUrl(patient.hasId() ? baseUrl + "/Patient/" + patient.getIdElement().getIdPart() : null);
			}
			return ret;
		}
		OperationOutcome ret = new OperationOutcome();
		for (AcknowledgementDetail detail : AcknowledgementExtractor.extractAcknowledgementDetails(ack, null, null)) {
			ret.addIssue().setSeverity(detail.getTypeCode() == AcknowledgementDetailType.E ? OperationOutcome.IssueSeverity.ERROR : OperationOutcome.IssueSeverity.WARNING)
					.setCode(OperationOutcome.IssueType.PROCESSING).setDiagnostics(detail.getText() == null ? null : detail.getText().getValue());
		}
		return ret;
	}
}
