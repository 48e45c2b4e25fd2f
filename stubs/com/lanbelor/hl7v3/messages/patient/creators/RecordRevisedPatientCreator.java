/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.COCTMT030007UVOtherIDs;
import com.lanbelor.hl7v3.ws.common.COCTMT030007UVPerson;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02PersonalRelationship;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/** Creates the patient of a PRPA_IN201302UV02 (record revised). */
public class RecordRevisedPatientCreator extends BasePatientCreator<PRPAMT201302UV02Patient> {
	public RecordRevisedPatientCreator() {
		super(new PRPAMT201302UV02Patient());
	}

	/** Adds a personal relationship of the given code to the person known by the given id. */
	public void addPersonPersonalRelationshipId(II id, String code) {
		COCTMT030007UVOtherIDs otherIds = new COCTMT030007UVOtherIDs();
		otherIds.getId().add(id);
		COCTMT030007UVPerson holder = new COCTMT030007UVPerson();
		holder.getAsOtherIDs().add(otherIds);
		PRPAMT201310UV02PersonalRelationship relationship = new PRPAMT201310UV02PersonalRelationship();
		relationship.setCode(CodeCreator.createCode(code, CE.class));
		relationship.setRelationshipHolder1(new JAXBElement<>(new QName("urn:hl7-org:v3", "relationshipHolder1"), COCTMT030007UVPerson.class, holder));
		person.getPersonalRelationship().add(relationship);
	}
}
