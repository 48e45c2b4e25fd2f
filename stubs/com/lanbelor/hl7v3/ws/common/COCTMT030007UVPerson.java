/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

/** A related person, known by its other ids. */
public class COCTMT030007UVPerson {
	private List<COCTMT030007UVOtherIDs> asOtherIDs;

	public List<COCTMT030007UVOtherIDs> getAsOtherIDs() {
		if (asOtherIDs == null) {
			asOtherIDs = new ArrayList<>();
		}
		return asOtherIDs;
	}
}
