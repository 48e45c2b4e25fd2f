/*
 * Sets up a HAPI FHIR DSTU3 REST server that exposes one patient resource provider. initialize
 * runs the parent setup first and then installs the FHIR context, the server name, the provider,
 * two interceptors (logging, then context) and the paging provider, in that order.
 */
package com.lanbelor.pix.fhir.dstu3.servlet;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.rest.server.FifoMemoryPagingProvider;

import com.lanbelor.pix.fhir.common.ContextInterceptor;
import com.lanbelor.pix.fhir.dstu3.provider.PatientResourceProvider;
import com.lanbelor.susi.http.hapi.SusiHapiHttpServer;
import com.lanbelor.susi.http.hapi.interceptor.LoggingInterceptor;
import com.lanbelor.translog.log.obj.STLDevice;

import javax.servlet.ServletException;

public class RestfulPatientServlet extends SusiHapiHttpServer {

	private static final long serialVersionUID = 1L;

	@Override
	public void initialize() throws ServletException {
		super.initialize();

		FhirContext fhirContext = new FhirContext(FhirVersionEnum.DSTU3);
		
		setFhirContext(fhirContext);
		setServerName("Spirit PIX FHIR Server");
		
		setProviders(new Object[]{new PatientResourceProvider()});

		registerInterceptor(new LoggingInterceptor(STLDevice.SpiritPIXFhir.name()));
		registerInterceptor(new ContextInterceptor());
		
		// Keeps up to 100 search result sets in memory, dropping the oldest first. Pages hold 100
		// entries by default, and larger requested page sizes are capped at 1000.
		FifoMemoryPagingProvider pp = new FifoMemoryPagingProvider(100);
		pp.setDefaultPageSize(100);
		pp.setMaximumPageSize(1000);
		setPagingProvider(pp);
	}

}
