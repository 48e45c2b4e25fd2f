/*
 * Builds the server's CapabilityStatement by starting from the one the superclass generates and
 * then overwriting its descriptive metadata: URL, name, title, publisher, contact, kind and
 * implementation description. getServerConformance calls the superclass first, so the resource and
 * operation listings still come from the library and only the metadata fields are replaced.
 * getContactDetail builds a new single-entry contact list on each call.
 */
package com.lanbelor.pix.fhir.r4.servlet;

import ca.uhn.fhir.rest.api.server.RequestDetails;
import ca.uhn.fhir.rest.server.RestfulServer;
import ca.uhn.fhir.rest.server.provider.ServerCapabilityStatementProvider;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.hl7.fhir.r4.model.CapabilityStatement;
import org.hl7.fhir.r4.model.ContactDetail;
import org.hl7.fhir.r4.model.ContactPoint;

public class CustomCapabilityStatementProvider extends ServerCapabilityStatementProvider {
	public CustomCapabilityStatementProvider(RestfulServer theServer) {
		super(theServer);
	}

	@Override
	public CapabilityStatement getServerConformance(HttpServletRequest theRequest, RequestDetails theRequestDetails) {
		// The cast works only if the superclass produced an R4 CapabilityStatement; any other FHIR
		// model type would throw ClassCastException here.
		CapabilityStatement ret = (CapabilityStatement) super.getServerConformance(theRequest, theRequestDetails);
		ret.setUrl(theRequest.getAttribute("SERVER_BASE") + "/metadata");
		ret.setName("Spirit PIX FHIR Server");
		ret.setTitle("Spirit PIX FHIR Server for PDQm, PIXm and PMIR Profiles");
		ret.setExperimental(false);
		ret.setPublisher("Sample Health Systems");
		ret.setContact(getContactDetail());
		// INSTANCE marks the statement as describing this running server rather than a generic
		// capability.
		ret.setKind(CapabilityStatement.CapabilityStatementKind.INSTANCE);
		ret.getImplementation().setDescription("Spirit PIX FHIR Server");
		return ret;
	}
	/**
	 * Returns one ContactDetail holding one URL-type ContactPoint, each wrapped by Arrays.asList
	 * in a fixed-size list.
	 */
	private List<ContactDetail> getContactDetail() {
		ContactDetail contact = new ContactDetail();
		contact.setName("Example Software Inc.");
		ContactPoint telecom = new ContactPoint();
		telecom.setSystem(ContactPoint.ContactPointSystem.URL);
		telecom.setValue("https://www.vendor.example/");
		contact.setTelecom(Arrays.asList(telecom));
		return Arrays.asList(contact);
	}
}
