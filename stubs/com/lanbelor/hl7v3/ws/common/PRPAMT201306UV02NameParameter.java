/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

/** A name criterion of a query: the name parts to match, exactly or as the start of the stored name. */
public class PRPAMT201306UV02NameParameter {
	private final PN value;
	private final boolean exact;

	public PRPAMT201306UV02NameParameter(PN value, boolean exact) {
		this.value = value;
		this.exact = exact;
	}

	public PN getValue() {
		return value;
	}

	public boolean isExact() {
		return exact;
	}
}
