/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;

/** Reads the subjects of find candidates and cross gateway patient discovery answers. */
public class CrossGatewayPatientDiscoveryExtractor {
	public static PRPAMT201310UV02Patient extractPatient(PRPAIN201306UV02MFMIMT700711UV01Subject1 subject) {
		return subject.getPatient();
	}

	/** The home community holding the patient (XCPD only). */
	public static String extractHomeCommunityID(PRPAIN201306UV02MFMIMT700711UV01Subject1 subject) {
		return subject.getCustodianHomeCommunityId();
	}
}
