/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

/** Acknowledgement type: application accept, error, reject; commit accept, error, reject. */
public enum AcknowledgementType {
	AA, AE, AR, CA, CE, CR
}
