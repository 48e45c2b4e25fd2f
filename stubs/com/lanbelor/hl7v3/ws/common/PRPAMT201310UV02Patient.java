/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

import com.lanbelor.hl7v3.ws.interfaces.Patient;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

/** A patient role: its ids, its status and the person. */
public class PRPAMT201310UV02Patient implements Patient {
	private List<II> id;
	private CD statusCode;
	private JAXBElement<PRPAMT201310UV02Person> patientPerson;

	@Override
	public List<II> getId() {
		if (id == null) {
			id = new ArrayList<>();
		}
		return id;
	}

	public CD getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(CD statusCode) {
		this.statusCode = statusCode;
	}

	public JAXBElement<PRPAMT201310UV02Person> getPatientPerson() {
		return patientPerson;
	}

	public void setPatientPerson(JAXBElement<PRPAMT201310UV02Person> patientPerson) {
		this.patientPerson = patientPerson;
	}
}
