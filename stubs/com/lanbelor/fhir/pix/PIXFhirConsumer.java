/* Stand-in for the maker's FHIR client library. */
package com.lanbelor.fhir.pix;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.client.api.IClientInterceptor;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.client.api.IHttpRequest;
import ca.uhn.fhir.rest.client.api.IHttpResponse;
import ca.uhn.fhir.rest.client.api.ServerValidationModeEnum;

import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;

import java.net.URL;

import org.hl7.fhir.r4.model.Bundle;

/** Posts FHIR patient feeds (message Bundles) to an endpoint with HAPI's generic client. */
public class PIXFhirConsumer {
	private static final FhirContext CONTEXT = FhirContext.forR4();
	private final URL endpoint;
	private EncodingEnum encoding = EncodingEnum.JSON;
	private ServerValidationModeEnum validationMode = ServerValidationModeEnum.ONCE;

	public PIXFhirConsumer(URL endpoint) {
		this.endpoint = endpoint;
	}

	public void setEnconding(EncodingEnum encoding) {
		this.encoding = encoding;
	}

	public void setValidationMode(ServerValidationModeEnum validationMode) {
		this.validationMode = validationMode;
	}

	/** POSTs the bundle to the endpoint itself, logging it and the answer's status to the STL. */
	public void sendFeed(Bundle bundle, STL stl) {
		CONTEXT.getRestfulClientFactory().setServerValidationMode(validationMode);
		IGenericClient client = CONTEXT.newRestfulGenericClient(endpoint.toString());
		client.registerInterceptor(new IClientInterceptor() {
			@Override
			public void interceptRequest(IHttpRequest request) {
			}

			@Override
			public void interceptResponse(IHttpResponse response) {
				stl.info(CommandUtils.currentTime() + "PIXFhirConsumer.sendFeed: " + endpoint + " answered " + response.getStatus() + " " + response.getStatusInfo());
			}
		});
		String body = encoding.newParser(CONTEXT).encodeResourceToString(bundle);
		stl.info(CommandUtils.currentTime() + "PIXFhirConsumer.sendFeed: Sending the feed to " + endpoint);
		stl.addContent(STLLevel.DEBUG, new STLContentString(body, "Feed"));
		client.transaction().withBundle(body).execute();
	}
}
