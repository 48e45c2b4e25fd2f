/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02NameParameter;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.TEL;

/** Builds a PRPA_IN201305UV02 patient query, one criterion at a time. */
public abstract class FindPatientQueryCreator {
	private final PRPAIN201305UV02 message = new PRPAIN201305UV02();
	private final PRPAMT201306UV02QueryByParameter query = message.getQueryByParameter();

	private static PRPAMT201306UV02NameParameter name(String family, String given, boolean exact) {
		PN pn = new PN();
		pn.setFamily(family);
		if (given != null) {
			pn.getGiven().add(given);
		}
		return new PRPAMT201306UV02NameParameter(pn, exact);
	}

	public void setSender(II device, II organization) {
		message.setSender(device, organization);
	}

	public void addReceiver(II device, II organization) {
		message.setReceiver(device, organization);
	}

	/** exact false: the stored family name starts with family. */
	public void addLivingSubjectNameFamily(String family, boolean exact) {
		query.getLivingSubjectName().add(name(family, null, exact));
	}

	public void addLivingSubjectNameGiven(String given, boolean exact) {
		query.getLivingSubjectName().add(name(null, given, exact));
	}

	/** gender: M, F or U. */
	public void addLivingSubjectAdministrativeGender(String gender) {
		query.getLivingSubjectAdministrativeGender().add(gender);
	}

	/** birthTime: yyyyMMdd. */
	public void addLivingSubjectBirthTime(String birthTime) {
		query.getLivingSubjectBirthTime().add(birthTime);
	}

	public void addPatientAddressStreetAddress(String streetAddress) {
		query.getPatientAddress().setStreetAddressLine(streetAddress);
	}

	public void addPatientAddressCity(String city) {
		query.getPatientAddress().setCity(city);
	}

	public void addPatientAddressState(String state) {
		query.getPatientAddress().setState(state);
	}

	public void addPatientAddressCountry(String country) {
		query.getPatientAddress().setCountry(country);
	}

	public void addPatientAddressPostalCode(String postalCode) {
		query.getPatientAddress().setPostalCode(postalCode);
	}

	public void addPatientTelecom(TEL telecom) {
		query.getPatientTelecom().add(telecom);
	}

	/** One name criterion of the family and given parts that are not null; prefix and suffix are not in the model's names. */
	public void addMothersMaidenName(String family, String given, String prefix, String suffix, boolean exact) {
		query.getMothersMaidenName().add(name(family, given, exact));
	}

	/** An id the patient must hold (with the others added so). */
	public void addLivingSubjectId(II id) {
		query.getLivingSubjectId().add(id);
	}

	/** An id of which (with the others added so) the patient must hold one. */
	public void addAlternativeLivingSubjectId(II id) {
		query.getAlternativeLivingSubjectId().add(id);
	}

	/** A domain (root only) whose ids the answer keeps. */
	public void addOtherIDsScopingOrganization(II organization) {
		query.getOtherIDsScopingOrganization().add(organization);
	}

	public void setInitialQuantity(int initialQuantity) {
		query.setInitialQuantity(initialQuantity);
	}

	public void setMatchAlgorithm(String matchAlgorithm) {
		query.setMatchAlgorithm(matchAlgorithm);
	}

	public PRPAIN201305UV02 getMessage() {
		return message;
	}
}
