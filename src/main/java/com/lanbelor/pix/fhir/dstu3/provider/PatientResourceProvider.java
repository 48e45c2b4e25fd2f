/*
 * Serves FHIR DSTU3 Patient requests through HAPI by turning them into HL7v3 PDQ and PIX
 * web-service calls. Search and read query a PDQClient, and search results are held in memory and
 * handed out in pages. The $ihe-pix operation runs a PIX identifiers query and returns the
 * cross-referenced identifiers as Parameters. Create, update and delete map the Patient into an
 * HL7v3 creator and send a record added, revised or nullified message through one shared helper.
 * Each request handler takes its logger from the "LOGGER" request attribute and builds its clients
 * from the service config and assertion that SusiUtil reads from the request.
 */
package com.lanbelor.pix.fhir.dstu3.provider;

import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.model.primitive.InstantDt;
import ca.uhn.fhir.rest.annotation.Create;
import ca.uhn.fhir.rest.annotation.Delete;
import ca.uhn.fhir.rest.annotation.IdParam;
import ca.uhn.fhir.rest.annotation.Operation;
import ca.uhn.fhir.rest.annotation.OperationParam;
import ca.uhn.fhir.rest.annotation.OptionalParam;
import ca.uhn.fhir.rest.annotation.Read;
import ca.uhn.fhir.rest.annotation.ResourceParam;
import ca.uhn.fhir.rest.annotation.Search;
import ca.uhn.fhir.rest.annotation.Update;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.server.IBundleProvider;
import ca.uhn.fhir.rest.param.DateParam;
import ca.uhn.fhir.rest.param.StringParam;
import ca.uhn.fhir.rest.param.TokenAndListParam;
import ca.uhn.fhir.rest.param.TokenParam;
import ca.uhn.fhir.rest.server.IResourceProvider;
import ca.uhn.fhir.rest.server.exceptions.BaseServerResponseException;
import ca.uhn.fhir.rest.server.exceptions.ForbiddenOperationException;
import ca.uhn.fhir.rest.server.exceptions.InternalErrorException;
import ca.uhn.fhir.rest.server.exceptions.InvalidRequestException;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import com.lanbelor.fhir.mapping.FhirUtils;
import com.lanbelor.fhir.mapping.dstu3.PatientFhirMapper;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.clients.response.AcknowledgementDetail;
import com.lanbelor.hl7v3.clients.response.PixResponse;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.extractor.MessageExtractor;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;
import com.lanbelor.hl7v3.messages.patient.creators.RecordAddedPatientCreator;
import com.lanbelor.hl7v3.messages.patient.creators.RecordNullifiedPatientCreator;
import com.lanbelor.hl7v3.messages.patient.creators.RecordRevisedPatientCreator;
import com.lanbelor.hl7v3.util.CheckedBiFunction;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.pix.fhir.clients.PDQClient;
import com.lanbelor.pix.fhir.common.OperationUtil;
import com.lanbelor.pix.fhir.config.MPIMServiceCfg;
import com.lanbelor.susi.http.hapi.SusiUtil;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hl7.fhir.dstu3.model.IdType;
import org.hl7.fhir.dstu3.model.Identifier;
import org.hl7.fhir.dstu3.model.OperationOutcome;
import org.hl7.fhir.dstu3.model.OperationOutcome.IssueSeverity;
import org.hl7.fhir.dstu3.model.OperationOutcome.IssueType;
import org.hl7.fhir.dstu3.model.Parameters;
import org.hl7.fhir.dstu3.model.Patient;
import org.hl7.fhir.dstu3.model.Reference;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.w3c.dom.Element;

/**
 * Holds no fields, so nothing is shared between requests: every handler builds its own PDQ or PIX
 * client from the configuration attached to the current request.
 */
public class PatientResourceProvider  implements IResourceProvider {
  
