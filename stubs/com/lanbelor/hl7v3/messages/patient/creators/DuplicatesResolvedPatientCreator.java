/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Patient;

/** Creates the patient of a PRPA_IN201304UV02 (duplicates resolved). */
public class DuplicatesResolvedPatientCreator extends BasePatientCreator<PRPAMT201303UV02Patient> {
	public DuplicatesResolvedPatientCreator() {
		super(new PRPAMT201303UV02Patient());
	}
}
