/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.interfaces.configuration.holder;

import com.lanbelor.hl7v3.interfaces.configuration.IdentityDomain;

public class IdentityDomainHolder implements IdentityDomain {
	private final String nameSpace;
	private final String domainID;

	public IdentityDomainHolder(String nameSpace, String domainID) {
		this.nameSpace = nameSpace;
		this.domainID = domainID;
	}

	@Override
	public String getNameSpace() {
		return nameSpace;
	}

	@Override
	public String getDomainID() {
		return domainID;
	}
}
