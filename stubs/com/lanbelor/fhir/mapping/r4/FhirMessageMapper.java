/* Stand-in for the maker's FHIR mapping library. */
package com.lanbelor.fhir.mapping.r4;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.interfaces.configuration.UpdateMode;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7FhirMapperConfiguration;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;
import com.lanbelor.hl7v3.messages.patient.creators.DuplicatesResolvedPatientCreator;
import com.lanbelor.hl7v3.messages.patient.creators.RecordAddedPatientCreator;
import com.lanbelor.hl7v3.messages.patient.creators.RecordNullifiedPatientCreator;
import com.lanbelor.hl7v3.messages.patient.creators.RecordRevisedPatientCreator;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01ControlActProcess;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.common.V3Message;
import com.lanbelor.hl7v3.ws.interfaces.Message;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.MessageHeader;
import org.hl7.fhir.r4.model.Patient;

/** Turns the entries of a FHIR patient feed (a message Bundle: header, then a history Bundle) into HL7v3 feed messages. */
public class FhirMessageMapper {
	private final Bundle bundle;
	private final HL7FhirMapperConfiguration cfg;

	public FhirMessageMapper(Bundle bundle, HL7FhirMapperConfiguration cfg) {
		this.bundle = bundle;
		this.cfg = cfg;
	}

	/** The feed's MessageHeader, its first entry. */
	public MessageHeader getHeader() {
		return (MessageHeader) bundle.getEntryFirstRep().getResource();
	}

	/** The Patient entries of the history Bundle, the feed's second entry. */
	public List<Bundle.BundleEntryComponent> getPatientResources() {
		return ((Bundle) bundle.getEntry().get(1).getResource()).getEntry().stream().filter(x -> x.getResource() instanceof Patient).collect(Collectors.toList());
	}

	/**
	 * The feed message of an entry by its request method: POST adds, PUT revises (or merges into the patient of a replaced-by
	 * link when the configuration says so), DELETE nullifies; null for any other method.
	 */
	public Message createFeedMessage(Bundle.BundleEntryComponent entry, UpdateMode mode) {
		Patient patient = (Patient) entry.getResource();
		switch (entry.getRequest().getMethod()) {
		case POST:
			PRPAIN201301UV02 add = new PRPAIN201301UV02();
			return message(add, add.getControlActProcess(), new RecordAddedPatientCreator(), patient, mode);
		case PUT:
			Patient.PatientLinkComponent link = patient.getLink().stream().filter(x -> x.getType() == Patient.LinkType.REPLACEDBY).findFirst().orElse(null);
			if (link != null && cfg.isUseV3Merge()) {
				PRPAIN201304UV02 merge = new PRPAIN201304UV02();
				message(merge, merge.getControlActProcess(), new DuplicatesResolvedPatientCreator(), patient, mode);
				List<II> ids = merge.getControlActProcess().getPatient().getId();
				merge.getControlActProcess().getReplacementOf().addAll(ids);
				ids.clear();
				Identifier survivor = link.getOther().getIdentifier();
				ids.add(IdentifierCreator.createIdentifier(survivor.getSystem().replace("urn:oid:", ""), survivor.getValue()));
				return merge;
			}
			PRPAIN201302UV02 revise = new PRPAIN201302UV02();
			return message(revise, revise.getControlActProcess(), new RecordRevisedPatientCreator(), patient, mode);
		case DELETE:
			PRPAIN201303UV02 nullify = new PRPAIN201303UV02();
			return message(nullify, nullify.getControlActProcess(), new RecordNullifiedPatientCreator(), patient, mode);
		default:
			return null;
		}
	}

	/** Puts the mapped patient and the reason codes (the update mode if any, then REQUERY) on the message. */
	private <P extends PRPAMT201310UV02Patient> V3Message message(V3Message msg, MFMIMT700701UV01ControlActProcess<P> act, PatientCreator<P> creator,
			Patient patient, UpdateMode mode) {
		msg.setId(IdentifierCreator.createIdentifier(UUID.randomUUID().toString(), null));
		msg.setCreationTime(CommandUtils.currentTime());
		FhirPatientMapper.convertFhirPatient(patient, creator, cfg);
		act.setPatient(creator.getPatient());
		if (mode != null) {
			act.getReasonCode().add(CodeCreator.createCode(mode.name(), CE.class));
		}
		act.getReasonCode().add(CodeCreator.createCode("REQUERY", CE.class));
		return msg;
	}
}
