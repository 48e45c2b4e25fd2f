/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

/** The criteria of a patient demographics query. */
public class PRPAMT201306UV02QueryByParameter {
	private Integer initialQuantity;
	private String matchAlgorithm;
	private final List<PRPAMT201306UV02NameParameter> livingSubjectName = new ArrayList<>();
	private final List<String> livingSubjectAdministrativeGender = new ArrayList<>();
	private final List<String> livingSubjectBirthTime = new ArrayList<>();
	private final AD patientAddress = new AD();
	private final List<TEL> patientTelecom = new ArrayList<>();
	private final List<PRPAMT201306UV02NameParameter> mothersMaidenName = new ArrayList<>();
	private final List<II> livingSubjectId = new ArrayList<>();
	private final List<II> alternativeLivingSubjectId = new ArrayList<>();
	private final List<II> otherIDsScopingOrganization = new ArrayList<>();

	public Integer getInitialQuantity() {
		return initialQuantity;
	}

	public void setInitialQuantity(Integer initialQuantity) {
		this.initialQuantity = initialQuantity;
	}

	public void setMatchAlgorithm(String matchAlgorithm) {
		this.matchAlgorithm = matchAlgorithm;
	}

	public List<PRPAMT201306UV02NameParameter> getLivingSubjectName() {
		return livingSubjectName;
	}

	public List<String> getLivingSubjectAdministrativeGender() {
		return livingSubjectAdministrativeGender;
	}

	public List<String> getLivingSubjectBirthTime() {
		return livingSubjectBirthTime;
	}

	/** The address criteria; a field left null is not a criterion. */
	public AD getPatientAddress() {
		return patientAddress;
	}

	public List<TEL> getPatientTelecom() {
		return patientTelecom;
	}

	public List<PRPAMT201306UV02NameParameter> getMothersMaidenName() {
		return mothersMaidenName;
	}

	/** Ids the patient must all hold. */
	public List<II> getLivingSubjectId() {
		return livingSubjectId;
	}

	/** Ids of which the patient must hold one. */
	public List<II> getAlternativeLivingSubjectId() {
		return alternativeLivingSubjectId;
	}

	/** Domains whose ids the answer keeps among the other ids. */
	public List<II> getOtherIDsScopingOrganization() {
		return otherIDsScopingOrganization;
	}
}
