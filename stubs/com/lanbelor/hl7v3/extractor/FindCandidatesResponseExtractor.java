/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;

/** Reads find candidates answers. */
public class FindCandidatesResponseExtractor {
	/** The number of patients found. */
	public static int countPatient(PRPAIN201306UV02 response) {
		return response.getControlActProcess().getSubject().size();
	}
}
