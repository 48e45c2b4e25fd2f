package com.lanbelor.pix.fhir.r4.servlet;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.rest.server.FifoMemoryPagingProvider;

import com.lanbelor.pix.fhir.common.ContextInterceptor;
import com.lanbelor.pix.fhir.r4.provider.PatientResourceProvider;
import com.lanbelor.pix.fhir.r4.provider.RelatedPersonProvider;
import com.lanbelor.pix.fhir.r4.provider.SubscriptionResourceProvider;
import com.lanbelor.susi.http.hapi.SusiHapiHttpServer;
import com.lanbelor.susi.http.hapi.interceptor.LoggingInterceptor;
import com.lanbelor.translog.log.obj.STLDevice;

import javax.servlet.ServletException;

/**
 * R4 servlet that serves patient, subscription and related-person resources and pages results in
 * memory.
 */
public class RestfulPatientServlet extends SusiHapiHttpServer {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The initialize method is automatically called when the servlet is starting up, so it can be used to configure the servlet to define resource providers,
	 * or set up configuration, interceptors, etc.
	 */
	@Override
	public void initialize() throws ServletException {
		// Base setup runs first, so the settings below replace any it made.
		super.initialize();
		
		// Set FHIR context
		setFhirContext(new FhirContext(FhirVersionEnum.R4));
		setServerName("Spirit PIX FHIR Server");
		
		setServerConformanceProvider(new CustomCapabilityStatementProvider(this));
		
		setProviders(new Object[] { new PatientResourceProvider(), new SubscriptionResourceProvider(), new RelatedPersonProvider() });
		
		// add an interceptor to keep the context
		// The device name is the tag given to the logging interceptor.
		registerInterceptor(new LoggingInterceptor(STLDevice.SpiritPIXFhir.name()));
		registerInterceptor(new ContextInterceptor());
		
		// The 100 here limits how many search result sets are cached, with the oldest evicted
		// first. It is not a page size.
		FifoMemoryPagingProvider pp = new FifoMemoryPagingProvider(100);
		pp.setDefaultPageSize(100);
		// Pages default to 100 entries, and a client may ask for up to 1000.
		pp.setMaximumPageSize(1000);

		setPagingProvider(pp);
	}
}
