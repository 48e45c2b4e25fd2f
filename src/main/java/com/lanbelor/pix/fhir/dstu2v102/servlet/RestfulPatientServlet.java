package com.lanbelor.pix.fhir.dstu2v102.servlet;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.rest.server.FifoMemoryPagingProvider;

import com.lanbelor.pix.fhir.common.ContextInterceptor;
import com.lanbelor.pix.fhir.dstu2v102.provider.PatientResourceProvider;
import com.lanbelor.susi.http.hapi.SusiHapiHttpServer;
import com.lanbelor.susi.http.hapi.interceptor.LoggingInterceptor;
import com.lanbelor.translog.log.obj.STLDevice;

import javax.servlet.ServletException;

/**
 * Servlet that serves the Patient resource over FHIR DSTU2, with request logging, a per-request
 * context and in-memory paging.
 */
public class RestfulPatientServlet extends SusiHapiHttpServer {

	private static final long serialVersionUID = 1L;

	@Override
	public void initialize() throws ServletException {
	   // The base setup runs first, so the context, name, providers, interceptors and paging set
	   // below are applied after it.
	   super.initialize();

		// Create a context for the appropriate version
		setFhirContext(new FhirContext(FhirVersionEnum.DSTU2));

		// Be sure to set descriptive name for the server
		setServerName("Spirit PIX FHIR Server");

		setProviders(new Object[]{new PatientResourceProvider() });

		// Add interceptors to log out details of the incoming calls and
		// to set up the request context
		registerInterceptor(new LoggingInterceptor(STLDevice.SpiritPIXFhir.name()));
		registerInterceptor(new ContextInterceptor());

		/*
		 * The FIFO memory paging provider retains the last 100 searches
		 * in memory for retrieval of further pages.
		 */
		FifoMemoryPagingProvider pp = new FifoMemoryPagingProvider(100);
		// Clients get 100 entries per page unless they ask for another count. Up to 1000 per page
		// are allowed.
		pp.setDefaultPageSize(100);
		pp.setMaximumPageSize(1000);
		setPagingProvider(pp);

	}
}
