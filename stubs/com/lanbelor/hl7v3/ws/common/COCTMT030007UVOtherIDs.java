/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

/** Other ids of a person, in other identity domains. */
public class COCTMT030007UVOtherIDs {
	private List<II> id;

	public List<II> getId() {
		if (id == null) {
			id = new ArrayList<>();
		}
		return id;
	}
}
