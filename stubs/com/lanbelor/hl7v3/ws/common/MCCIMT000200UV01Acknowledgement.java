/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

/** The acknowledgement of an answer message: its type and its details. */
public class MCCIMT000200UV01Acknowledgement {
	private AcknowledgementType typeCode;
	private List<MCCIMT000200UV01AcknowledgementDetail> acknowledgementDetail;

	public AcknowledgementType getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(AcknowledgementType typeCode) {
		this.typeCode = typeCode;
	}

	public List<MCCIMT000200UV01AcknowledgementDetail> getAcknowledgementDetail() {
		if (acknowledgementDetail == null) {
			acknowledgementDetail = new ArrayList<>();
		}
		return acknowledgementDetail;
	}
}
