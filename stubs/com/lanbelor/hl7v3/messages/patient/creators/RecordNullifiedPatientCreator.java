/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.ws.common.PRPAMT201305UV02Patient;

/** Creates the patient of a PRPA_IN201303UV02 (record nullified). */
public class RecordNullifiedPatientCreator extends BasePatientCreator<PRPAMT201305UV02Patient> {
	public RecordNullifiedPatientCreator() {
		super(new PRPAMT201305UV02Patient());
	}
}
