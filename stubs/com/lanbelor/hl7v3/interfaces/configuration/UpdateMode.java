/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.interfaces.configuration;

/**
 * How a revise changes a stored record; sent as a reason code. OVERLAY replaces the stored
 * demographics with the sent ones, UPDATE changes only the fields sent.
 */
public enum UpdateMode {
	OVERLAY, UPDATE
}
