/* Stand-in for the maker's HL7v3 holder of a found patient and its home community. */
package com.lanbelor.hl7v3.ws.holders;

import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;

public class XCPDPatientHolder {
	private final PRPAMT201310UV02Patient patient;
	private final String homeCommunityID;

	public XCPDPatientHolder(PRPAMT201310UV02Patient patient, String homeCommunityID) {
		this.patient = patient;
		this.homeCommunityID = homeCommunityID;
	}

	public PRPAMT201310UV02Patient getPatient() {
		return patient;
	}

	public String getHomeCommunityID() {
		return homeCommunityID;
	}
}
