/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.messages.creators;

/** Builds the XCPD cross gateway patient discovery query. */
public class CrossGatewayPatientDiscoveryCreator extends FindPatientQueryCreator {
}