  /**
   * The normal "search" method.
   * This method allows the following search criteria:
   * +--------------------+--------------------------------+-------------------+---------------------------------+
   * | http param         | method param                   | description       | remark                          |
   * +--------------------+--------------------------------+-------------------+---------------------------------+
   * | _id                | @param resource id             | Patient ID        |                                 |
   * | active             | @param active                  | Active Status     | not used in the PDQ Query       |
   * | identifier         | @param identifier              | Patient Identifier|                                 |
   * | family             | @param familyName              | Family Name       |                                 |
   * | given              | @param givenName               | Given Name        |                                 |
   * | birthdate          | @param dateOfBirth             | Date of Birth     |                                 |
   * | gender             | @param gender                  | Gender            |                                 |
   * | telecom            | @param telecom                 | Telecom           |                                 |
   * | address            | @param address                 | Address           |                                 |
   * | address-city       | @param addressCity             | City              |                                 |
   * | address-postalcode | @param addressPostalCode       | Postal Code       |                                 |
   * | address-state      | @param addressState            | State             |                                 |
   * | address-country    | @param addressCountry          | Country           |                                 |
   * +--------------------+--------------------------------+-------------------+---------------------------------+
   * Note: HTTP param "_id" is bound to the resource ID.and Patient resource Id for a PDQ Query.
   * @param theRequest           The HTTP request
   * @param theResponse          The HTTP response
   * @param resourceIdentifier   OPTIONAL:  The resource Identifier for PDQ Query
   * @param active               OPTIONAL:  Patient Active/Inactive Status
   * @param identifier           OPTIONAL:  Patient Identifier for PDQ Query
   * @param familyName           OPTIONAL:  Patient Family Name for PDQ Query
   * @param givenName            OPTIONAL:  Patient Given Name for PDQ Query
   * @param dateOfBirth          OPTIONAL:  Patient Date of Birth for PDQ Query
   * @param gender               OPTIONAL:  Patient Gender for PDQ Query
   * @param telecom              OPTIONAL:  Patient Telecom for PDQ Query
   * @param address              OPTIONAL:  Patient Address for PDQ Query
   * @param addressCity          OPTIONAL:  Patient City for PDQ Query
   * @param addressPostalCode    OPTIONAL:  Patient Postal Code for PDQ Query
   * @param addressState         OPTIONAL:  Patient State for PDQ Query
   * @param addressCountry       OPTIONAL:  Patient Country for PDQ Query
   * @return                     Patient List resulting from PDQ query
   */
  @Search()
  public IBundleProvider findPatientsByName(@OptionalParam(name="_id")                 StringParam resourceIdentifier,
                                            @OptionalParam(name="active")              TokenParam active,
                                            @OptionalParam(name="identifier")          TokenAndListParam identifier,
                                            @OptionalParam(name="family")              StringParam familyName,
                                            @OptionalParam(name="given")               StringParam givenName,
                                            @OptionalParam(name="birthdate")           DateParam dateOfBirth,
                                            @OptionalParam(name="gender")              TokenParam gender,
                                            @OptionalParam(name="telecom")             TokenAndListParam telecom,
                                            @OptionalParam(name="address")             StringParam address,
                                            @OptionalParam(name="address-city")        StringParam addressCity,
                                            @OptionalParam(name="address-postalcode")  StringParam addressPostalCode,
                                            @OptionalParam(name="address-state")       StringParam addressState,
                                            @OptionalParam(name="address-country")     StringParam addressCountry, 
                                     final  HttpServletRequest  theRequest,
                                            HttpServletResponse theResponse) { 
    // Assigned exactly once inside the try, which keeps it effectively final so the anonymous
    // bundle provider below can capture it.
    List<IBaseResource> patients;
    try {
      // If the attribute is missing, log_message is null and the next call throws a
      // NullPointerException, which the catch turns into an InternalErrorException.
      STL log_message = (STL)theRequest.getAttribute("LOGGER");
      log_message.info(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsByName: Calling PDQV3 Server");
      MPIMServiceCfg cfg = (MPIMServiceCfg)SusiUtil.getServiceCfg(theRequest);
      // The assertion is fetched according to the config's required flag and token issuer, then
      // passed to the PDQ client with the query.
      Element[]  assertionElement = SusiUtil.getAssertion(cfg.isAssertionRequired(),cfg.getTokenIssuer(),theRequest,log_message);
        // The arguments are not in this method's parameter order: the address parts go as city,
        // state, country, postal code, then telecom. The four nulls are criteria this search never
        // supplies, and "active" is not forwarded at all.
        patients = new PDQClient(cfg,FhirVersionEnum.DSTU3).findPatients(resourceIdentifier, 
                                                                         identifier, 
                                                                         familyName, 
                                                                         givenName, 
                                                                         dateOfBirth, 
                                                                         gender, 
                                                                         address, 
                                                                         addressCity,
                                                                         addressState, 
                                                                         addressCountry, 
                                                                         addressPostalCode,
                                                                         telecom, 
                                                                         null, 
                                                                         null, 
                                                                         null, 
                                                                         null,
                                                                         log_message,assertionElement);
      
      // The whole PDQ result is already in memory, so the bundle provider only slices that list
      // when HAPI asks for a page; nothing is queried again.
      return new IBundleProvider() {
        @Override
        public Integer size() {
          return patients.size();
        }

        @Override
        public Integer preferredPageSize() {
          // The page size this provider suggests to the server when the client asks for none.
          return 10;
        }

        @Override
        public List<IBaseResource> getResources(int theFromIndex, int theToIndex) {
          // Clamps the end index to the list size. Example: 25 patients and a request for 20 to 30
          // gives end 25 and returns 5 resources; a start at or past the size returns an empty
          // list.
          int end = Math.min(theToIndex, patients.size());
          List<IBaseResource> resources = new ArrayList<IBaseResource>();
          for (int i = theFromIndex; i < end; i++) {
            resources.add(patients.get(i));
          }
          // Logs both requested bounds, which can differ from the number actually returned when
          // the range runs past the list.
          log_message.info(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsByName: Returning Results FromIndex " + theFromIndex + ", thIndex " + theToIndex );
          log_message.info(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsByName: Result Size = " + resources.size());
          return resources;
        }

        @Override
        public InstantDt getPublished() {
          return new InstantDt();
        }

        @Override
        public String getUuid() {
          return null;
        }
      };
    } catch (Exception e) {
      // HAPI server exceptions are rethrown unchanged so their HTTP status survives; every other
      // failure becomes a 500.
      if (e instanceof BaseServerResponseException) {
        throw (BaseServerResponseException)e;
      } else {
        throw new InternalErrorException(e);
      }
    }
  }
  
  /**
   * The "find cross referencing identifiers" method.
   * @param sourceIdentifier     REQUIRED:  Patient Identifier
   * @param targetSystem         OPTIONAL:  Target System/Domain
   * @return                     Patient Identifiers cross referenced from PIX query
   */
  @Operation(name="$ihe-pix",idempotent=true) 
  public IBaseResource findPatientsIdentifiers(@OperationParam(name="sourceIdentifier",min=1, max=1) TokenParam sourceIdentifier, 
                                     @OperationParam(name="targetSystem",min=0, max=1)         StringParam targetSystem, 
                                     final HttpServletRequest  theRequest,
                                           HttpServletResponse theResponse) { 
    // Both stay null unless set below; parameters is only built on a successful PIX response.
    OperationOutcome oo = null;
    Parameters parameters = null;
    try {
      STL log_message = (STL)theRequest.getAttribute("LOGGER");
      // Used only to build the targetId reference; a missing attribute would put the text "null"
      // at the front of that URL.
      String serverBase = (String) theRequest.getAttribute("SERVER_BASE");
      // Missing identifier, system or value are each reported as a 400, because
      // InvalidRequestException passes through the catch unchanged.
      if (sourceIdentifier==null) {
        log_message.error(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsIdentifiers: NO Source Identifier Provided.");
        throw new InvalidRequestException("NO Source Identifier Provided.");
      }
      if (sourceIdentifier.getSystem()==null) {
        log_message.error(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsIdentifiers: NO Source Identifier System Provided.");
        throw new InvalidRequestException("NO Source Identifier System Provided.");
      }
      if (sourceIdentifier.getValue() == null){
        log_message.error(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsIdentifiers: NO Source Identifier Value Provided.");
        throw new InvalidRequestException("NO Source Identifier Value Provided.");
      }
      MPIMServiceCfg cfg = (MPIMServiceCfg)SusiUtil.getServiceCfg(theRequest);
      Element[]  assertionElement = SusiUtil.getAssertion(cfg.isAssertionRequired(),cfg.getTokenIssuer(),theRequest,log_message);
      // A fresh consumer is created for each request, with this request's logger and assertion.
      PixV3Consumer consumer = cfg.getPIXClient().createConsumer(log_message,assertionElement);
      Map<String,List<String>> headers = new HashMap<String,List<String>>();
      // Every PIX query carries a fixed Username header with the value "FHIR".
      headers.put("Username",Collections.singletonList("FHIR"));
      consumer.setHttpHeaders(headers);
      II patientId = new II();
      // The HL7v3 root holds a bare OID, so the "urn:oid:" prefix is stripped. Example:
      // "urn:oid:1.2.3" becomes root "1.2.3", and a system without the prefix passes through
      // unchanged.
      patientId.setRoot(sourceIdentifier.getSystem().replace("urn:oid:",""));
      patientId.setExtension(sourceIdentifier.getValue());
      log_message.info(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsIdentifiers: Calling PIXV3 Manager.");
      consumer.getSoapLoggingHandler().setLogger(log_message);
      // No target domain is sent to the PIX manager; the targetSystem filter is applied to the
      // returned ids below.
      PixResponse response = consumer.getIdentifiersQuery(patientId,null);
      if (response.isSuccess()){
        parameters = new Parameters();
        List<II> ids = new ArrayList<II>();
        // Patient ids and other ids are merged into one list, so both kinds are reported as target
        // identifiers.
        if (response.getPatientIds() != null){
          ids.addAll(response.getPatientIds());
        }
        if (response.getOtherIds() != null){
          ids.addAll(response.getOtherIds());
        }
        // The resource id is taken from the full merged list, before the targetSystem filter
        // removes any entry.
        String resourceId   = FhirUtils.extractResourceId(ids,cfg.getSourceDomainsIdentifiers());
        if (targetSystem != null) {
          // The target system is stripped of its prefix the same way, and only ids whose root
          // matches it exactly are kept. Null entries are dropped too.
          String targetDomain = targetSystem.getValue().replace("urn:oid:","");
          ids.removeIf(x -> x==null || !targetDomain.equals(x.getRoot()));
         }
        // If the filter leaves no ids, the Parameters resource is returned empty, without a
        // targetId either.
        if (ids != null && ids.size() > 0) {
         if (resourceId != null) {
            // Builds a reference of the form serverBase/Patient/resourceId with no version part.
            parameters.addParameter().setName("targetId").setValue(new Reference(new IdType(serverBase + "/",Patient.class.getSimpleName(),resourceId,null)));
          }
          for (int i=0; i < ids.size(); i++){  
            Identifier id = new Identifier();
            // An id without a root yields an Identifier with no system and only a value.
            if (ids.get(i).getRoot()!=null){
              id.setSystem("urn:oid:"+ids.get(i).getRoot());
            }
            id.setValue(ids.get(i).getExtension());
            parameters.addParameter().setName("targetIdentifier").setValue(id);
          }
        }
      } else {
        // Only error-type details count, compared by enum name, and each match overwrites the
        // previous one, so the location of the last error detail wins.
        String xpath = null;
        if (response.getAcknowledgementDetails() != null){
          for(AcknowledgementDetail ack:response.getAcknowledgementDetails()){
            if (AcknowledgementDetailType.E.name().equals(ack.getDetailTypeCode().name())){
              xpath = ack.getDetailLocation();
            }
          }
        }
        // If no error detail carries a location, the failure is an internal error.
        if (xpath != null ){
          oo = new OperationOutcome();
          // The location is matched without regard to case. One naming the patient identifier's
          // extension gives 404, its root gives 400, and a data source gives 403. The extension
          // test comes first, so a location naming both extension and root counts as not found.
          if (xpath.toLowerCase().contains("patientidentifier") && xpath.toLowerCase().contains("extension") ){
          oo.addIssue(OperationUtil.getIssue(IssueSeverity.ERROR, 
            IssueType.NOTFOUND, 
            IssueType.NOTFOUND.toCode(), 
            "http://hl7.org/fhir/STU3/valueset-issue-type.html", 
            "sourceIdentifier Patient Identifier not found"));
          throw new ResourceNotFoundException("An Error occured During the PIX Query.",oo);
          } else if (xpath.toLowerCase().contains("patientidentifier") && xpath.toLowerCase().contains("root") ) {
            oo.addIssue(OperationUtil.getIssue(IssueSeverity.ERROR, 
              IssueType.INVALID, 
              IssueType.INVALID.toCode(), 
              "http://hl7.org/fhir/STU3/valueset-issue-type.html", 
              "sourceIdentifier Assigning Authority not found"));
          throw new InvalidRequestException("An Error occured During the PIX Query.",oo);
          } else if (xpath.toLowerCase().contains("datasource")){
            oo.addIssue(OperationUtil.getIssue(IssueSeverity.ERROR, 
              IssueType.INVALID, 
              IssueType.INVALID.toCode(), 
              "http://hl7.org/fhir/STU3/valueset-issue-type.html", 
              "targetSystem not found"));
            throw new ForbiddenOperationException("An Error occured During the PIX Query.",oo);
          }
          // A location that matches none of the known patterns is still reported as a 400
          // processing error.
          oo.addIssue(OperationUtil.getIssue(IssueSeverity.ERROR, 
            IssueType.PROCESSING, 
            null, 
            null, 
            "An Error occured During the PIX Query."));
          throw new InvalidRequestException("An Error occured During the PIX Query.",oo);
        }
        throw new InternalErrorException("An Error occured During the PIX Query.");
      }
      return parameters;
    } catch (Exception e) {
      // Keeps the 4xx outcomes thrown above, including the validation errors; any other exception,
      // such as a SOAP failure, becomes a 500 with the cause attached.
      if (e instanceof BaseServerResponseException ) {
        throw (BaseServerResponseException) e;
      } else {
        throw new InternalErrorException("An Error occured During the PIX Query." , e);
      }
    }
  }
  
  /**
   * The getResourceType method comes from IResourceProvider, and must
   * be overridden to indicate what type of resource this provider
   * supplies.
   */
  @Override
  public Class<Patient> getResourceType() {
    return Patient.class;
  }
  
  /**
   * Retrieve the resource by its identifier
   * 
   * @param theId  The resource identity
   * @return       The Patient resource
   */
  @Read
  public Patient readPatient(@IdParam IdType theId, final HttpServletRequest  theRequest, HttpServletResponse theResponse) {
    // The logger is read before the try, so a failure here is not wrapped into an
    // InternalErrorException like the ones below.
    STL log_message = (STL)theRequest.getAttribute("LOGGER");
    String resourceId = theId.getValue();
    String versionId = theId.getVersionIdPart();
    // A versioned read such as Patient/123/_history/2 is rejected with a 400, because only the
    // current record can be fetched.
    if (versionId != null) {
     log_message.error(CommandUtils.currentTime() + "PatientResourceProvider.readPatient: Server Doesn't support History Calls.");
     throw new InvalidRequestException("Server Doesn't support History Calls. ");
    }
    // Strips the type prefix so that only the bare id reaches the PDQ query. Example:
    // "Patient/123" becomes "123".
    StringParam patientResourceId = new StringParam(resourceId.replace("Patient/",""));
    log_message.info(CommandUtils.currentTime() + "PatientResourceProvider.readPatient: Retreiving Patient Whose Resource Id " + patientResourceId.getValue());
    try {
      MPIMServiceCfg configuration = (MPIMServiceCfg)SusiUtil.getServiceCfg(theRequest);
      Element[]  assertionElement = SusiUtil.getAssertion(configuration.isAssertionRequired(),configuration.getTokenIssuer(),theRequest,log_message);
      // A PDQ search whose only criterion is the resource id; all other criteria are null.
      List<IBaseResource> result =  new PDQClient(configuration,FhirVersionEnum.DSTU3).findPatients(patientResourceId, null, null, null, null, null, null, null, null, null, null, null, log_message, assertionElement);
      // Exactly one match is required. No match, several matches or a null result all give a 404
      // carrying an OperationOutcome.
      if (result==null || result.size()!=1){
        log_message.error(CommandUtils.currentTime() + "PatientResourceProvider.readPatient: Unknown id: " + resourceId);
        OperationOutcome oo = new OperationOutcome();
        oo.addIssue(OperationUtil.getIssue(
            IssueSeverity.ERROR, 
            IssueType.NOTFOUND, 
            IssueType.NOTFOUND.toCode(), 
            "http://hl7.org/fhir/vs/issue-type", 
            "Patient not found"));
        throw new ResourceNotFoundException("Unknown id: " + resourceId,oo);
      } else {
        // The cast to the DSTU3 Patient relies on the PDQ client having been built for DSTU3
        // above.
        return (Patient)result.get(0);
      }
    } catch (Exception e) {
      if (e instanceof BaseServerResponseException ) {
        throw (BaseServerResponseException) e;
      } else {
        throw new InternalErrorException("An Error occured When reading the Patient." , e);
      }
    }
  }
  
   /**
   * Creates a new Patient
   * 
   * This method creates a new resource
   * An exception (HTTP 500) is thrown if the MPIM reports an error.
   * @param thePatient  The Patient to be sent to MPIM.
   * @return            The outcome holding the Id obtained from the MPIM
   */
  @Create
  public MethodOutcome createPatient(@ResourceParam Patient thePatient, final HttpServletRequest  theRequest, HttpServletResponse theResponse) {
    // Create passes a null id, so the helper adds no patient id. The lambda builds the
    // record-added message, adds the REQUERY reason code and sends it through the consumer.
    return patientCreateUpdateDelete(null, thePatient, theRequest, theResponse, new RecordAddedPatientCreator(), (c,p) -> {
      PRPAIN201301UV02 msg = c.recordAddedParse(p, null, null, null);
      msg.getControlActProcess().getReasonCode().add(CodeCreator.createCode("REQUERY",CE.class));
      return c.recordAddedSend(msg); 
    });
  }
  
  /**
   * The "update" (aka "revision") method saves a new version of an existing resource
   * in the server.
   * An exception (HTTP 500) is thrown if the MPIM reports an error.
   * @param theId      the ID of the patient to update
   * @param thePatient the Patient to be sent to MPIM.
   * @return           the resulting outcome
   */
  @Update
  public MethodOutcome update(@IdParam IdType theId, @ResourceParam Patient thePatient,final HttpServletRequest  theRequest, HttpServletResponse theResponse) {
    // Update passes theId, so the helper adds the parsed id to the revised message before sending,
    // and the REQUERY reason code is added the same way as in create.
    return patientCreateUpdateDelete(theId, thePatient, theRequest, theResponse, new RecordRevisedPatientCreator(), (c,p) -> {
      PRPAIN201302UV02 msg = c.recordRevisedParse(p, null, null, null);
      msg.getControlActProcess().getReasonCode().add(CodeCreator.createCode("REQUERY",CE.class));
      return c.recordRevisedSend(msg); 
    });
  }
  
  /**
   * The "nullified" (aka "delete") method deletes an existing resource
   * in the server.
   * An exception (HTTP 500) is thrown if the MPIM reports an error.
   * @param theId      the ID of the patient to delete
   * @param thePatient the Patient to be sent to MPIM.
   * @return           the resulting outcome
   */
  @Delete
  public MethodOutcome deletePatient(@IdParam IdType theId, @ResourceParam Patient thePatient, final HttpServletRequest  theRequest, HttpServletResponse theResponse) {
    // Delete sends a record-nullified message. Like update, it needs both the id and a Patient
    // body, because the message is built from the mapped patient.
    return patientCreateUpdateDelete(theId, thePatient, theRequest, theResponse, new RecordNullifiedPatientCreator(), (c,p)-> {
      PRPAIN201303UV02 msg = c.recordNullifiedParse(p, null, null, null);
      msg.getControlActProcess().getReasonCode().add(CodeCreator.createCode("REQUERY",CE.class));
      return c.recordNullifiedSend(msg); 
    });
  }
  
  /**
   * Maps the FHIR Patient into an HL7v3 patient, sends it to the PIX manager and
   * turns a failed acknowledgement into an OperationOutcome.
   */
  private static final <T extends com.lanbelor.hl7v3.ws.interfaces.Patient> MethodOutcome patientCreateUpdateDelete(@IdParam IdType theId, @ResourceParam Patient thePatient, final HttpServletRequest theRequest, HttpServletResponse theResponse,PatientCreator<T> patientCreator, CheckedBiFunction<PixV3Consumer,T,MCCIIN000002UV01> sendingFunction ) {
    // Starts as the request's id, if one is given, and may be replaced by an id the PIX manager
    // returns on success.
    String resourceId = null;
    STL log_message = (STL)theRequest.getAttribute("LOGGER");
    MethodOutcome retVal = new MethodOutcome();
    OperationOutcome outcome = new OperationOutcome();
    try {
      // Fills the creator from the FHIR Patient. This must run before the id is added and before
      // getPatient is read for sending.
      PatientFhirMapper.convertFhirPatient(thePatient, patientCreator);
      MPIMServiceCfg cfg =  (MPIMServiceCfg)SusiUtil.getServiceCfg(theRequest);
      Element[]  assertionElement = SusiUtil.getAssertion(cfg.isAssertionRequired(),cfg.getTokenIssuer(),theRequest,log_message);
      PixV3Consumer pixConsumer = cfg.getPIXClient().createConsumer(log_message, assertionElement);
      // Only update and delete supply an id; it is parsed and added to the HL7v3 patient after the
      // FHIR fields are mapped.
      if (theId != null && theId.getIdPart() != null ) {
        resourceId = theId.getIdPart();
        patientCreator.addPatientId(FhirUtils.parseResourceId(resourceId));
      }
      // The function given by the caller builds and sends the message. Its checked exceptions land
      // in the catch below and become issues.
      MCCIIN000002UV01 response = sendingFunction.apply(pixConsumer, patientCreator.getPatient());
      if(AcknowledgementExtractor.isSuccess(response)) { 
        PRPAMT201310UV02Patient pat = MessageExtractor.extractUpdatePatient(response);
        // The id is only taken from the response when the returned patient's status code is
        // "active", in any case. Otherwise the request id is kept, so a create whose response is
        // not active returns an outcome with no id.
        if (pat!=null && pat.getStatusCode() != null && "active".equalsIgnoreCase(pat.getStatusCode().getCode())) {
          List<II> ids = PatientExtractor.extractGroupedIDs(pat);
          if (ids != null) {
             // If no id in the configured source domains is found, the id from the request is
             // kept.
             resourceId = Optional.ofNullable(FhirUtils.extractResourceId(ids,cfg.getSourceDomainsIdentifiers())).orElse(resourceId);
          }
        }
        if (resourceId != null) {
          retVal.setId(new IdType("Patient",resourceId));
        }
      } else {
        // Each acknowledgement detail becomes one issue: error-type details as ERROR and the rest
        // as WARNING. A detail without text gets a generic message.
        List<com.lanbelor.hl7v3.ws.interfaces.AcknowledgementDetail> acks = AcknowledgementExtractor.extractAcknowledgementDetails(response, null,null);
        if (acks != null && acks.size() != 0) {
          for (com.lanbelor.hl7v3.ws.interfaces.AcknowledgementDetail ack : acks ){
            outcome.addIssue(OperationUtil.getIssue(
                AcknowledgementDetailType.E.equals(ack.getTypeCode()) ? IssueSeverity.ERROR : IssueSeverity.WARNING, 
                IssueType.PROCESSING, 
                IssueType.PROCESSING.toCode(), 
                IssueType.PROCESSING.getSystem(), 
                ack.getText()!=null ? ack.getText().getValue() : "An internal Error Happened!"));
          }
        } else {
          // A failed acknowledgement with no details still records one generic error, so the
          // failure cannot pass as success.
          outcome.addIssue(OperationUtil.getIssue(
              IssueSeverity.ERROR, 
              IssueType.PROCESSING, 
              IssueType.PROCESSING.toCode(), 
              IssueType.PROCESSING.getSystem(), 
              "An internal Error Happened!"));
        }
      }
    } catch (Exception e) {
      // Any exception is recorded as an issue, HAPI server exceptions included, so every failure
      // in this helper ends as the 500 below. The message may be null.
      outcome.addIssue(OperationUtil.getIssue(
          IssueSeverity.ERROR, 
          IssueType.PROCESSING, 
          IssueType.PROCESSING.toCode(), 
          IssueType.PROCESSING.getSystem(), 
          e.getMessage()));
    }
    // Any recorded issue triggers a 500, even when every issue is only a WARNING.
    if   (outcome.hasIssue()){
      throw new InternalErrorException("An Error occured When reading the Patient.",outcome);
    } else {
      return retVal;
    }
  } 
  
}
