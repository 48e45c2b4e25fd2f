/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.clients;

/** The reason code of a revise: OVERLAY replaces the stored demographics, UPDATE changes only the fields sent. */
public enum UpdateReasonCode {
	OVERLAY, UPDATE
}
