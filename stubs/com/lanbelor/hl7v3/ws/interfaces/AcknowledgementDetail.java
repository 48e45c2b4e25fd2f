/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.interfaces;

import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.ED;

/** A detail of an acknowledgement: its type, code, text and location. */
public interface AcknowledgementDetail {
	AcknowledgementDetailType getTypeCode();

	CE getCode();

	ED getText();

	String getLocation();
}
