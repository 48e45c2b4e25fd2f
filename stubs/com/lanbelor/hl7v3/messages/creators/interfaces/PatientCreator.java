/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.messages.creators.interfaces;

import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.TEL;
import com.lanbelor.hl7v3.ws.interfaces.Patient;

import java.util.List;

/** Builds the patient of a feed message, field by field. */
public interface PatientCreator<T extends Patient> {
	T getPatient();

	void addPatientId(II id);

	void addPersonName(String family, List<String> given);

	/** M, F or U. */
	void setPersonGender(String code);

	/** An HL7 date, yyyyMMdd. */
	void setPersonBirthTime(String birthTime);

	void addPersonAddress(AD address);

	void addPersonTelecom(TEL telecom);

	void setPersonMothersMaidenName(String family, String given);
}
