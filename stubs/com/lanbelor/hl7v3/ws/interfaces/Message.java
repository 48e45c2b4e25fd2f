/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.interfaces;

/** Any HL7v3 interaction. */
public interface Message {
}
