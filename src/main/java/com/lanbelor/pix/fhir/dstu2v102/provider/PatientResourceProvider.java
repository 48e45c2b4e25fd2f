/*
 * Serves FHIR DSTU2 Patient requests by reading the MPIMServiceCfg bound to the current request
 * through SusiUtil, getting assertion elements from its assertion settings, and delegating to a
 * PDQ client for search and read or to the configured PIX V3 client for $ihe-pix. Every handler
 * expects an STL logger in the request attribute "LOGGER". Search results are fetched in one call
 * and then served page by page from memory. Each handler rethrows a BaseServerResponseException
 * unchanged so its HTTP status survives, and wraps any other exception in an
 * InternalErrorException.
 */
package com.lanbelor.pix.fhir.dstu2v102.provider;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.model.api.IResource;
import ca.uhn.fhir.model.dstu2.composite.CodeableConceptDt;
import ca.uhn.fhir.model.dstu2.composite.IdentifierDt;
import ca.uhn.fhir.model.dstu2.resource.OperationOutcome;
import ca.uhn.fhir.model.dstu2.resource.Parameters;
import ca.uhn.fhir.model.dstu2.resource.Patient;
import ca.uhn.fhir.model.dstu2.valueset.IssueSeverityEnum;
import ca.uhn.fhir.model.dstu2.valueset.IssueTypeEnum;
import ca.uhn.fhir.model.primitive.IdDt;
import ca.uhn.fhir.model.primitive.InstantDt;
import ca.uhn.fhir.model.primitive.StringDt;
import ca.uhn.fhir.rest.annotation.IdParam;
import ca.uhn.fhir.rest.annotation.Operation;
import ca.uhn.fhir.rest.annotation.OperationParam;
import ca.uhn.fhir.rest.annotation.OptionalParam;
import ca.uhn.fhir.rest.annotation.Read;
import ca.uhn.fhir.rest.annotation.Search;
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

import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.clients.response.AcknowledgementDetail;
import com.lanbelor.hl7v3.clients.response.PixResponse;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.pix.fhir.clients.PDQClient;
import com.lanbelor.pix.fhir.common.OperationUtil;
import com.lanbelor.pix.fhir.config.MPIMServiceCfg;
import com.lanbelor.susi.http.hapi.SusiUtil;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.w3c.dom.Element;

/**
 * Implements the Patient resource based on FHIR DSTU2 specifications: a
 * patient search and read backed by the PDQ V3 server, and the $ihe-pix
 * operation which queries the PIX V3 manager for the identifiers associated
 * with a source system identifier.
 */
public class PatientResourceProvider implements IResourceProvider {

