/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.clients.response;

import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;

/** A detail of a PIX query answer: its type, text and location (an XPath into the query). */
public class AcknowledgementDetail {
	private final AcknowledgementDetailType detailTypeCode;
	private final String detailText;
	private final String detailLocation;

	public AcknowledgementDetail(AcknowledgementDetailType detailTypeCode, String detailText, String detailLocation) {
		this.detailTypeCode = detailTypeCode;
		this.detailText = detailText;
		this.detailLocation = detailLocation;
	}

	public AcknowledgementDetailType getDetailTypeCode() {
		return detailTypeCode;
	}

	public String getDetailText() {
		return detailText;
	}

	public String getDetailLocation() {
		return detailLocation;
	}
}
