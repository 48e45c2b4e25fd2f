/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

/** PRPA_IN201301UV02: patient registry record added. */
public class PRPAIN201301UV02 extends V3Message {
	private final MFMIMT700701UV01ControlActProcess<PRPAMT201301UV02Patient> controlActProcess = new MFMIMT700701UV01ControlActProcess<>();

	public MFMIMT700701UV01ControlActProcess<PRPAMT201301UV02Patient> getControlActProcess() {
		return controlActProcess;
	}
}
