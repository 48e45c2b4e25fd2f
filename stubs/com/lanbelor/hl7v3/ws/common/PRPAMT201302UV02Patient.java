/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

/** PRPA_MT201302UV02 patient: the patient of a record revised; it holds what PRPA_MT201310UV02 holds. */
public class PRPAMT201302UV02Patient extends PRPAMT201310UV02Patient {
}
