/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

/** The control act of a query answer: the found patients. */
public class PRPAIN201306UV02MFMIMT700711UV01ControlActProcess {
	private List<PRPAIN201306UV02MFMIMT700711UV01Subject1> subject;

	public List<PRPAIN201306UV02MFMIMT700711UV01Subject1> getSubject() {
		if (subject == null) {
			subject = new ArrayList<>();
		}
		return subject;
	}
}