    /**
     * Each optional search parameter is forwarded unchanged to PDQClient.findPatients; no
     * filtering is done here, so any combination, including none at all, reaches the PDQ query.
     */
    @Search
    public IBundleProvider findPatientsByName(@OptionalParam(name = "_id") StringParam resourceIdentifier, 
        		@OptionalParam(name = "identifier") TokenAndListParam identifier,
            @OptionalParam(name = "family") StringParam familyName,
            @OptionalParam(name = "given") StringParam givenName,
            @OptionalParam(name = "birthdate") DateParam birthDate,
            @OptionalParam(name = "gender") TokenParam gender,
            @OptionalParam(name = "telecom") TokenAndListParam telecom,
            @OptionalParam(name = "address") StringParam address,
            @OptionalParam(name = "mothersMaidenName.family") StringParam motherFamilyName,
            @OptionalParam(name = "mothersMaidenName.given") StringParam motherGivenName,
            final HttpServletRequest theRequest, final HttpServletResponse theResponse) {
        try {
            // A missing "LOGGER" attribute makes the cast yield null, so the following log call
            // throws; the catch below turns that into an InternalErrorException.
            final STL log_message = (STL)theRequest.getAttribute("LOGGER");
            log_message.info(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsByName: Calling PDQV3 Server");

            // The cast requires the request's service configuration to be an MPIMServiceCfg; any
            // other type raises ClassCastException, which is also reported as an internal error.
            final MPIMServiceCfg cfg = (MPIMServiceCfg)SusiUtil.getServiceCfg(theRequest);

            // The assertion is resolved from the configured isAssertionRequired flag and token
            // issuer, and the resulting elements travel with the PDQ query.
            final Element[] assertionElement = SusiUtil.getAssertion(cfg.isAssertionRequired(), cfg.getTokenIssuer(), theRequest, log_message);

            // The full match list is loaded here once; the bundle provider below only slices this
            // list and never queries PDQ again.
            final List<IBaseResource> patients = new PDQClient(cfg, FhirVersionEnum.DSTU2).findPatients(resourceIdentifier, identifier, familyName, givenName, birthDate, gender, address, telecom, motherFamilyName, motherGivenName, null, null, log_message, assertionElement);

            // The anonymous provider captures the final patients list and logger, so later page
            // requests reuse this search's results.
            return new IBundleProvider() {
                @Override
				public Integer size() 
                {
                    return patients.size();
                }
                @Override
				public Integer preferredPageSize() 
                {
        			// The fixed value 10 matches the default maxPageSize in MPIMServiceCfg but
        			// does not read it from the configuration.
        			return 10;
				}
                @Override
				public List<IBaseResource> getResources(int theFromIndex, int theToIndex) {
                    // The end index is clamped to the list size. For example, with 23 results and
                    // a request for 20 to 30, end becomes 23 and three resources are returned; if
                    // theFromIndex is not below end, the list is empty.
                    int end = Math.min(theToIndex, patients.size());
                    List<IBaseResource> resources = new ArrayList<IBaseResource>();
                    for(int i = theFromIndex; i < end; i++) {
                        resources.add(patients.get(i));
                    }
                    log_message.info(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsByName: Returning Results FromIndex " + theFromIndex + ", thIndex " + theToIndex);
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
        } catch (final Exception e) {
            // Server response exceptions already carry their HTTP status, such as 400 or 404, so
            // they pass through unchanged; everything else becomes a 500.
            if(e instanceof BaseServerResponseException) {
                throw (BaseServerResponseException) e;
            }
            throw new InternalErrorException(e);
        }
    }


    /**
     * Because idempotent is true, HAPI also accepts this operation as a GET. sourceIdentifier is
     * mandatory and single, and targetSystem is optional and single.
     */
    @Operation(name = "$ihe-pix", idempotent = true)
    public IResource findPatientsIdentifiers(@OperationParam(name="sourceIdentifier" , min=1, max=1) TokenParam sourceIdentifier,
                                             @OperationParam(name="targetSystem", min=0, max=1) StringDt targetSystem,
                                             final HttpServletRequest theRequest, final HttpServletResponse theResponse) {
        // Both are declared outside the try block: parameters is returned at the end on the
        // success path, and oo carries issue details into the thrown exceptions.
        OperationOutcome oo = null;
        Parameters parameters = null;
        try {

            final STL log_message = (STL)theRequest.getAttribute("LOGGER");

            // These three checks each reject an incomplete identifier with a 400 response before
            // any configuration or network work is done.
            if(sourceIdentifier == null) {
                log_message.error(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsIdentifiers: NO Source Identifier Provided.");
                throw new InvalidRequestException("NO Source Identifier Provided.");
            }

            if(sourceIdentifier.getSystem() == null) {
                log_message.error(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsIdentifiers: NO Source Identifier System Provided.");
                throw new InvalidRequestException("NO Source Identifier System Provided.");
            }

            if(sourceIdentifier.getValue() == null) {
                log_message.error(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsIdentifiers: NO Source Identifier Value Provided.");
                throw new InvalidRequestException("NO Source Identifier Value Provided.");
            }

            final MPIMServiceCfg configuration = (MPIMServiceCfg) SusiUtil.getServiceCfg(theRequest);

            final Element[] assertionElement = SusiUtil.getAssertion(configuration.isAssertionRequired(), configuration.getTokenIssuer(), theRequest, log_message);

            // A new consumer is built per request with this request's logger and assertion, and
            // every PIX call carries a Username header of "FHIR".
            PixV3Consumer consumer = configuration.getPIXClient().createConsumer(log_message, assertionElement);
            final Map<String, List<String>> headers = new HashMap<String, List<String>>();
            headers.put("Username", Collections.singletonList("FHIR"));
            consumer.setHttpHeaders(headers);

            final II patientId = new II();
            // The FHIR system is turned into an HL7 V3 root by removing "urn:oid:", so
            // "urn:oid:1.2.3" with value "42" becomes root 1.2.3 and extension 42; replace removes
            // every occurrence, not only a leading prefix.
            patientId.setRoot(sourceIdentifier.getSystem().replace("urn:oid:", ""));
            patientId.setExtension(sourceIdentifier.getValue());

            II targetDomain = null;

            // When targetSystem is absent or empty, null is passed in place of the domain list.
            if(targetSystem != null && targetSystem.getValue() != null) {
                targetDomain = new II();
                targetDomain.setRoot(targetSystem.getValue().replace("urn:oid:", ""));
            }

            log_message.info(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsIdentifiers: Calling PIXV3 Manager.");

            // The SOAP logging handler is pointed at this request's logger before the query so the
            // exchange is logged with it.
            consumer.getSoapLoggingHandler().setLogger(log_message);
            final PixResponse response = consumer.getIdentifiersQuery(patientId, targetDomain != null ? Arrays.asList(targetDomain) : null);

            if (response.isSuccess()) {
                parameters = new Parameters();

                // Patient ids come first and other ids follow; each becomes one "targetIdentifier"
                // parameter. A root of 1.2.3 and extension 42 yields system "urn:oid:1.2.3" and
                // value 42, and a null root leaves the system unset.
                final List<II> ids = new ArrayList<II>();
                if(response.getPatientIds() != null) {
                    ids.addAll(response.getPatientIds());
                }
                if(response.getOtherIds() != null) {
                    ids.addAll(response.getOtherIds());
                }

                for(int i = 0; i < ids.size(); i++) {
                    IdentifierDt id = new IdentifierDt();
                    if(ids.get(i).getRoot() != null) {
                        id.setSystem("urn:oid:" + ids.get(i).getRoot());
                    }
                    id.setValue(ids.get(i).getExtension());
                    parameters.addParameter().setName("targetIdentifier").setValue(id);
                }
            } else {
                // Only details of type E are considered, and a later match overwrites an earlier
                // one, so xpath ends up holding the location of the last error detail.
                String xpath = null;
                if(response.getAcknowledgementDetails() != null) {
                    for(final AcknowledgementDetail ack : response.getAcknowledgementDetails()) {
                        if(AcknowledgementDetailType.E.name().equals(ack.getDetailTypeCode().name())) {
                            xpath = ack.getDetailLocation();
                        }
                    }
                }

                // A failed response with no error location is an internal error.
                if(xpath != null) {

                    // The location is compared case-insensitively. A location naming both
                    // patientIdentifier and extension means the source identifier is unknown,
                    // which is answered with an empty Parameters and status 404 rather than an
                    // error.
                    if(xpath.toLowerCase().contains("patientidentifier") && xpath.toLowerCase().contains("extension")) {
                        parameters = new Parameters();
                        theResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        return parameters;

                    } else {
                        oo = new OperationOutcome();
                        // A patientIdentifier root location maps to 400 with an invalid-code
                        // issue, a datasource location to 403, and any other location to 400 with
                        // a processing-failure issue.
                        if(xpath.toLowerCase().contains("patientidentifier") && xpath.toLowerCase().contains("root")) {
                            oo.addIssue(OperationUtil.getIssue(IssueSeverityEnum.ERROR, IssueTypeEnum.INVALID_CODE, IssueTypeEnum.INVALID_CODE.getCode(), "http://hl7.org/fhir/DSTU2/valueset-issue-type.html", "sourceIdentifier Assigning Authority not found"));
                            throw new InvalidRequestException("An Error occured During the PIX Query.", oo);

                        } else if(xpath.toLowerCase().contains("datasource")) {
                            oo.addIssue(OperationUtil.getIssue(IssueSeverityEnum.ERROR, IssueTypeEnum.INVALID_CODE, IssueTypeEnum.INVALID_CODE.getCode(), "http://hl7.org/fhir/DSTU2/valueset-issue-type.html", "targetSystem not found"));
                            throw new ForbiddenOperationException("An Error occured During the PIX Query.", oo);

                        } else {
                            oo.addIssue(OperationUtil.getIssue(IssueSeverityEnum.ERROR, IssueTypeEnum.PROCESSING_FAILURE, null, null, "An Error occured During the PIX Query."));
                            throw new InvalidRequestException("An Error occured During the PIX Query.", oo);
                        }
                    }
                }
                // This is reached when the response failed but no error-type detail gave a
                // location.
                throw new InternalErrorException("An Error occured During the PIX Query.");
            }

        } catch (final Exception e) {
            // The exceptions built above pass through here unchanged; only unexpected failures,
            // such as a SOAP error, are wrapped into a 500.
            if(e instanceof BaseServerResponseException) {
                throw (BaseServerResponseException) e;
            }
            throw new InternalErrorException("An Error occured During the PIX Query.", e);
        }
        // On success this may be a Parameters with no entries when the manager returned neither
        // patient ids nor other ids.
        return parameters;
    }

    /**
     * HAPI uses this type to route the search, read and operation handlers of this class under the
     * Patient resource.
     */
    @Override
	public Class<Patient> getResourceType() {
        return Patient.class;
    }

    /**
     * A read is answered by searching PDQ on _id with the plain resource id and accepting only a
     * single match.
     */
    @Read()
    public Patient readPatient(@IdParam IdDt theId, final HttpServletRequest theRequest, final HttpServletResponse theResponse) {
        final STL log_message = (STL)theRequest.getAttribute("LOGGER");

        final String resourceId = theId.getValue();
        final String versionId = theId.getVersionIdPart();

        // A versioned id such as Patient/123/_history/2 is rejected with 400 before any PDQ call.
        if (versionId != null) {
            log_message.error(CommandUtils.currentTime() + "PatientResourceProvider.readPatient: Server Doesn't support History Calls.");
            throw new InvalidRequestException("Server Doesn't support History Calls. ");
        }

        // Every "Patient/" substring is stripped, so "Patient/123" becomes the _id search value
        // "123".
        final StringParam patientResourceId = new StringParam(resourceId.replace("Patient/", ""));
        log_message.info(CommandUtils.currentTime() + "PatientResourceProvider.readPatient: Retreiving Patient Whose Resource Id " + patientResourceId.getValue());
        try {
            final MPIMServiceCfg cfg = (MPIMServiceCfg)SusiUtil.getServiceCfg(theRequest);
            final Element[] assertionElement = SusiUtil.getAssertion(cfg.isAssertionRequired(), cfg.getTokenIssuer(), theRequest, log_message);
            final List<IBaseResource> result = new PDQClient(cfg, FhirVersionEnum.DSTU2).findPatients(patientResourceId, null, null, null, null, null, null, null, null, null, null, null, log_message, assertionElement);

            // Exactly one match is required: no match, several matches or a null result all
            // produce a 404 for the requested id.
            if (result == null || result.size() != 1) {
                log_message.error(CommandUtils.currentTime() + "PatientResourceProvider.readPatient: Unknown id: " + resourceId);
                throw new ResourceNotFoundException("Unknown id: " + resourceId);
            }
            return (Patient)result.get(0);

        } catch (final Exception e) {
            if(e instanceof BaseServerResponseException) {
                throw (BaseServerResponseException) e;
            }
            throw new InternalErrorException(e);
        }
    }

    /**
     * A standalone entry point that builds an OperationOutcome with one ERROR issue and prints it
     * as pretty-printed DSTU2 JSON; none of the request handlers call it.
     */
    public static void main(final String[] args) {
        try {
            OperationOutcome outcome = new OperationOutcome();
            outcome.addIssue().setSeverity(IssueSeverityEnum.ERROR).setDetails(new CodeableConceptDt("system", "code"));
            System.out.println(new FhirContext(FhirVersionEnum.DSTU2).newJsonParser().setPrettyPrint(true).encodeResourceToString(outcome));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

}
