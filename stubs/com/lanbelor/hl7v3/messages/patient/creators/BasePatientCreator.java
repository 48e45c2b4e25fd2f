/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Person;
import com.lanbelor.hl7v3.ws.common.TEL;

import java.util.List;

/** What the patient creators of the four feed messages share: a patient with its person. */
public abstract class BasePatientCreator<T extends PRPAMT201310UV02Patient> implements PatientCreator<T> {
	private final T patient;
	protected final PRPAMT201310UV02Person person = new PRPAMT201310UV02Person();

	protected BasePatientCreator(T patient) {
		this.patient = patient;
		patient.setPatientPerson(PRPAMT201310UV02Person.element(person));
	}

	@Override
	public T getPatient() {
		return patient;
	}

	@Override
	public void addPatientId(II id) {
		patient.getId().add(id);
	}

	@Override
	public void addPersonName(String family, List<String> given) {
		PN name = new PN();
		name.setFamily(family);
		if (given != null) {
			name.getGiven().addAll(given);
		}
		person.getName().add(name);
	}

	@Override
	public void setPersonGender(String code) {
		person.setAdministrativeGenderCode(code == null ? null : CodeCreator.createCode(code, CE.class));
	}

	@Override
	public void setPersonBirthTime(String birthTime) {
		person.setBirthTime(birthTime);
	}

	@Override
	public void addPersonAddress(AD address) {
		person.getAddr().add(address);
	}

	@Override
	public void addPersonTelecom(TEL telecom) {
		person.getTelecom().add(telecom);
	}

	@Override
	public void setPersonMothersMaidenName(String family, String given) {
		PN name = new PN();
		name.setFamily(family);
		if (given != null) {
			name.getGiven().add(given);
		}
		person.setMothersMaidenName(name);
	}
}
