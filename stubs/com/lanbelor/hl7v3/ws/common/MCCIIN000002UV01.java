/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

/** MCCI_IN000002UV01: the acknowledgement of a patient feed, with the updated patient when asked for. */
public class MCCIIN000002UV01 extends V3Message {
	private List<MCCIMT000200UV01Acknowledgement> acknowledgement;
	private PRPAMT201310UV02Patient patient;

	public List<MCCIMT000200UV01Acknowledgement> getAcknowledgement() {
		if (acknowledgement == null) {
			acknowledgement = new ArrayList<>();
		}
		return acknowledgement;
	}

	public PRPAMT201310UV02Patient getPatient() {
		return patient;
	}

	public void setPatient(PRPAMT201310UV02Patient patient) {
		this.patient = patient;
	}
}
