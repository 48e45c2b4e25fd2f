/* Stand-in for the maker's FHIR mapping library. */
package com.lanbelor.fhir.creator.r4.datatype;

import ca.uhn.fhir.rest.api.EncodingEnum;

/** The Subscription payloads the server sends. */
public enum SubscriptionFormat {
	JSON("application/fhir+json", EncodingEnum.JSON), XML("application/fhir+xml", EncodingEnum.XML);

	private final String code;
	public final EncodingEnum encoding;

	SubscriptionFormat(String code, EncodingEnum encoding) {
		this.code = code;
		this.encoding = encoding;
	}

	/** The format of the payload (a MIME type), or null when none fits. */
	public static SubscriptionFormat forCode(String payload) {
		for (SubscriptionFormat x : values()) {
			if (x.code.equals(payload)) {
				return x;
			}
		}
		return null;
	}
}
