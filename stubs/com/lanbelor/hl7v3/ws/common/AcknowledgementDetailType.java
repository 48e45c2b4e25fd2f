/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

/** Acknowledgement detail type: error, warning, information. */
public enum AcknowledgementDetailType {
	E, W, I
}
