/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;

import java.util.ArrayList;
import java.util.List;

/** Reads patients. */
public class PatientExtractor {
	/** The patient's ids, then the ids of every asOtherIDs of its person. */
	public static List<II> extractGroupedIDs(PRPAMT201310UV02Patient patient) {
		List<II> ids = new ArrayList<>(patient.getId());
		if (patient.getPatientPerson() != null) {
			patient.getPatientPerson().getValue().getAsOtherIDs().forEach(o -> ids.addAll(o.getId()));
		}
		return ids;
	}
}
