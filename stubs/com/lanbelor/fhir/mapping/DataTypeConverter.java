/* Stand-in for the maker's FHIR mapping library. */
package com.lanbelor.fhir.mapping;

import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.ws.common.II;

import org.hl7.fhir.r4.model.Identifier;

public class DataTypeConverter {
	/** The HL7v3 id of an identifier: its system without urn:oid: as root, its value as extension. */
	public static II convertIdentifier(Identifier id) {
		return IdentifierCreator.createIdentifier(id.getSystem() == null ? null : id.getSystem().replace("urn:oid:", ""), id.getValue());
	}
}
