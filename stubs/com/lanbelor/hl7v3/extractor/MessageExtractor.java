/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;

/** Reads answer messages. */
public class MessageExtractor {
	/** See {@link AcknowledgementExtractor#extractUpdatePatient}. */
	public static PRPAMT201310UV02Patient extractUpdatePatient(MCCIIN000002UV01 message) {
		return AcknowledgementExtractor.extractUpdatePatient(message);
	}
}
