/* Stand-in for the maker's FHIR mapping library. */
package com.lanbelor.fhir.mapping.r4;

import com.lanbelor.fhir.mapping.FhirUtils;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7FhirMapperConfiguration;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Person;
import com.lanbelor.hl7v3.ws.common.TEL;

import java.util.List;

import org.hl7.fhir.r4.model.Address;
import org.hl7.fhir.r4.model.ContactPoint.ContactPointSystem;
import org.hl7.fhir.r4.model.Enumerations.AdministrativeGender;
import org.hl7.fhir.r4.model.HumanName;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.StringType;

/** Maps HL7v3 patients to R4 Patients. */
public class HL7v3PatientMapper {
	public static Patient convertV3Patient(PRPAMT201310UV02Patient patient, HL7FhirMapperConfiguration cfg) {
		return convertV3Patient(patient, null, cfg);
	}

	/** The R4 Patient of an HL7v3 patient (null for null); the home community id, if any, becomes meta.source. */
	public static Patient convertV3Patient(PRPAMT201310UV02Patient patient, String homeCommunityId, HL7FhirMapperConfiguration cfg) {
		if (patient == null) {
			return null;
		}
		Patient ret = new Patient();
		List<II> ids = PatientExtractor.extractGroupedIDs(patient);
		ret.setId(FhirUtils.resourceId(ids, cfg));
		for (II id : ids) {
			ret.addIdentifier().setSystem(id.getRoot() == null ? null : "urn:oid:" + id.getRoot()).setValue(id.getExtension());
		}
		if (patient.getStatusCode() != null) {
			ret.setActive("active".equals(patient.getStatusCode().getCode()));
		}
		if (homeCommunityId != null) {
			ret.getMeta().setSource(homeCommunityId);
		}
		PRPAMT201310UV02Person person = patient.getPatientPerson() == null ? null : patient.getPatientPerson().getValue();
		if (person == null) {
			return ret;
		}
		for (PN pn : person.getName()) {
			HumanName name = ret.addName().setFamily(pn.getFamily());
			pn.getGiven().forEach(name::addGiven);
		}
		if (person.getAdministrativeGenderCode() != null && person.getAdministrativeGenderCode().getCode() != null) {
			ret.setGender(AdministrativeGender.fromCode(FhirUtils.fhirGender(person.getAdministrativeGenderCode().getCode())));
		}
		if (person.getBirthTime() != null) {
			ret.getBirthDateElement().setValueAsString(FhirUtils.fhirDate(person.getBirthTime()));
		}
		for (AD ad : person.getAddr()) {
			Address addr = ret.addAddress().setCity(ad.getCity()).setState(ad.getState()).setPostalCode(ad.getPostalCode()).setCountry(ad.getCountry());
			if (ad.getStreetAddressLine() != null) {
				addr.addLine(ad.getStreetAddressLine());
			}
		}
		for (TEL tel : person.getTelecom()) {
			if (tel.getValue() != null) {
				ret.addTelecom().setSystem(tel.getValue().startsWith("mailto:") ? ContactPointSystem.EMAIL : ContactPointSystem.PHONE)
						.setValue(FhirUtils.telecomValue(tel.getValue(), cfg.isNormalizeTelecom()));
			}
		}
		if (person.getMothersMaidenName() != null && person.getMothersMaidenName().getFamily() != null) {
			ret.addExtension(FhirUtils.MOTHERS_MAIDEN_NAME, new StringType(person.getMothersMaidenName().getFamily()));
		}
		return ret;
	}
}
