/*
 * Serves FHIR R4 RelatedPerson create and read by turning them into HL7 v3 patient exchanges
 * rather than storing RelatedPerson resources. Create builds a record-revised patient message from
 * a patient id, a person id and a relationship code, and sends it through a PIX consumer. Read
 * queries PDQ for a patient with the requested id and rebuilds a RelatedPerson from that patient's
 * first personal relationship. Both methods take the service configuration and the STL logger from
 * the servlet request, and report failures as HAPI server exceptions that carry an
 * OperationOutcome.
 */
package com.lanbelor.pix.fhir.r4.provider;

import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.rest.annotation.Create;
import ca.uhn.fhir.rest.annotation.IdParam;
import ca.uhn.fhir.rest.annotation.Read;
import ca.uhn.fhir.rest.annotation.ResourceParam;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.param.StringParam;
import ca.uhn.fhir.rest.server.IResourceProvider;
import ca.uhn.fhir.rest.server.exceptions.BaseServerResponseException;
import ca.uhn.fhir.rest.server.exceptions.InternalErrorException;
import ca.uhn.fhir.rest.server.exceptions.InvalidRequestException;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import com.lanbelor.fhir.mapping.DataTypeConverter;
import com.lanbelor.fhir.mapping.FhirUtils;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.clients.UpdateReasonCode;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.messages.patient.creators.RecordRevisedPatientCreator;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02PersonalRelationship;
import com.lanbelor.hl7v3.ws.holders.XCPDPatientHolder;
import com.lanbelor.pix.fhir.clients.PDQClient;
import com.lanbelor.pix.fhir.common.OperationUtil;
import com.lanbelor.pix.fhir.config.MPIMServiceCfg;
import com.lanbelor.susi.http.hapi.SusiUtil;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.OperationOutcome.IssueSeverity;
import org.hl7.fhir.r4.model.OperationOutcome.IssueType;
import org.hl7.fhir.r4.model.Reference;
import org.hl7.fhir.r4.model.RelatedPerson;
import org.w3c.dom.Element;

public class RelatedPersonProvider implements IResourceProvider {

	@Override
	public Class<? extends IBaseResource> getResourceType() {
		return RelatedPerson.class;
	}

	/**
	 * Very simple create method
	 */
	@Create
	public MethodOutcome createRelatedPerson(
		@ResourceParam RelatedPerson inRelatedPerson,
		HttpServletRequest theRequest, HttpServletResponse theResponse) {
		// The LOGGER request attribute must hold an STL; it is handed to the PIX consumer created
		// below.
		STL log_message = (STL) theRequest.getAttribute("LOGGER");
		MethodOutcome retVal = new MethodOutcome();
		OperationOutcome outcome = new OperationOutcome();

		// Every failure in this block, including a negative acknowledgement, becomes a single
		// PROCESSING issue in outcome instead of propagating directly.
		try {
			MPIMServiceCfg cfg = (MPIMServiceCfg)SusiUtil.getServiceCfg(theRequest);
			
			PixV3Consumer pixConsumer = cfg.getPIXClient().createConsumer(log_message,null);
			RecordRevisedPatientCreator creator = new RecordRevisedPatientCreator();
			
			//Patient Id
			II patientIdentifier = null;
			// A literal reference wins, and its id part is parsed into an II. The identifier is
			// converted only when the reference is null; if neither applies, null is passed to the
			// creator.
			if(inRelatedPerson.getPatient().getReference()!=null){
				patientIdentifier = FhirUtils.parseResourceId(inRelatedPerson.getPatient().getReferenceElement().getIdPart());
			} else if(inRelatedPerson.getPatient().getIdentifier()!=null){
				patientIdentifier = DataTypeConverter.convertIdentifier(inRelatedPerson.getPatient().getIdentifier());
			}
			creator.addPatientId(patientIdentifier);

			//Person Id
			II relatedPersonId = null;
			// The resource's own id is preferred for the person; otherwise the first identifier is
			// used and any further identifiers are ignored.
			if(inRelatedPerson.getId()!=null){
				relatedPersonId = FhirUtils.parseResourceId(inRelatedPerson.getId());
			} else if(inRelatedPerson.getIdentifier()!=null){
				relatedPersonId = DataTypeConverter.convertIdentifier(inRelatedPerson.getIdentifierFirstRep());
			}
			
			// Only the code of the first coding of the first relationship is sent; its system and
			// any other relationships are dropped.
			creator.addPersonPersonalRelationshipId(relatedPersonId, inRelatedPerson.getRelationshipFirstRep().getCodingFirstRep().getCode());

			MCCIIN000002UV01 response = pixConsumer.recordRevised(creator.getPatient(), null, null, UpdateReasonCode.OVERLAY);
			// On a non-success acknowledgement, the first detail that has text supplies the
			// exception message, so that text reaches the OperationOutcome; if no detail has text,
			// the fixed fallback message is used.
			if(!AcknowledgementExtractor.isSuccess(response)){
				throw new Exception(AcknowledgementExtractor.extractAcknowledgementDetails(response, null, null).stream()
						.filter(x -> x.getText()!=null).map(x -> x.getText().getValue()).findFirst().orElse("An internal Error Happened!"));
			}

		} catch (Exception e) {
			outcome.addIssue(OperationUtil.getIssue(IssueSeverity.ERROR,
					IssueType.PROCESSING, IssueType.PROCESSING.toCode(),
					IssueType.PROCESSING.getSystem(), e.getMessage()));
		}

		// Any recorded issue goes back to the client as a server error with the outcome attached.
		// On success, the MethodOutcome is returned without an id.
		if(outcome.hasIssue()){
			throw new InternalErrorException(
					"An Error occured When reading the Patient.",
					outcome);
		}
		
		return retVal;
	}

