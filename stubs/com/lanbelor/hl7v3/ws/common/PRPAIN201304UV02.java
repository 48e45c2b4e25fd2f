/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

/** PRPA_IN201304UV02: patient registry duplicates resolved. */
public class PRPAIN201304UV02 extends V3Message {
	private final MFMIMT700701UV01ControlActProcess<PRPAMT201303UV02Patient> controlActProcess = new MFMIMT700701UV01ControlActProcess<>();

	public MFMIMT700701UV01ControlActProcess<PRPAMT201303UV02Patient> getControlActProcess() {
		return controlActProcess;
	}
}
