/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

/** One found patient of a query answer, with the home community that holds it (XCPD only). */
public class PRPAIN201306UV02MFMIMT700711UV01Subject1 {
	private PRPAMT201310UV02Patient patient;
	private String custodianHomeCommunityId;

	public PRPAMT201310UV02Patient getPatient() {
		return patient;
	}

	public void setPatient(PRPAMT201310UV02Patient patient) {
		this.patient = patient;
	}

	public String getCustodianHomeCommunityId() {
		return custodianHomeCommunityId;
	}

	public void setCustodianHomeCommunityId(String custodianHomeCommunityId) {
		this.custodianHomeCommunityId = custodianHomeCommunityId;
	}
}
