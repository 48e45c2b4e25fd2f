/* Stand-in for the maker's FHIR mapping library. */
package com.lanbelor.fhir.creator.r4;

import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.MessageHeader;
import org.hl7.fhir.r4.model.Patient;

/** Builds feed notifications: a message Bundle of the header, then a history Bundle with the one patient entry. */
public class FeedBundleCreator {
	private final MessageHeader header;
	private final String baseUrl;

	public FeedBundleCreator(MessageHeader header, String baseUrl) {
		this.header = header;
		this.baseUrl = baseUrl;
	}

	public Bundle createCreateBundle(Patient patient) {
		return create(patient, Bundle.HTTPVerb.POST);
	}

	public Bundle createUpdateBundle(Patient patient) {
		return create(patient, Bundle.HTTPVerb.PUT);
	}

	public Bundle createDeleteBundle(Patient patient) {
		return create(patient, Bundle.HTTPVerb.DELETE);
	}

	private Bundle create(Patient patient, Bundle.HTTPVerb verb) {
		String id = patient.getIdElement().getIdPart();
		Bundle history = new Bundle().setType(Bundle.BundleType.HISTORY);
		history.addEntry().setResource(patient).setFullUrl(id == null ? null : baseUrl + "/Patient/" + id).getRequest().setMethod(verb)
				.setUrl(id == null ? "Patient" : "Patient/" + id);
		Bundle ret = new Bundle().setType(Bundle.BundleType.MESSAGE);
		ret.addEntry().setResource(header);
		ret.addEntry().setResource(history);
		return ret;
	}
}
