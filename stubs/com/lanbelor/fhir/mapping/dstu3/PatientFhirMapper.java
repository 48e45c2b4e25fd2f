/* Stand-in for the maker's FHIR mapping library. */
package com.lanbelor.fhir.mapping.dstu3;

import com.lanbelor.fhir.mapping.FhirUtils;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;

import java.util.stream.Collectors;

import org.hl7.fhir.dstu3.model.Address;
import org.hl7.fhir.dstu3.model.ContactPoint;
import org.hl7.fhir.dstu3.model.ContactPoint.ContactPointSystem;
import org.hl7.fhir.dstu3.model.HumanName;
import org.hl7.fhir.dstu3.model.Identifier;
import org.hl7.fhir.dstu3.model.Patient;
import org.hl7.fhir.dstu3.model.PrimitiveType;

/** Maps DSTU3 Patients to HL7v3 patients. */
public class PatientFhirMapper {
	/** Fills the creator with the patient's ids and demographics; a null patient maps nothing. */
	public static void convertFhirPatient(Patient patient, PatientCreator<?> creator) {
		if (patient == null) {
			return;
		}
		for (Identifier id : patient.getIdentifier()) {
			creator.addPatientId(IdentifierCreator.createIdentifier(id.getSystem() == null ? null : id.getSystem().replace("urn:oid:", ""), id.getValue()));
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
				creator.addPersonTelecom(FhirUtils.createTelecom(cp.getSystem() == ContactPointSystem.EMAIL, cp.getValue(), false));
			}
		}
		if (patient.hasExtension(FhirUtils.MOTHERS_MAIDEN_NAME)) {
			creator.setPersonMothersMaidenName(patient.getExtensionByUrl(FhirUtils.MOTHERS_MAIDEN_NAME).getValue().primitiveValue(), null);
		}
	}
}
