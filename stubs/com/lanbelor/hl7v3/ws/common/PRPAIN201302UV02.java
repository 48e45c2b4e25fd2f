/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

/** PRPA_IN201302UV02: patient registry record revised. */
public class PRPAIN201302UV02 extends V3Message {
	private final MFMIMT700701UV01ControlActProcess<PRPAMT201302UV02Patient> controlActProcess = new MFMIMT700701UV01ControlActProcess<>();

	public MFMIMT700701UV01ControlActProcess<PRPAMT201302UV02Patient> getControlActProcess() {
		return controlActProcess;
	}
}
