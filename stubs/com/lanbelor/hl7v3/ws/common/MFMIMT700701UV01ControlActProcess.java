/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The control act of a patient feed: its reason codes, the registered patient and, for a merge, the
 * ids of the patient it replaces.
 */
public class MFMIMT700701UV01ControlActProcess<P extends PRPAMT201310UV02Patient> {
	private List<CE> reasonCode;
	private P patient;
	private List<II> replacementOf;

	public List<CE> getReasonCode() {
		if (reasonCode == null) {
			reasonCode = new ArrayList<>();
		}
		return reasonCode;
	}

	public P getPatient() {
		return patient;
	}

	public void setPatient(P patient) {
		this.patient = patient;
	}

	public List<II> getReplacementOf() {
		if (replacementOf == null) {
			replacementOf = new ArrayList<>();
		}
		return replacementOf;
	}
}
