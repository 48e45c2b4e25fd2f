/* Stand-in for the maker's FHIR mapping library. */
package com.lanbelor.fhir.mapping;

import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.interfaces.configuration.IdentityDomain;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7FhirMapperConfiguration;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.TEL;

import java.util.List;
import java.util.stream.Collectors;

/** Resource ids made of HL7v3 ids, and what the patient mappers of all FHIR versions share. */
public class FhirUtils {
	/** The URL of the standard extension holding the mother's maiden name. */
	public static final String MOTHERS_MAIDEN_NAME = "http://hl7.org/fhir/StructureDefinition/patient-mothersMaidenName";

	/** The FHIR id of an HL7v3 id: root-extension (an OID holds no '-'). */
	public static String encodeResourceId(II id) {
		return id.getExtension() == null ? id.getRoot() : id.getRoot() + "-" + id.getExtension();
	}

	/** The HL7v3 id of a FHIR id made by {@link #encodeResourceId(II)}. */
	public static II parseResourceId(String id) {
		int i = id.indexOf('-');
		return i < 0 ? IdentifierCreator.createIdentifier(id, null) : IdentifierCreator.createIdentifier(id.substring(0, i), id.substring(i + 1));
	}

	/** The FHIR id of the first id of one of the domains (OIDs), or null. */
	public static String extractResourceId(List<II> ids, List<String> domains) {
		return ids.stream().filter(x -> domains.contains(x.getRoot())).findFirst().map(FhirUtils::encodeResourceId).orElse(null);
	}

	/** The resource id of a patient with these ids: a source-domain id, else the first id if the configuration says so. */
	public static String resourceId(List<II> ids, HL7FhirMapperConfiguration cfg) {
		String ret = extractResourceId(ids, cfg.getSourceDomains().stream().map(IdentityDomain::getDomainID).collect(Collectors.toList()));
		return ret == null && cfg.isGenerateResourceIdIfNotFound() && !ids.isEmpty() ? encodeResourceId(ids.get(0)) : ret;
	}

	/** An HL7 date (yyyyMMdd, yyyyMM or yyyy) as a FHIR date. */
	public static String fhirDate(String date) {
		return date.replaceFirst("^(\\d{4})(\\d{2})(\\d{2}).*", "$1-$2-$3").replaceFirst("^(\\d{4})(\\d{2})$", "$1-$2");
	}

	/** A FHIR gender (male, female, unknown) of an HL7 gender code (M, F, U), else null. */
	public static String fhirGender(String code) {
		return switch (code) {
			case "M" -> "male";
			case "F" -> "female";
			case "U" -> "unknown";
			default -> null;
		};
	}

	/** The HL7 gender code (M, F, U) of a FHIR gender, else null. */
	public static String hl7Gender(String gender) {
		return switch (gender) {
			case "male" -> "M";
			case "female" -> "F";
			case "unknown" -> "U";
			default -> null;
		};
	}

	/** A phone number without spaces, dashes and brackets. */
	public static String normalizeTelecom(String phone) {
		return phone.replaceAll("[\\s\\-()\\[\\]]", "");
	}

	/** The value of an HL7 telecom URL without its scheme; a phone number normalized if asked. */
	public static String telecomValue(String url, boolean normalize) {
		String ret = url.substring(url.indexOf(':') + 1);
		return normalize && !url.startsWith("mailto:") ? normalizeTelecom(ret) : ret;
	}

	/** The HL7 telecom of a FHIR e-mail address (mailto:) or phone number (tel:, normalized if asked). */
	public static TEL createTelecom(boolean email, String value, boolean normalize) {
		TEL ret = new TEL();
		ret.setValue(email ? "mailto:" + value : "tel:" + (normalize ? normalizeTelecom(value) : value));
		return ret;
	}

	/** The HL7 address of a FHIR address: its lines joined with ", " as the street address line. */
	public static AD createAddress(List<String> lines, String city, String state, String postalCode, String country) {
		AD ret = new AD();
		ret.setStreetAddressLine(lines.isEmpty() ? null : String.join(", ", lines));
		ret.setCity(city);
		ret.setState(state);
		ret.setPostalCode(postalCode);
		ret.setCountry(country);
		return ret;
	}
}
