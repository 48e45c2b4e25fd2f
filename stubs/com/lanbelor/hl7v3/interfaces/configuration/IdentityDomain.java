/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.interfaces.configuration;

/** An identity domain: a namespace name and its OID. */
public interface IdentityDomain {
	String getNameSpace();

	String getDomainID();
}
