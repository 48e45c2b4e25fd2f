/* Stand-in for the maker's FHIR mapping library. */
package com.lanbelor.fhir.mapping.dstu2;

import ca.uhn.fhir.model.dstu2.composite.AddressDt;
import ca.uhn.fhir.model.dstu2.composite.HumanNameDt;
import ca.uhn.fhir.model.dstu2.resource.Patient;
import ca.uhn.fhir.model.dstu2.valueset.AdministrativeGenderEnum;
import ca.uhn.fhir.model.dstu2.valueset.ContactPointSystemEnum;
import ca.uhn.fhir.model.primitive.StringDt;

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

/** Maps HL7v3 patients to DSTU2 Patients. */
public class PatientMapper {
	/** The DSTU2 Patient of an HL7v3 patient (null for null). */
	public static Patient convertV3Patient(PRPAMT201310UV02Patient patient, HL7FhirMapperConfiguration cfg) {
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
		PRPAMT201310UV02Person person = patient.getPatientPerson() == null ? null : patient.getPatientPerson().getValue();
		if (person == null) {
			return ret;
		}
		for (PN pn : person.getName()) {
			HumanNameDt name = ret.addName();
			if (pn.getFamily() != null) {
				name.addFamily(pn.getFamily());
			}
			pn.getGiven().forEach(name::addGiven);
		}
		if (person.getAdministrativeGenderCode() != null && person.getAdministrativeGenderCode().getCode() != null) {
			ret.setGender(AdministrativeGenderEnum.forCode(FhirUtils.fhirGender(person.getAdministrativeGenderCode().getCode())));
		}
		if (person.getBirthTime() != null) {
			ret.getBirthDateElement().setValueAsString(FhirUtils.fhirDate(person.getBirthTime()));
		}
		for (AD ad : person.getAddr()) {
			AddressDt addr = ret.addAddress().setCity(ad.getCity()).setState(ad.getState()).setPostalCode(ad.getPostalCode()).setCountry(ad.getCountry());
			if (ad.getStreetAddressLine() != null) {
				addr.addLine(ad.getStreetAddressLine());
			}
		}
		for (TEL tel : person.getTelecom()) {
			if (tel.getValue() != null) {
				ret.addTelecom().setSystem(tel.getValue().startsWith("mailto:") ? ContactPointSystemEnum.EMAIL : ContactPointSystemEnum.PHONE)
						.setValue(FhirUtils.telecomValue(tel.getValue(), cfg.isNormalizeTelecom()));
			}
		}
		if (person.getMothersMaidenName() != null && person.getMothersMaidenName().getFamily() != null) {
			ret.addUndeclaredExtension(false, FhirUtils.MOTHERS_MAIDEN_NAME, new StringDt(person.getMothersMaidenName().getFamily()));
		}
		return ret;
	}
}
