/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.clients.response;

import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.II;

import java.util.List;

/** The answer to a PIX query: the patient's ids in the MPI's domain, its other ids, and the details of an error. */
public class PixResponse {
	private final List<II> patientIds;
	private final List<II> otherIds;
	private final List<AcknowledgementDetail> acknowledgementDetails;

	public PixResponse(List<II> patientIds, List<II> otherIds, List<AcknowledgementDetail> acknowledgementDetails) {
		this.patientIds = patientIds;
		this.otherIds = otherIds;
		this.acknowledgementDetails = acknowledgementDetails;
	}

	/** True when no detail is an error. */
	public boolean isSuccess() {
		return acknowledgementDetails.stream().noneMatch(d -> d.getDetailTypeCode() == AcknowledgementDetailType.E);
	}

	public List<II> getPatientIds() {
		return patientIds;
	}

	public List<II> getOtherIds() {
		return otherIds;
	}

	public List<AcknowledgementDetail> getAcknowledgementDetails() {
		return acknowledgementDetails;
	}
}
