/*
 * Exposes Patient as a FHIR R4 resource and carries out each request by calling HL7 v3 services:
 * search and read go through a PDQ client, the $ihe-pix operation asks a PIX manager for linked
 * identifiers, and create, update, delete and transaction send v3 feed messages through a PIX
 * consumer. Every handler takes its logger from the request attribute "LOGGER" and its service
 * configuration from SusiUtil. It builds assertion elements from that configuration before any
 * outbound call. Create, update and delete share one helper that maps the FHIR patient into a v3
 * patient creator, lets a per-operation lambda build and send the message, and turns the
 * acknowledgement into a MethodOutcome or an error. Search, read and $ihe-pix rethrow HAPI server
 * exceptions unchanged and wrap every other failure as an internal error.
 */
package com.lanbelor.pix.fhir.r4.provider;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.model.primitive.InstantDt;
import ca.uhn.fhir.rest.annotation.ConditionalUrlParam;
import ca.uhn.fhir.rest.annotation.Create;
import ca.uhn.fhir.rest.annotation.Delete;
import ca.uhn.fhir.rest.annotation.IdParam;
import ca.uhn.fhir.rest.annotation.Operation;
import ca.uhn.fhir.rest.annotation.OperationParam;
import ca.uhn.fhir.rest.annotation.OptionalParam;
import ca.uhn.fhir.rest.annotation.Read;
import ca.uhn.fhir.rest.annotation.ResourceParam;
import ca.uhn.fhir.rest.annotation.Search;
import ca.uhn.fhir.rest.annotation.Transaction;
import ca.uhn.fhir.rest.annotation.TransactionParam;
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

import com.lanbelor.fhir.creator.r4.FeedBundleCreator;
import com.lanbelor.fhir.mapping.FhirUtils;
import com.lanbelor.fhir.mapping.r4.FhirMessageMapper;
import com.lanbelor.fhir.mapping.r4.FhirPatientMapper;
import com.lanbelor.fhir.mapping.r4.HL7v3MessageMapper;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.clients.response.AcknowledgementDetail;
import com.lanbelor.hl7v3.clients.response.PixResponse;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.extractor.MessageExtractor;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.holder.HL7FhirMapperConfigurationHolder;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;
import com.lanbelor.hl7v3.messages.patient.creators.DuplicatesResolvedPatientCreator;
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
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.pix.fhir.clients.PDQClient;
import com.lanbelor.pix.fhir.common.OperationUtil;
import com.lanbelor.pix.fhir.common.SubscriptionManager;
import com.lanbelor.pix.fhir.config.MPIMServiceCfg;
import com.lanbelor.susi.http.hapi.SusiUtil;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.MessageHeader;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Reference;
import org.hl7.fhir.r4.model.Resource;
import org.hl7.fhir.r4.model.codesystems.ContactPointSystem;
import org.w3c.dom.Element;

/**
 * The class has no fields. Each call builds its own PDQ client or PIX consumer from the request's
 * configuration, so no state is shared between requests.
 */
public class PatientResourceProvider  implements IResourceProvider {
	
	/**
	 * Searches patients through the PDQ client. The phone and email parameters
	 * are added to the telecom criteria.
	 *
	 * @return a bundle provider paging over the found patients
	 */
	
