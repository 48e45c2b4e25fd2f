/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.JAXBElement;

/** A personal relationship of the patient's person: its code and the related person. */
public class PRPAMT201310UV02PersonalRelationship {
	private CE code;
	private JAXBElement<COCTMT030007UVPerson> relationshipHolder1;

	public CE getCode() {
		return code;
	}

	public void setCode(CE code) {
		this.code = code;
	}

	public JAXBElement<COCTMT030007UVPerson> getRelationshipHolder1() {
		return relationshipHolder1;
	}

	public void setRelationshipHolder1(JAXBElement<COCTMT030007UVPerson> relationshipHolder1) {
		this.relationshipHolder1 = relationshipHolder1;
	}
}
