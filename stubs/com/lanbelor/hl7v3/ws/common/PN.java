/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

/** Person name: one family name and the given names. */
public class PN {
	private String family;
	private List<String> given;

	public String getFamily() {
		return family;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	public List<String> getGiven() {
		if (given == null) {
			given = new ArrayList<>();
		}
		return given;
	}
}
