package com.lanbelor.pix.fhir.servlet;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.narrative.DefaultThymeleafNarrativeGenerator;
import ca.uhn.fhir.narrative.INarrativeGenerator;
import ca.uhn.fhir.rest.server.FifoMemoryPagingProvider;
import ca.uhn.fhir.rest.server.IResourceProvider;
import ca.uhn.fhir.rest.server.RestfulServer;

import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.pix.fhir.common.ContextInterceptor;
import com.lanbelor.susi.http.hapi.interceptor.LoggingInterceptor;
import com.lanbelor.translog.log.msg.SLog;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Spirit FHIR Base Servlet
 */
public abstract class RestfulPatientServlet extends RestfulServer {
  
	private static final long serialVersionUID = 1L;
	
  /**
   * The initialize method is automatically called when the servlet is starting up,
   * so it can be used to configure the servlet to define resource providers, or
   * set up configuration, interceptors, etc.
   */
  public void initialize() {
    // Subclasses pick the FHIR version. The context must exist before the narrative generator is
    // attached to it through getFhirContext().
    setFhirContext(new FhirContext(getFHIRVersion()));
  		
	  setServerName("SPIRIT FHIR Server");
    
    // The log entry is created first and committed only after setup. If any step throws, the
    // success message is never written.
    SLog log_message = new SLog(STLType.Backend, STLDevice.SpiritGateway, STLActor.APP, new STLActorInstance("FHIR BRIDGE"), new STLAction("FHIR Server Init"));

    // Subclasses supply the resource providers. They are registered before paging and interceptors
    // are configured.
    setResourceProviders(getProviders());

    // Narrative provider
    INarrativeGenerator narrativeGen = new DefaultThymeleafNarrativeGenerator();
    getFhirContext().setNarrativeGenerator(narrativeGen);
        
    // Default paging to 100
    FifoMemoryPagingProvider pp = new FifoMemoryPagingProvider(100);
    // The constructor's 100 is the number of cached searches. Pages default to 100 entries, and a
    // client may request up to 1000.
    pp.setDefaultPageSize(100);
    pp.setMaximumPageSize(1000);
    setPagingProvider(pp);
    
    registerInterceptor(new LoggingInterceptor(STLDevice.SpiritPIXFhir.name()));
    registerInterceptor(new ContextInterceptor());

    // Reports the version name that getFHIRVersion() chose for the context.
    log_message.info(CommandUtils.currentTime() + ": FHIR Server using DSTU version " + this.getFhirContext().getVersion().getVersion().name() + " Successfully Initialized.");
    
    log_message.commitCatched();
    }
  
  /**
   * Pass-through, so GET handling is exactly that of RestfulServer.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	  // Send the request to the server
	  super.doGet(req, resp);
  }
  
  public void addHeadersToResponse(HttpServletResponse theHttpResponse) {
    // No additional headers are added
  }
  
  /**
   * @return the dstu version
   */
  protected abstract FhirVersionEnum getFHIRVersion();

  /**
   * @return the providers
   */
  protected abstract List<IResourceProvider> getProviders();
}
