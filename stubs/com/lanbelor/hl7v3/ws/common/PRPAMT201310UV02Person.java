/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/** The person a patient role is played by: demographics, relationships and other ids. */
public class PRPAMT201310UV02Person {
	private List<PN> name;
	private CE administrativeGenderCode;
	private String birthTime;
	private List<AD> addr;
	private List<TEL> telecom;
	private PN mothersMaidenName;
	private List<PRPAMT201310UV02PersonalRelationship> personalRelationship;
	private List<COCTMT030007UVOtherIDs> asOtherIDs;

	/** Wraps a person as the patientPerson element of a patient. */
	public static JAXBElement<PRPAMT201310UV02Person> element(PRPAMT201310UV02Person person) {
		return new JAXBElement<>(new QName("urn:hl7-org:v3", "patientPerson"), PRPAMT201310UV02Person.class, person);
	}

	public List<PN> getName() {
		if (name == null) {
			name = new ArrayList<>();
		}
		return name;
	}

	public CE getAdministrativeGenderCode() {
		return administrativeGenderCode;
	}

	public void setAdministrativeGenderCode(CE administrativeGenderCode) {
		this.administrativeGenderCode = administrativeGenderCode;
	}

	public String getBirthTime() {
		return birthTime;
	}

	public void setBirthTime(String birthTime) {
		this.birthTime = birthTime;
	}

	public List<AD> getAddr() {
		if (addr == null) {
			addr = new ArrayList<>();
		}
		return addr;
	}

	public List<TEL> getTelecom() {
		if (telecom == null) {
			telecom = new ArrayList<>();
		}
		return telecom;
	}

	public PN getMothersMaidenName() {
		return mothersMaidenName;
	}

	public void setMothersMaidenName(PN mothersMaidenName) {
		this.mothersMaidenName = mothersMaidenName;
	}

	public List<PRPAMT201310UV02PersonalRelationship> getPersonalRelationship() {
		if (personalRelationship == null) {
			personalRelationship = new ArrayList<>();
		}
		return personalRelationship;
	}

	public List<COCTMT030007UVOtherIDs> getAsOtherIDs() {
		if (asOtherIDs == null) {
			asOtherIDs = new ArrayList<>();
		}
		return asOtherIDs;
	}
}