	@Search()
	public IBundleProvider findPatientsByName(
			@OptionalParam(name = ca.uhn.fhir.rest.api.Constants.PARAM_ID) StringParam resourceIdentifier,
			@OptionalParam(name=Patient.SP_ACTIVE) TokenParam active,
			@OptionalParam(name=Patient.SP_IDENTIFIER) TokenAndListParam identifier,
			@OptionalParam(name=Patient.SP_FAMILY) StringParam familyName,
			@OptionalParam(name=Patient.SP_GIVEN) StringParam givenName,
			@OptionalParam(name=Patient.SP_BIRTHDATE) DateParam birthDate,
			@OptionalParam(name=Patient.SP_GENDER) TokenParam gender,
			@OptionalParam(name=Patient.SP_TELECOM) TokenAndListParam telecom,
			@OptionalParam(name="phone") TokenParam phone,
			@OptionalParam(name=Patient.SP_EMAIL) TokenParam email,
			@OptionalParam(name=Patient.SP_ADDRESS) StringParam address,
			@OptionalParam(name=Patient.SP_ADDRESS_CITY) StringParam addressCity,
			@OptionalParam(name=Patient.SP_ADDRESS_POSTALCODE) StringParam addressPostalCode,
			@OptionalParam(name=Patient.SP_ADDRESS_STATE) StringParam addressState,
			@OptionalParam(name=Patient.SP_ADDRESS_COUNTRY) StringParam addressCountry,
			@OptionalParam(name="mothersMaidenName") StringParam mothersMaidenName,
			@OptionalParam(name="query-algorithm") StringParam queryAlgorithm, 
			@OptionalParam(name="useXCPD") StringParam useXCPD, HttpServletRequest theRequest, HttpServletResponse theResponse) {  
		
		try {

			STL log_message = (STL) theRequest.getAttribute("LOGGER");
			log_message.info(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsByName: Calling PDQV3 Server");

			MPIMServiceCfg cfg = (MPIMServiceCfg) SusiUtil.getServiceCfg(theRequest);

			// Whether an assertion must be present, and who issues it, comes from the service
			// configuration; the resulting elements travel with the outbound PDQ call.
			Element [] assertionElement = SusiUtil.getAssertion(cfg.isAssertionRequired(), cfg.getTokenIssuer(), theRequest, log_message);

			// Telecom, phone and email are merged into one AND list. For example, telecom=a plus
			// phone=555 gives two AND tokens, and the second carries the system "phone".
			TokenAndListParam telecomParam = new TokenAndListParam();

			if (telecom != null && telecom.getValuesAsQueryTokens() != null) {
				telecom.getValuesAsQueryTokens().forEach(telecomParam::addAnd);
			}
			if (phone != null && phone.getValue() != null) {
				// This sets the system on the incoming parameter object itself, so the token names
				// which contact point kind the value belongs to.
				phone.setSystem(ContactPointSystem.PHONE.toCode());
				telecomParam.addAnd(phone);
			}
			if (email != null && email.getValue() != null) {
				email.setSystem(ContactPointSystem.EMAIL.toCode());
				telecomParam.addAnd(email);
			}
			// Boolean.parseBoolean is true only for "true" in any case; a missing parameter or a
			// null value gives false.
			boolean useXCPDValue = useXCPD != null && Boolean.parseBoolean(useXCPD.getValue());

			PDQClient pdqClient = new PDQClient(cfg, FhirVersionEnum.R4);
			// An empty telecom list is passed as null, so the client gets no telecom criterion at
			// all instead of an empty one.
			List<IBaseResource> patients = pdqClient.findPatients(
					resourceIdentifier,
					identifier,
					familyName, 
					givenName, 
					birthDate, 
					gender, 
					address, 
					addressCity, 
					addressState, 
					addressCountry, 
					addressPostalCode, 
					telecomParam.size() > 0 ? telecomParam : null,
					null,
					null,
					queryAlgorithm,
					null,
					useXCPDValue,
					log_message,
					assertionElement);

			// The client has already returned the full result list. This provider only slices that
			// list in memory for each page HAPI asks for.
			return new IBundleProvider() {

				@Override
				public Integer preferredPageSize() {
					// A positive configured maximum sets the page size. Otherwise the whole result
					// is one page, e.g. maxPageSize 0 with 37 patients gives 37.
					return cfg.getMaxPageSize() > 0 ? cfg.getMaxPageSize() : patients.size();
				}

				@Override
				public List<IBaseResource> getResources(int theFromIndex, int theToIndex) {
					// The end index is clamped to the list size. For example, a request for 20 to
					// 40 over 25 patients returns indexes 20 to 24, five resources.
					int end = Math.min(theToIndex, patients.size());
					List<IBaseResource> resources = new ArrayList<IBaseResource>();
					for (int i = theFromIndex; i < end; i++) {
						resources.add(patients.get(i));
					}
					log_message.info(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsByName: Returning Results FromIndex "
							+ theFromIndex + ", thIndex " + theToIndex);
					log_message.info(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsByName: Result Size = " + resources.size());
					return resources;
				}

				@Override
				public String getUuid() {
					return null;
				}

				@Override
				public Integer size() {
					return patients.size();
				} 

				@Override
				public InstantDt getPublished() {
					return new InstantDt();
				}
			};
		} catch (Exception e) {
			// Rethrowing keeps the HTTP status chosen by the HAPI exception; any other failure
			// becomes a 500.
			if (e instanceof BaseServerResponseException) {
				throw (BaseServerResponseException) e;
			}
			throw new InternalErrorException(e);
		}
	}

	/**
	 * Runs the PIX query for one source identifier and answers with Parameters: a targetId
	 * reference for each matched identifier in a configured source domain, and a targetIdentifier
	 * for each matched identifier. A failed query becomes a 404, 400, 403 or 500, chosen by where
	 * the manager reports the error.
	 */
	@Operation(name = "$ihe-pix", idempotent = true)
	public IBaseResource findPatientsIdentifiers(
			@OperationParam(name = "sourceIdentifier", min = 1, max = 1) TokenParam sourceIdentifier,
			@OperationParam(name = "targetSystem", min = 0, max = 1) StringParam targetSystem,
			HttpServletRequest theRequest, HttpServletResponse theResponse) {

		OperationOutcome oo = null;
		Parameters parameters = null;
		try {

			STL log_message = (STL) theRequest.getAttribute("LOGGER");
			// The server base is used below to build absolute Patient references for targetId.
			String serverBase = (String) theRequest.getAttribute("SERVER_BASE");	

			// A missing identifier, system or value is reported as a 400, because the catch below
			// rethrows these unchanged.
			if (sourceIdentifier == null) {
				log_message.error(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsIdentifiers: NO Source Identifier Provided.");
				throw new InvalidRequestException("NO Source Identifier Provided.");
			}
			if (sourceIdentifier.getSystem() == null) {
				log_message.error(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsIdentifiers: NO Source Identifier System Provided.");
				throw new InvalidRequestException("NO Source Identifier System Provided.");
			}
			if (sourceIdentifier.getValue() == null) {
				log_message.error(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsIdentifiers: NO Source Identifier Value Provided.");
				throw new InvalidRequestException("NO Source Identifier Value Provided.");
			}


			MPIMServiceCfg cfg = (MPIMServiceCfg) SusiUtil.getServiceCfg(theRequest);

			Element [] assertionElement = SusiUtil.getAssertion(cfg.isAssertionRequired(), cfg.getTokenIssuer(), theRequest, log_message);

			// A new consumer is created for each call so the request's logger and assertion go
			// with it.
			PixV3Consumer consumer = cfg.getPIXClient().createConsumer(log_message, assertionElement);

			II patientId = new II();
			// The v3 root is a bare OID, so the "urn:oid:" prefix is removed; "urn:oid:1.2.3"
			// becomes "1.2.3", and a system without the prefix passes unchanged.
			patientId.setRoot(sourceIdentifier.getSystem().replace("urn:oid:", ""));
			patientId.setExtension(sourceIdentifier.getValue());

			log_message.info(CommandUtils.currentTime() + "PatientResourceProvider.findPatientsIdentifiers: Calling PIXV3 Manager.");
			consumer.getSoapLoggingHandler().setLogger(log_message);
			PixResponse response = consumer.getIdentifiersQuery(patientId, null);
			if (response.isSuccess()) {
				// A successful query with no identifiers still returns an empty Parameters
				// resource, not an error.
				parameters = new Parameters();
				List<II> ids = new ArrayList<>();
				if (response.getPatientIds() != null) {
					// Patient ids and other ids are pooled, so both kinds take part in the target
					// filter and in the output.
					ids.addAll(response.getPatientIds());
				}
				if (response.getOtherIds() != null) {
					ids.addAll(response.getOtherIds());
				}
				if (ids != null && ids.size() > 0) {
					if (targetSystem != null) {
						// With a targetSystem, only identifiers whose root equals that OID are
						// kept; null entries are dropped as well.
						String targetDomain = targetSystem.getValue().replace("urn:oid:", "");
						ids.removeIf(x -> x == null || !targetDomain.equals(x.getRoot()));
					}
					if (ids != null && ids.size() > 0) {
						// The lambda below needs an effectively final variable, so parameters is
						// copied here.
						final  Parameters resultParameters = parameters;
						// Only identifiers whose root is a configured source domain become
						// targetId references, encoded into a resource id by FhirUtils.
						ids.stream().filter(x -> cfg.getSourceDomainsIdentifiers().contains(x.getRoot())).forEach(x -> {
							resultParameters.addParameter().setName("targetId")
							.setValue(new Reference(new IdType(serverBase + "/", Patient.class.getSimpleName(), FhirUtils.encodeResourceId(x), null)));
						});
						// Every remaining identifier becomes a targetIdentifier, including ones
						// outside the source domains. One with no root gets no system.
						for (int i = 0; i < ids.size(); i++) {
							Identifier id = new Identifier();
							if (ids.get(i).getRoot() != null) {
								id.setSystem("urn:oid:" + ids.get(i).getRoot());
							}
							id.setValue(ids.get(i).getExtension());
							resultParameters.addParameter().setName("targetIdentifier").setValue(id);
						}
					}
				}
			} else {
				// The loop keeps the location of the last error-type detail. That location picks
				// the status: patientIdentifier with extension gives 404, patientIdentifier with
				// root gives 400, datasource gives 403, and anything else gives 400. Matching
				// ignores case, and the extension test runs before the root test. Without a
				// location the failure is an internal error.
				String xpath = null;
				if (response.getAcknowledgementDetails() != null) {
					for (AcknowledgementDetail ack : response.getAcknowledgementDetails()) {
						// The detail's type code and AcknowledgementDetailType are compared by
						// enum name, so an E detail matches even though the two enums are distinct
						// types.
						if (AcknowledgementDetailType.E.name().equals(ack.getDetailTypeCode().name())) {
							xpath = ack.getDetailLocation();
						}
					}
				}
				if (xpath != null) {
					oo = new OperationOutcome();
					if (xpath.toLowerCase().contains("patientidentifier") && xpath.toLowerCase().contains("extension")) {
						oo.addIssue(OperationUtil.getIssue(OperationOutcome.IssueSeverity.ERROR, OperationOutcome.IssueType.NOTFOUND, OperationOutcome.IssueType.NOTFOUND.toCode(),
								"http://hl7.org/fhir/issue-type", "sourceIdentifier Patient Identifier not found"));
						throw new ResourceNotFoundException("An Error occured During the PIX Query.", oo);
					} else if (xpath.toLowerCase().contains("patientidentifier") && xpath.toLowerCase().contains("root")) {
						oo.addIssue(OperationUtil.getIssue(OperationOutcome.IssueSeverity.ERROR, OperationOutcome.IssueType.INVALID, OperationOutcome.IssueType.INVALID.toCode(),
								"http://hl7.org/fhir/issue-type", "sourceIdentifier Assigning Authority not found"));
						throw new InvalidRequestException("An Error occured During the PIX Query.", oo);
					} else if (xpath.toLowerCase().contains("datasource")) {
						oo.addIssue(OperationUtil.getIssue(OperationOutcome.IssueSeverity.ERROR, OperationOutcome.IssueType.INVALID, OperationOutcome.IssueType.INVALID.toCode(),
								"http://hl7.org/fhir/issue-type", "targetSystem not found"));
						throw new ForbiddenOperationException("An Error occured During the PIX Query.", oo);
					} else {
						oo.addIssue(OperationUtil.getIssue(OperationOutcome.IssueSeverity.ERROR, OperationOutcome.IssueType.PROCESSING, null,
								null, "An Error occured During the PIX Query."));
						throw new InvalidRequestException("An Error occured During the PIX Query.", oo);
					}
				}
				// A failure whose details give no error location is reported as a 500.
				throw new InternalErrorException("An Error occured During the PIX Query.");
			}
		} catch (Exception e) { 
			if (e instanceof BaseServerResponseException) {
				throw (BaseServerResponseException) e;
			}
			throw new InternalErrorException("An Error occured During the PIX Query.", e);
		}
		// This point is reached only on success, so the returned Parameters is never null.
		return parameters;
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
	 * Reads one patient by asking PDQ with the id as the only criterion; versioned reads are
	 * rejected with a 400.
	 */
	@Read
	public Patient readPatient(@IdParam IdType theId, HttpServletRequest theRequest, HttpServletResponse theResponse) {


		STL log_message = (STL) theRequest.getAttribute("LOGGER");

		String resourceId = theId.getValue();
		String versionId = theId.getVersionIdPart();
		if (versionId != null) {
			log_message.error(CommandUtils.currentTime() + "PatientResourceProvider.readPatient: Server Doesn't support History Calls.");
			throw new InvalidRequestException("Server Doesn't support History Calls. ");
		}

		// A leading "Patient/" is stripped so PDQ gets the bare id; "Patient/abc" becomes "abc".
		StringParam patientResourceId = new StringParam(resourceId.replace("Patient/", ""));
		log_message.info(CommandUtils.currentTime() + "PatientResourceProvider.readPatient: Retreiving Patient Whose Resource Id " + patientResourceId.getValue());

		try {	

			MPIMServiceCfg cfg = (MPIMServiceCfg) SusiUtil.getServiceCfg(theRequest);

			Element [] assertionElement = SusiUtil.getAssertion(cfg.isAssertionRequired(), cfg.getTokenIssuer(), theRequest, log_message);

			PDQClient pdqClient = new PDQClient(cfg, FhirVersionEnum.R4);
			List<IBaseResource> result = pdqClient.findPatients(patientResourceId, 
					null, null, null, null, null, null, null, null, null, null, null, log_message, assertionElement);

			// Exactly one match is needed. Both zero and several matches are answered as 404
			// Patient not found.
			if (result != null && result.size() == 1) {
				return (Patient) result.get(0);
			} else {
				log_message.error(CommandUtils.currentTime() + "PatientResourceProvider.readPatient: Unknown id: " + resourceId);
				OperationOutcome oo = new OperationOutcome();
				oo.addIssue(OperationUtil.getIssue(OperationOutcome.IssueSeverity.ERROR, OperationOutcome.IssueType.NOTFOUND, OperationOutcome.IssueType.NOTFOUND.toCode(),
						"http://hl7.org/fhir/vs/issue-type", "Patient not found"));
				throw new ResourceNotFoundException("Unknown id: " + resourceId, oo);
			}
		} catch (Exception e) {
			if (e instanceof BaseServerResponseException) {
				throw (BaseServerResponseException) e;
			}
			throw new InternalErrorException("An Error occured When reading the Patient.", e);
		}
	}
	
	/**
	 * Sends a v3 record-added message. The lambda adds the configured update mode as a reason code
	 * when one is set, then always adds REQUERY.
	 */
	@Create
	public MethodOutcome createPatient(@ResourceParam Patient thePatient, HttpServletRequest theRequest, HttpServletResponse theResponse){
		return patientCreateUpdateDelete(
				null, thePatient, null,
				theRequest, theResponse,
				new RecordAddedPatientCreator(),
				((consumer, patient) -> {
					PRPAIN201301UV02 msg = consumer.recordAddedParse(patient, null, null, null);
					MPIMServiceCfg cfg = (MPIMServiceCfg) SusiUtil.getServiceCfg(theRequest);
					if (cfg.getUpdateMode() != null) {
						msg.getControlActProcess().getReasonCode().add(CodeCreator.createCode(cfg.getUpdateMode().name(), CE.class));
					}
					// REQUERY goes after any update-mode code, so with a mode set the reason codes
					// are [mode, REQUERY]. The helper reads the patient back from the
					// acknowledgement to set the new id.
					msg.getControlActProcess().getReasonCode().add(CodeCreator.createCode("REQUERY", CE.class));
					return consumer.recordAddedSend(msg);
				}));
				

	}
	
	/**
	 * Sends a v3 merge (duplicates resolved) message when the body has a replaced-by link,
	 * otherwise a v3 record-revised message. Both paths add the same reason codes as create.
	 */
	@Update
	public MethodOutcome update(@IdParam IdType theId, @ResourceParam Patient thePatient, @ConditionalUrlParam(supportsMultiple=false) String theConditional, HttpServletRequest theRequest, HttpServletResponse theResponse) {

		if (thePatient.getLink() != null) {
			// Only the first replaced-by link is used; any further links of that type are ignored.
			Patient.PatientLinkComponent mergeRelation = thePatient.getLink().stream()
					.filter(x -> Patient.LinkType.REPLACEDBY.equals(x.getType()))
					.findFirst()
					.orElse(null);
			if (mergeRelation != null) { 
				// The survivor is named by an identifier, and its system is needed as the v3 root,
				// so a link without one is refused with a 400.
				if (!mergeRelation.getOther().getIdentifier().hasSystem()) {
					throw new InvalidRequestException("The replaced-by link must name its patient by an identifier with a system.");
				}
				// V3 PRPA_IN201304UV02
				II survivorPatient = IdentifierCreator.createIdentifier(
						mergeRelation.getOther().getIdentifier().getSystem().replace("urn:oid:", ""),
						mergeRelation.getOther().getIdentifier().getValue());
				return patientCreateUpdateDelete(
						theId, thePatient, theConditional,
						theRequest, theResponse,
						new DuplicatesResolvedPatientCreator(),
						((consumer, patient) -> {
							// The ids already mapped from the body are copied first, because the
							// list is then cleared. Those ids become the donors, and the survivor
							// id becomes the patient's only id in the merge message.
							List<II> donorIds = new ArrayList<>(patient.getId());
							patient.getId().clear();
							patient.getId().add(survivorPatient);
							PRPAIN201304UV02 msg = consumer.duplicatesResolvedParse(patient, null, null, donorIds, null);
							MPIMServiceCfg cfg = (MPIMServiceCfg) SusiUtil.getServiceCfg(theRequest);
							if (cfg.getUpdateMode() != null) {
								msg.getControlActProcess().getReasonCode().add(CodeCreator.createCode(cfg.getUpdateMode().name(), CE.class));
							}
							msg.getControlActProcess().getReasonCode().add(CodeCreator.createCode("REQUERY", CE.class));
							return consumer.duplicatesResolvedSend(msg);
						}));
			}
		}

		// V3 PRPA_IN201302UV02
		return patientCreateUpdateDelete(
				theId, thePatient, theConditional,
				theRequest, theResponse,
				new RecordRevisedPatientCreator(),
				((consumer, patient) -> {
					PRPAIN201302UV02 msg = consumer.recordRevisedParse(patient, null, null, null);
					MPIMServiceCfg cfg = (MPIMServiceCfg) SusiUtil.getServiceCfg(theRequest);
					if (cfg.getUpdateMode() != null) {
						msg.getControlActProcess().getReasonCode().add(CodeCreator.createCode(cfg.getUpdateMode().name(), CE.class));
					}
					msg.getControlActProcess().getReasonCode().add(CodeCreator.createCode("REQUERY", CE.class));
					return consumer.recordRevisedSend(msg);
				}));
				
	}

	
	/**
	 * Sends a v3 record-nullified message. Unlike create and update, only the REQUERY reason code
	 * is added, never the update mode.
	 */
	@Delete
	public MethodOutcome deletePatient(@IdParam IdType theId, @ResourceParam Patient thePatient, @ConditionalUrlParam(supportsMultiple=false) String theConditional, HttpServletRequest theRequest, HttpServletResponse theResponse) {
		return patientCreateUpdateDelete(
				theId, thePatient, theConditional,
				theRequest, theResponse,
				new RecordNullifiedPatientCreator(),
				((consumer, patient) -> {
					// V3 PRPA_IN201303UV02
					PRPAIN201303UV02 msg = consumer.recordNullifiedParse(patient, null, null, null);
					msg.getControlActProcess().getReasonCode().add(CodeCreator.createCode("REQUERY", CE.class));
					return consumer.recordNullifiedSend(msg);
				}));
				
	}
	
	/**
	 * Shared flow for create, update and delete. It resolves an optional conditional identifier,
	 * maps the FHIR patient into the creator's v3 patient, and lets the caller's function build
	 * and send the message. It then turns the acknowledgement into a MethodOutcome id or a list of
	 * issues. Every issue, and every exception on the way, ends as an InternalErrorException.
	 */
	private static final <T extends com.lanbelor.hl7v3.ws.interfaces.Patient> MethodOutcome patientCreateUpdateDelete(@IdParam IdType theId, @ResourceParam Patient inPatient, @ConditionalUrlParam(supportsMultiple=false) String theConditional, HttpServletRequest theRequest, HttpServletResponse theResponse,
			PatientCreator<T> patientCreator,
			CheckedBiFunction<PixV3Consumer, T, MCCIIN000002UV01> sendingFunction) {
		
		String resourceId = null;
		STL log_message = (STL) theRequest.getAttribute("LOGGER");
		// A local copy is kept because a conditional request without a body replaces it with a new
		// Patient below.
		Patient thePatient = inPatient;
		if (thePatient != null) {
			// The incoming body is logged as pretty XML at debug level before any processing.
			log_message.addContent(STLLevel.DEBUG, new STLContentString(
					FhirContext.forR4().newXmlParser().setPrettyPrint(true).
					encodeResourceToString(thePatient), "Patient"));
		}
		MethodOutcome retVal = new MethodOutcome();
		OperationOutcome outcome = new OperationOutcome();
		try {
			MPIMServiceCfg cfg = (MPIMServiceCfg) SusiUtil.getServiceCfg(theRequest);

			// The condition is read as "Patient?identifier=system|value". It is URL-decoded, cut
			// at the first "&", and split at the last "|". For example,
			// "Patient?identifier=urn%3Aoid%3A1.2%7C42&x=1" becomes system "urn:oid:1.2" and value
			// "42". A token without "|" fails the substring call and ends as an issue.
			if (theConditional != null && theConditional.startsWith("Patient?identifier")) {
				String token = URLDecoder.decode(theConditional.replace("Patient?identifier=", ""),"UTF-8" );
				if (token.contains("&")) {
					token = token.substring(0, token.indexOf("&"));
				}
				Identifier conditionalIdentifier = 
						com.lanbelor.fhir.creator.r4.datatype.IdentifierCreator.createIdentifier(token.substring(0, token.lastIndexOf("|")), token.substring(token.lastIndexOf("|") + 1, token.length()));
				// A conditional request with no body becomes a patient that carries only the
				// conditional identifier.
				if (thePatient == null) {
					thePatient = new Patient();
				}
				// The conditional identifier is added only when the body has no identifiers of its
				// own.
				if (!thePatient.hasIdentifier()) {
					thePatient.addIdentifier(conditionalIdentifier);
				}
				List<Identifier> sourceIdentifiers = thePatient.getIdentifier().stream().filter(x -> cfg.getSourceDomainsIdentifiers().contains(x.getSystem().replaceAll("urn:oid:", ""))).collect(Collectors.toList());
				// The comparison ignores case and runs only when exactly one identifier is in a
				// source domain. A mismatch adds an issue but does not stop processing, so the
				// message is still sent and the error is raised at the end.
				if (sourceIdentifiers != null && sourceIdentifiers.size() == 1) {
					Identifier sourceIdentifier = sourceIdentifiers.get(0);
					if (!sourceIdentifier.getSystem().equalsIgnoreCase(conditionalIdentifier.getSystem()) ||
							!sourceIdentifier.getValue().equalsIgnoreCase(conditionalIdentifier.getValue())) {
						outcome.addIssue( OperationUtil.getIssue(OperationOutcome.IssueSeverity.ERROR,
								OperationOutcome.IssueType.PROCESSING, OperationOutcome.IssueType.PROCESSING.toCode(),
								OperationOutcome.IssueType.PROCESSING.getSystem(), "Condition doesn't match ResourceId!"));
					}
				}
			}
			// Mapping uses the configured source domains and telecom normalization; the
			// transaction path builds its own configuration instead.
			HL7FhirMapperConfigurationHolder configuration = new HL7FhirMapperConfigurationHolder(cfg.getSourceDomains());
			configuration.setNormalizeTelecom(cfg.normalizeTelecom());
 
			FhirPatientMapper.convertFhirPatient(thePatient, patientCreator, configuration);
			// A plain delete has neither body nor condition, so the id in the URL names the patient.
			if (thePatient == null && theId != null && theId.getIdPart() != null) {
				// The URL id is parsed back into v3 identifiers and added to the creator's
				// patient.
				patientCreator.addPatientId(FhirUtils.parseResourceId(theId.getIdPart()));
			}

			Element [] assertionElement = SusiUtil.getAssertion(cfg.isAssertionRequired(), cfg.getTokenIssuer(), theRequest, log_message);
			PixV3Consumer pixConsumer = cfg.getPIXClient().createConsumer(log_message, assertionElement);
			// The operation-specific lambda builds the v3 message from the mapped patient and
			// sends it.
			MCCIIN000002UV01 response = sendingFunction.apply(pixConsumer, patientCreator.getPatient());
			if (AcknowledgementExtractor.isSuccess(response)) {
				PRPAMT201310UV02Patient pat = MessageExtractor.extractUpdatePatient(response);
				// A resource id is derived only when the acknowledgement carries a patient with
				// status "active", ignoring case. Otherwise the outcome is returned without an id.
				if (pat != null && pat.getStatusCode() != null && "active".equalsIgnoreCase(pat.getStatusCode().getCode())) {
					List<II> ids = PatientExtractor.extractGroupedIDs(pat);
					if (ids != null) {
						// FhirUtils derives the id from the patient's grouped identifiers limited
						// to the source domains.
						resourceId = FhirUtils.extractResourceId(ids, cfg.getSourceDomainsIdentifiers());
					}
				}
				if (resourceId != null) {
					retVal.setId(new IdType("Patient", resourceId));
				}
			} else {				
				List<com.lanbelor.hl7v3.ws.interfaces.AcknowledgementDetail> acks =
						AcknowledgementExtractor.extractAcknowledgementDetails(
								response, null, null);
				if (acks != null && acks.size() != 0) {
					// Each acknowledgement detail becomes one issue: type E as an error, any other
					// type as a warning. A detail without text gets a generic message.
					for (com.lanbelor.hl7v3.ws.interfaces.AcknowledgementDetail ack : acks) {
						outcome.addIssue(OperationUtil.getIssue(
								AcknowledgementDetailType.E.equals(ack.getTypeCode())?OperationOutcome.IssueSeverity.ERROR:OperationOutcome.IssueSeverity.WARNING,
										OperationOutcome.IssueType.PROCESSING, OperationOutcome.IssueType.PROCESSING.toCode(),
										OperationOutcome.IssueType.PROCESSING.getSystem(), ack.getText() != null ? ack.getText().getValue() : "An internal Error Happened!"
								));
					}
				} else {
					outcome.addIssue(OperationUtil.getIssue(
							OperationOutcome.IssueSeverity.ERROR,
							OperationOutcome.IssueType.PROCESSING, OperationOutcome.IssueType.PROCESSING.toCode(),
							OperationOutcome.IssueType.PROCESSING.getSystem(), "An internal Error Happened!"
							));
				}
			}
		} catch (Exception e) {
			// The exception is not rethrown. Its message is recorded as an issue and reported
			// through the common error below.
			outcome.addIssue(OperationUtil.getIssue(
					OperationOutcome.IssueSeverity.ERROR,
					OperationOutcome.IssueType.PROCESSING, OperationOutcome.IssueType.PROCESSING.toCode(),
					OperationOutcome.IssueType.PROCESSING.getSystem(), e.getMessage()
					));
		}
		// Any issue, even one built from a warning detail, turns the whole call into a 500.
		if (outcome.hasIssue()) {
			throw new InternalErrorException("An Error occured When reading the Patient.", outcome);
		}

		return retVal;
	}
	
	/**
	 * Handles a transaction bundle. Each patient entry is mapped to a v3 feed message, sent with
	 * the matching PIX call, announced to subscribers, and its acknowledgement converted to FHIR.
	 */
	@Transaction
	public Bundle providePatient(@TransactionParam Bundle patientBundle, HttpServletRequest theRequest, HttpServletResponse theResponse) throws Exception {


		STL log_message = (STL) theRequest.getAttribute("LOGGER");
		log_message.addContent(STLLevel.DEBUG, new STLContentString(
				FhirContext.forR4().newXmlParser().setPrettyPrint(true).
				encodeResourceToString(patientBundle), "FHIR R4 patientBundle"));

		MPIMServiceCfg cfg = (MPIMServiceCfg) SusiUtil.getServiceCfg(theRequest);
		String baseUrl = (String) theRequest.getAttribute("SERVER_BASE");		
		Element [] assertionElement = SusiUtil.getAssertion(cfg.isAssertionRequired(), cfg.getTokenIssuer(), theRequest, log_message);

		PixV3Consumer pixConsumer = cfg.getPIXClient().createConsumer(log_message, assertionElement);

		
		HL7FhirMapperConfigurationHolder configuration = new HL7FhirMapperConfigurationHolder(cfg.getSourceDomains());
		// The merge setting and the update mode passed below decide which v3 message each entry
		// becomes.
		configuration.setUseV3Merge(cfg.isUseV3Merge());

		FhirMessageMapper mapper = new FhirMessageMapper(patientBundle, configuration);

		Resource resource = null;
		for (Bundle.BundleEntryComponent patientEntry : mapper.getPatientResources()) { 
			Message msg = mapper.createFeedMessage(patientEntry, cfg.getUpdateMode());
			MCCIIN000002UV01 ack = null;
			Bundle.HTTPVerb verb = null;
			if (msg instanceof PRPAIN201301UV02) {
				ack = pixConsumer.recordAddedSend((PRPAIN201301UV02) msg);
				verb = Bundle.HTTPVerb.POST;
			} else if (msg instanceof PRPAIN201302UV02) {
				ack = pixConsumer.recordRevisedSend((PRPAIN201302UV02) msg);
				verb = Bundle.HTTPVerb.PUT;
			} else if (msg instanceof PRPAIN201303UV02) {
				ack = pixConsumer.recordNullifiedSend((PRPAIN201303UV02) msg);
				verb = Bundle.HTTPVerb.DELETE;
			} else if (msg instanceof PRPAIN201304UV02) {
				ack = pixConsumer.duplicatesResolvedSend((PRPAIN201304UV02) msg);
			}
			Bundle notification = createFeedBundle(patientEntry, mapper.getHeader(), baseUrl, verb);
			if (notification != null) {
				// Subscribers receive the feed bundle together with the v3 acknowledgement for
				// this entry.
				SubscriptionManager.getInstance().sendNotifications(notification, ack, configuration, log_message);
			}
			// Each entry's converted acknowledgement replaces the previous one, so only the last
			// entry's result is returned.
			resource = HL7v3MessageMapper.convertACK(ack, configuration, baseUrl);
			if (resource instanceof OperationOutcome) {
				// The first failing entry stops the loop. Entries before it have already been sent
				// and announced.
				throw new InternalErrorException("An Error occured When feeding the Patient.", (OperationOutcome) resource);
			}
		}
		// With no patient entries the loop never runs and the method returns null.
		return (Bundle) resource;
	}
	
	/**
	 * Builds the subscriber notification for one entry: POST, PUT and DELETE pick the create,
	 * update or delete bundle. Any other verb, including null, yields null.
	 */
	private static Bundle createFeedBundle(
		Bundle.BundleEntryComponent patientEntry, MessageHeader header, 
		String baseUrl, Bundle.HTTPVerb verb) throws Exception {
		FeedBundleCreator creator = new FeedBundleCreator(header, baseUrl);
		Bundle ret = null;
		if (verb == Bundle.HTTPVerb.POST) {
			ret = creator.createCreateBundle((Patient) patientEntry.getResource());
		} else if (verb == Bundle.HTTPVerb.PUT) {
			ret = creator.createUpdateBundle((Patient) patientEntry.getResource());
		} else if (verb == Bundle.HTTPVerb.DELETE) {
			ret = creator.createDeleteBundle((Patient) patientEntry.getResource());
		}
		return ret;
	}
}
