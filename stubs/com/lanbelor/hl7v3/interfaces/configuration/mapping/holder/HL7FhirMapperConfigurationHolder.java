/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.interfaces.configuration.mapping.holder;

import com.lanbelor.hl7v3.interfaces.configuration.IdentityDomain;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7FhirMapperConfiguration;

import java.util.List;

public class HL7FhirMapperConfigurationHolder implements HL7FhirMapperConfiguration {
	private final List<IdentityDomain> sourceDomains;
	private boolean normalizeTelecom;
	private boolean generateResourceIdIfNotFound;
	private boolean useV3Merge;

	public HL7FhirMapperConfigurationHolder(List<IdentityDomain> sourceDomains) {
		this.sourceDomains = sourceDomains;
	}

	@Override
	public List<IdentityDomain> getSourceDomains() {
		return sourceDomains;
	}

	@Override
	public boolean isNormalizeTelecom() {
		return normalizeTelecom;
	}

	public void setNormalizeTelecom(boolean normalizeTelecom) {
		this.normalizeTelecom = normalizeTelecom;
	}

	@Override
	public boolean isGenerateResourceIdIfNotFound() {
		return generateResourceIdIfNotFound;
	}

	public void setGenerateResourceIdIfNotFound(boolean generateResourceIdIfNotFound) {
		this.generateResourceIdIfNotFound = generateResourceIdIfNotFound;
	}

	@Override
	public boolean isUseV3Merge() {
		return useV3Merge;
	}

	public void setUseV3Merge(boolean useV3Merge) {
		this.useV3Merge = useV3Merge;
	}
}
