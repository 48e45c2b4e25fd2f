/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

/** PRPA_IN201306UV02: the answer to a find candidates or cross gateway patient discovery query. */
public class PRPAIN201306UV02 extends V3Message {
	private List<MCCIMT000200UV01Acknowledgement> acknowledgement;
	private final PRPAIN201306UV02MFMIMT700711UV01ControlActProcess controlActProcess = new PRPAIN201306UV02MFMIMT700711UV01ControlActProcess();

	public List<MCCIMT000200UV01Acknowledgement> getAcknowledgement() {
		if (acknowledgement == null) {
			acknowledgement = new ArrayList<>();
		}
		return acknowledgement;
	}

	public PRPAIN201306UV02MFMIMT700711UV01ControlActProcess getControlActProcess() {
		return controlActProcess;
	}
}
