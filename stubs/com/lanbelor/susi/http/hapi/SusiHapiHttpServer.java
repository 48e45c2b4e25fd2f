/* Stand-in for the maker's service framework (SUSI). */
package com.lanbelor.susi.http.hapi;

import ca.uhn.fhir.interceptor.api.Hook;
import ca.uhn.fhir.interceptor.api.Pointcut;
import ca.uhn.fhir.rest.api.server.ResponseDetails;
import ca.uhn.fhir.rest.server.RestfulServer;

import com.lanbelor.susi.core.SusiCfgImpl;
import com.lanbelor.susi.http.SusiHttpService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A HAPI FHIR server bound to a configured service: the init-param {@code susiCfg} names the configuration class,
 * {@code susiService} the service. Each request carries the service ({@link SusiUtil#getServiceCfg}).
 */
public class SusiHapiHttpServer extends RestfulServer {
	private static final long serialVersionUID = 1L;
	static final String SERVICE_ATTRIBUTE = SusiHapiHttpServer.class.getName() + ".service";

	private SusiHttpService service;

	/** Loads the configuration (once per JVM) and binds the servlet to its service; overriders call super first. */
	@Override
	public void initialize() throws ServletException {
		String serviceName = getInitParameter("susiService");
		try {
			service = SusiCfgImpl.load(Class.forName(getInitParameter("susiCfg")).asSubclass(SusiCfgImpl.class)).service(serviceName);
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new ServletException("Cannot load the configuration of " + getServletName(), e);
		}
		if (service == null) {
			throw new ServletException("The configuration has no service " + serviceName);
		}
		registerInterceptor(this);
	}

	/** A status that a handler set on the servlet response stays the status of the answer it returns. */
	@Hook(Pointcut.SERVER_OUTGOING_RESPONSE)
	public void keepHandlerStatus(ResponseDetails details, HttpServletResponse response) {
		if (response.getStatus() != HttpServletResponse.SC_OK) {
			details.setResponseCode(response.getStatus());
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setAttribute(SERVICE_ATTRIBUTE, service);
		super.service(request, response);
	}
}
