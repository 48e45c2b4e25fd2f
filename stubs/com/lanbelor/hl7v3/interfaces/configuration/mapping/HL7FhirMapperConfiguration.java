/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.interfaces.configuration.mapping;

import com.lanbelor.hl7v3.interfaces.configuration.IdentityDomain;

import java.util.List;

/** What the HL7v3/FHIR mappers need to know. */
public interface HL7FhirMapperConfiguration {
	/** The domains whose ids name a FHIR resource. */
	List<IdentityDomain> getSourceDomains();

	/** Strip spaces, dashes and brackets from phone numbers. */
	boolean isNormalizeTelecom();

	/** Give a patient without a source-domain id a resource id from any of its ids. */
	boolean isGenerateResourceIdIfNotFound();

	/** Send a PUT with a replaced-by link as a merge. */
	boolean isUseV3Merge();
}