	@Read
	public RelatedPerson readRelatedPerson(@IdParam IdType theId, HttpServletRequest theRequest,
		HttpServletResponse theResponse) {

		RelatedPerson ret = null;
		STL log_message = (STL) theRequest.getAttribute("LOGGER");
		String resourceId = theId.getValue();
		String versionId = theId.getVersionIdPart();

		// A versioned id (a vread) is refused, because only current patient data is queried.
		if (null!=versionId) {
			log_message.error(CommandUtils.currentTime()
					+ "RelatedPersonProvider.readRelatedPerson: Server Doesn't support History Calls.");

			throw new InvalidRequestException(
					"Server Doesn't support History Calls. ");
		}

		// getValue can include the type prefix, so it is stripped to leave the bare id, which is
		// then queried as a patient resource id.
		resourceId = resourceId.replace("RelatedPerson/", "");

		StringParam patientResourceId = new StringParam(resourceId);

		log_message.info(CommandUtils.currentTime()
				+ "RelatedPersonProvider.readRelatedPerson: Retreiving Patient Whose Resource Id "
				+ patientResourceId.getValue());

		try {
			MPIMServiceCfg cfg = (MPIMServiceCfg)SusiUtil.getServiceCfg(theRequest);
			Element[] assertionElement = SusiUtil.getAssertion(cfg.isAssertionRequired(), cfg.getTokenIssuer(), theRequest, log_message);
			
			// Only the resource id criterion is set; every other search parameter is null and the
			// flag is false. The assertion elements obtained above are forwarded with the query.
			List<XCPDPatientHolder> result = new PDQClient(cfg,FhirVersionEnum.R4).findV3Patients(patientResourceId, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false, log_message, assertionElement);

			// Exactly one match is required. No match, several matches or a null list all leave
			// ret null and end in the not-found branch.
			if (result != null && result.size() == 1) {
				PRPAMT201310UV02Patient patient = result.get(0).getPatient();
								
				if(patient.getPatientPerson().getValue().getPersonalRelationship()!=null &&
						patient.getPatientPerson().getValue().getPersonalRelationship().size()>0){
					String patientId = null;
					String relationshipCode = null;
					// Any missing link in this chain, such as a null value or an empty list,
					// raises an exception that becomes an InternalErrorException, which the outer
					// catch rethrows unchanged.
					try{
						PRPAMT201310UV02PersonalRelationship relationship = patient.getPatientPerson().getValue().getPersonalRelationship().get(0);
						// The linked patient is the first id of the first other-id entry of the
						// relationship holder, encoded as a FHIR resource id.
						patientId = FhirUtils.encodeResourceId(relationship.getRelationshipHolder1().getValue().getAsOtherIDs().get(0).getId().get(0));
						relationshipCode = relationship.getCode().getCode();
					} catch(Exception e){
						throw new InternalErrorException("An Error occured When reading the Patient.", e);
					}
					
					// Both values are required; if either is null, no resource is built and the
					// request ends as not found.
					if(patientId!=null && relationshipCode!=null){
						ret = new RelatedPerson();
						ret.setId(resourceId);
						ret.addRelationship().addCoding().setCode(relationshipCode);
						ret.setPatient(new Reference(patientId));
					}
				}
			}

			if (ret == null) {
				log_message
						.error(CommandUtils.currentTime()
								+ "RelatedPersonProvider.readRelatedPerson: Unknown id: "
								+ resourceId);
				OperationOutcome oo = new OperationOutcome();
				oo.addIssue(OperationUtil.getIssue(IssueSeverity.ERROR,
						IssueType.NOTFOUND, IssueType.NOTFOUND.toCode(),
						"http://hl7.org/fhir/vs/issue-type",
						"RelatedPerson not found"));

				throw new ResourceNotFoundException("Unknown id: "
						+ resourceId, oo);
			}

			return ret;

		} catch (Exception e) {

			// Server response exceptions, such as the not-found and internal errors raised above,
			// keep their own status; anything else becomes an internal error with the cause
			// attached.
			if (e instanceof BaseServerResponseException) {
				throw (BaseServerResponseException) e;
			}

			throw new InternalErrorException(
					"An Error occured When reading the Patient.", e);
		}
	}

}
