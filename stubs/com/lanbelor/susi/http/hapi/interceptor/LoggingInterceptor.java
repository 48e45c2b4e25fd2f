/* Stand-in for the maker's service framework (SUSI). */
package com.lanbelor.susi.http.hapi.interceptor;

import ca.uhn.fhir.interceptor.api.Hook;
import ca.uhn.fhir.interceptor.api.Pointcut;
import ca.uhn.fhir.rest.server.interceptor.InterceptorAdapter;
import ca.uhn.fhir.rest.server.servlet.ServletRequestDetails;

import com.lanbelor.translog.log.msg.SLog;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Gives each request a log record under the request attribute {@code LOGGER} and writes it when the request ends. */
public class LoggingInterceptor extends InterceptorAdapter {
	private static final String LOGGER = "LOGGER";

	private final STLDevice device;

	/** @param device the name of an {@link STLDevice} */
	public LoggingInterceptor(String device) {
		this.device = STLDevice.valueOf(device);
	}

	@Override
	public boolean incomingRequestPreProcessed(HttpServletRequest request, HttpServletResponse response) {
		String query = request.getQueryString();
		String line = request.getMethod() + " " + request.getRequestURL() + (query == null ? "" : "?" + query);
		SLog log = new SLog(STLType.Backend, device, STLActor.APP, new STLActorInstance(request.getServletPath()), new STLAction(line));
		log.info(line);
		request.setAttribute(LOGGER, log);
		return true;
	}

	/** Writes the record once; HAPI calls this hook when a request ends, normally or with an exception. */
	@Hook(Pointcut.SERVER_PROCESSING_COMPLETED)
	public void processingCompleted(ServletRequestDetails details) {
		HttpServletRequest request = details.getServletRequest();
		STL log = (STL) request.getAttribute(LOGGER);
		if (log != null) {
			request.removeAttribute(LOGGER);
			log.commitCatched();
		}
	}
}
