/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

import com.lanbelor.hl7v3.ws.interfaces.AcknowledgementDetail;

/** One detail of an acknowledgement. */
public class MCCIMT000200UV01AcknowledgementDetail implements AcknowledgementDetail {
	private AcknowledgementDetailType typeCode;
	private CE code;
	private ED text;
	private String location;

	@Override
	public AcknowledgementDetailType getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(AcknowledgementDetailType typeCode) {
		this.typeCode = typeCode;
	}

	@Override
	public CE getCode() {
		return code;
	}

	public void setCode(CE code) {
		this.code = code;
	}

	@Override
	public ED getText() {
		return text;
	}

	public void setText(ED text) {
		this.text = text;
	}

	@Override
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
