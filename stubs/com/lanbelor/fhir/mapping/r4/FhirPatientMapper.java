/* Stand-in for the maker's FHIR mapping library. */
package com.lanbelor.fhir.mapping.r4;

import com.lanbelor.fhir.mapping.DataTypeConverter;
import com.lanbelor.fhir.mapping.FhirUtils;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7FhirMapperConfiguration;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;

import java.util.stream.Collectors;

import org.hl7.fhir.r4.model.Address;
import org.hl7.fhir.r4.model.ContactPoint;
import org.hl7.fhir.r4.model.ContactPoint.ContactPointSystem;
import org.hl7.fhir.r4.model.HumanName;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.PrimitiveType;

/** Maps R4 Patients to HL7v3 patients. */
public class FhirPatientMapper {
	/** Fills the creator with the patient's ids and demographics; a null patient maps nothing. */
	public static void convertFhirPatient(Patient patient, PatientCreator<?> creator, HL7FhirMapperConfiguration cfg) {
		if (patient == null) {
			return;
		}
		for (Identifier id : patient.getIdentifier()) {
			creator.addPatientId(DataTypeConverter.convertIdentifier(id));
		}
		for (HumanName name : patient.getName()) {
			creator.addPersonName(name.getFamily(), name.getGiven().stream().map(PrimitiveType::getValue).collect(Collectors.toList()));
		}
		if (patient.hasGender()) {
			creator.setPersonGender(FhirUtils.hl7Gender(patient.getGender().toCode()));
		}
		if (patient.hasBirthDate()) {
			creator.setPersonBirthTime(patient.getBirthDateElement().getValueAsString().replace("-", ""));
		}
		for (Address addr : patient.getAddress()) {
			creator.addPersonAddress(FhirUtils.createAddress(addr.getLine().stream().map(PrimitiveType::getValue).collect(Collectors.toList()),
					addr.getCity(), addr.getState(), addr.getPostalCode(), addr.getCountry()));
		}
		for (ContactPoint cp : patient.getTelecom()) {
			if (cp.hasValue()) {
				creator.addPersonTelecom(FhirUtils.createTelecom(cp.getSystem() == ContactPointSystem.EMAIL, cp.getValue(), cfg.isNormalizeTelecom()));
			}
		}
		if (patient.hasExtension(FhirUtils.MOTHERS_MAIDEN_NAME)) {
			creator.setPersonMothersMaidenName(patient.getExtensionByUrl(FhirUtils.MOTHERS_MAIDEN_NAME).getValue().primitiveValue(), null);
		}
	}
}
