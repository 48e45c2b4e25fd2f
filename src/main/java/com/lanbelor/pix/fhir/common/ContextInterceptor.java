/*
 * Copies each incoming request's FHIR server base URL onto the servlet request as an attribute.
 * Code that sees only the servlet request can then read it under SERVER_BASE_KEY.
 */
package com.lanbelor.pix.fhir.common;

import ca.uhn.fhir.rest.api.server.RequestDetails;
import ca.uhn.fhir.rest.server.exceptions.AuthenticationException;
import ca.uhn.fhir.rest.server.interceptor.InterceptorAdapter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContextInterceptor extends InterceptorAdapter {
	public static final String SERVER_BASE_KEY = "SERVER_BASE";

	@Override
	public boolean incomingRequestPostProcessed(RequestDetails theRequestDetails, HttpServletRequest theServletRequest,
			HttpServletResponse theResponse) throws AuthenticationException {
		theServletRequest.setAttribute(SERVER_BASE_KEY, theRequestDetails.getFhirServerBase());
		// Returning true lets HAPI carry on processing the request.
		return true;
	}
	
}
