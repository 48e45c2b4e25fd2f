/* Stand-in for the maker's FHIR mapping library. */
package com.lanbelor.fhir.creator.r4.datatype;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** The Subscription criteria the server serves, each a pattern of the URL-decoded criteria. */
public enum SubscriptionCriteria {
	/** Patient: every patient. */
	ALL("Patient"),
	/** Patient?_id=&lt;id&gt;: one patient resource. */
	PATIENT_RESOURCE("Patient\\?_id=.+"),
	/** Patient?identifier=&lt;system&gt;|&lt;value&gt;: the patient holding that identifier. */
	PATIENT_ENTITY("Patient\\?identifier=[^|]+\\|.+"),
	/** Patient?organization=urn:oid:&lt;oid&gt;: the patients holding an identifier of that system. */
	ORGANIZATION("Patient\\?organization=urn:oid:.+");

	private final String pattern;

	SubscriptionCriteria(String pattern) {
		this.pattern = pattern;
	}

	/** The kind of the criteria, or null when none fits. */
	public static SubscriptionCriteria forCode(String criteria) {
		String decoded = URLDecoder.decode(criteria, StandardCharsets.UTF_8);
		for (SubscriptionCriteria x : values()) {
			if (decoded.matches(x.pattern)) {
				return x;
			}
		}
		return null;
	}

	/** What the criteria names: the URL-decoded part after '='. */
	public String getId(String criteria) {
		String decoded = URLDecoder.decode(criteria, StandardCharsets.UTF_8);
		return decoded.substring(decoded.indexOf('=') + 1);
	}
}
