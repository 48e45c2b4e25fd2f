/* Stand-in for the maker's FHIR mapping library. */
package com.lanbelor.fhir.creator.r4.datatype;

import org.hl7.fhir.r4.model.Identifier;

public class IdentifierCreator {
	public static Identifier createIdentifier(String system, String value) {
		return new Identifier().setSystem(system).setValue(value);
	}
}
