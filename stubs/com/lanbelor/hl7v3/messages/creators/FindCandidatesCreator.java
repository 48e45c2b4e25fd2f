/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.messages.creators;

/** Builds the PDQ find candidates query. */
public class FindCandidatesCreator extends FindPatientQueryCreator {
}
