/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

/** PRPA_IN201305UV02: patient registry find candidates query. */
public class PRPAIN201305UV02 extends V3Message {
	private final PRPAMT201306UV02QueryByParameter queryByParameter = new PRPAMT201306UV02QueryByParameter();

	public PRPAMT201306UV02QueryByParameter getQueryByParameter() {
		return queryByParameter;
	}
}
