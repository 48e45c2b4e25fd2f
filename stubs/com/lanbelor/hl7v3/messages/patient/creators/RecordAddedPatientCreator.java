/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;

/** Creates the patient of a PRPA_IN201301UV02 (record added). */
public class RecordAddedPatientCreator extends BasePatientCreator<PRPAMT201301UV02Patient> {
	public RecordAddedPatientCreator() {
		super(new PRPAMT201301UV02Patient());
	}
}
