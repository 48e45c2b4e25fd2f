/*
 * Manages FHIR R4 Subscription resources held in the SubscriptionManager singleton and keyed by
 * id. Create accepts a subscription in status requested, gives it a generated id and stores it as
 * active. Update toggles a stored subscription between active and off, deriving from the stored
 * status which status the client must send. Delete removes the entry and read returns it. Incoming
 * subscriptions pass validateSubscription; a lookup that finds nothing becomes a not-found error
 * with an OperationOutcome, and other failures become internal errors whose outcome carries the
 * exception message.
 */
package com.lanbelor.pix.fhir.r4.provider;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.annotation.Create;
import ca.uhn.fhir.rest.annotation.Delete;
import ca.uhn.fhir.rest.annotation.IdParam;
import ca.uhn.fhir.rest.annotation.Read;
import ca.uhn.fhir.rest.annotation.ResourceParam;
import ca.uhn.fhir.rest.annotation.Update;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.server.IResourceProvider;
import ca.uhn.fhir.rest.server.exceptions.BaseServerResponseException;
import ca.uhn.fhir.rest.server.exceptions.InternalErrorException;
import ca.uhn.fhir.rest.server.exceptions.InvalidRequestException;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import com.lanbelor.fhir.creator.r4.datatype.SubscriptionCriteria;
import com.lanbelor.fhir.creator.r4.datatype.SubscriptionFormat;
import com.lanbelor.generalpurpose.utils.id.Hl7PatIDCreator;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.pix.fhir.common.OperationUtil;
import com.lanbelor.pix.fhir.common.SubscriptionManager;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.OperationOutcome.IssueSeverity;
import org.hl7.fhir.r4.model.OperationOutcome.IssueType;
import org.hl7.fhir.r4.model.Subscription;
import org.hl7.fhir.r4.model.Subscription.SubscriptionChannelType;
import org.hl7.fhir.r4.model.Subscription.SubscriptionStatus;

public class SubscriptionResourceProvider implements IResourceProvider {
	
	@Create
	public MethodOutcome createSubscription(@ResourceParam Subscription theSubscription, HttpServletRequest theRequest, HttpServletResponse theResponse) {
		MethodOutcome ret = new MethodOutcome();
		
		try {
			// The LOGGER request attribute must hold an STL. The received subscription is logged
			// at debug level as pretty-printed XML before validation, so rejected requests are
			// logged too.
			STL log_message = (STL) theRequest.getAttribute("LOGGER");
			
			//Output Subscription for debugging purposes...
			log_message.addContent(STLLevel.DEBUG, new STLContentString(FhirContext.forR4().newXmlParser().setPrettyPrint(true).encodeResourceToString(theSubscription),"FHIR R4 Subscription"));
			
			// A new subscription must arrive in status requested; any other status fails
			// validation.
			validateSubscription(theSubscription, SubscriptionStatus.REQUESTED);
			
			// Any id the client supplied is replaced by a freshly generated one, and the status
			// moves from requested to active, so every stored subscription starts out active.
			theSubscription.setId(Hl7PatIDCreator.instance().createNewPatID("HEXTIME,RES.,2,15"));
			theSubscription.setStatus(SubscriptionStatus.ACTIVE);
			
			// The store key and the returned id are both the generated id.
			SubscriptionManager.getInstance().addSubscription(theSubscription.getId(), theSubscription);
			
			ret.setId(new IdType("Subscription", theSubscription.getId()));
			
			return ret;
			
		} catch (Exception e) {
			
			// Every exception, including validation messages, is reported as an internal error
			// whose PROCESSING issue carries the exception text.
			OperationOutcome outcome =  new OperationOutcome();
			outcome.addIssue(OperationUtil.getIssue(IssueSeverity.ERROR, IssueType.PROCESSING, IssueType.PROCESSING.toCode(), IssueType.PROCESSING.getSystem(),e.getMessage()));
			
			throw new InternalErrorException("An Error occured When creating the Subscription.",outcome);
		}

	}
	
	@Update
	public MethodOutcome update(@IdParam IdType theId, @ResourceParam Subscription theSubscription, HttpServletRequest theRequest, HttpServletResponse theResponse) {
		MethodOutcome ret = new MethodOutcome();

		try {
			// The id part of the URL, not the id in the body, selects the stored subscription and
			// is the key the new body is stored under.
			String resourceId = theId.getIdPart();
			STL log_message = (STL) theRequest.getAttribute("LOGGER");
			
			//Output Subscription for debugging purposes...
			log_message.addContent(STLLevel.DEBUG, new STLContentString(FhirContext.forR4().newXmlParser().setPrettyPrint(true).encodeResourceToString(theSubscription),"FHIR R4 Subscription"));
			
			Subscription subscription = SubscriptionManager.getInstance().getSubscription(resourceId);
			
			if (subscription == null) {
				log_message.error(CommandUtils.currentTime() + "SubscriptionResourceProvider.update: Unknown id: " + resourceId);
				
				OperationOutcome oo = new OperationOutcome();
				oo.addIssue(OperationUtil.getIssue(IssueSeverity.ERROR, IssueType.NOTFOUND, IssueType.NOTFOUND.toCode(),"http://hl7.org/fhir/vs/issue-type", "Subscription not found"));

				throw new ResourceNotFoundException("Unknown id: " + resourceId, oo);
			}
			
			SubscriptionStatus expectedStatus = null;
			SubscriptionStatus newStatus = null;
			
			// The stored status decides the transition. Active expects the client to send off and
			// stores off; off expects requested and stores active. For example, a stored off
			// subscription updated with status requested is saved as active. Any other stored
			// status, or no status, leaves expectedStatus null, and validation then rejects every
			// request.
			if(subscription.getStatus()!=null){
				if (subscription.getStatus() == SubscriptionStatus.ACTIVE){
					expectedStatus = SubscriptionStatus.OFF;
					newStatus = SubscriptionStatus.OFF;
				}
				if (subscription.getStatus() == SubscriptionStatus.OFF){
					expectedStatus = SubscriptionStatus.REQUESTED;
					newStatus = SubscriptionStatus.ACTIVE;
				}
			}
			validateSubscription(theSubscription, expectedStatus);
			
			// The whole incoming body replaces the stored subscription, with its status
			// overwritten by the derived one.
			theSubscription.setStatus(newStatus);
			
			SubscriptionManager.getInstance().addSubscription(resourceId, theSubscription);
			
			// The returned id comes from the body, which can differ from the URL id used as the
			// store key.
			ret.setId(new IdType("Subscription", theSubscription.getId()));
			
			return ret;

		} catch (Exception e) {
			// Not-found errors keep their 404 status; other failures, including validation errors,
			// become internal errors.
			if (e instanceof BaseServerResponseException) {
				throw (BaseServerResponseException) e;
			}

			OperationOutcome outcome = new OperationOutcome();
			outcome.addIssue(OperationUtil.getIssue(IssueSeverity.ERROR, IssueType.PROCESSING,	IssueType.PROCESSING.toCode(), IssueType.PROCESSING.getSystem(), e.getMessage()));

			throw new InternalErrorException("An Error occured When creating the Subscription.", outcome);
		}

	}
	
	@Delete
	public MethodOutcome deleteSubscription(@IdParam IdType theId, @ResourceParam Subscription theSubscription, HttpServletRequest theRequest, HttpServletResponse theResponse) {
		MethodOutcome ret = new MethodOutcome();
		
		try {			
			// A body is optional here; it is only logged and used for the returned id.
			String resourceId = theId.getIdPart();
			STL log_message = (STL) theRequest.getAttribute("LOGGER");
			
			//Output Subscription for debugging purposes...
			if(theSubscription!=null){
				log_message.addContent(STLLevel.DEBUG, new STLContentString(FhirContext.forR4().newXmlParser().setPrettyPrint(true).encodeResourceToString(theSubscription),"FHIR R4 Subscription"));
			}
			
			Subscription subscription = SubscriptionManager.getInstance().getSubscription(resourceId);
			
			// Deleting an unknown id fails with not found rather than succeeding silently.
			if (subscription == null) {
				log_message.error(CommandUtils.currentTime() + "SubscriptionResourceProvider.update: Unknown id: " + resourceId);
				
				OperationOutcome oo = new OperationOutcome();
				oo.addIssue(OperationUtil.getIssue(IssueSeverity.ERROR, IssueType.NOTFOUND, IssueType.NOTFOUND.toCode(),"http://hl7.org/fhir/vs/issue-type", "Subscription not found"));

				throw new ResourceNotFoundException("Unknown id: " + resourceId, oo);
			}

			SubscriptionManager.getInstance().removeSubscription(resourceId);
			
			// With a body, the returned id is the body's id; without one, the request id is echoed
			// back.
			ret.setId(theSubscription!=null ? new IdType("Subscription", theSubscription.getId()) : theId);
			
			return ret;
			
		} catch (Exception e) {
			if (e instanceof BaseServerResponseException) {
				throw (BaseServerResponseException) e;
			}
			OperationOutcome outcome = new OperationOutcome();
			outcome.addIssue(OperationUtil.getIssue(IssueSeverity.ERROR, IssueType.PROCESSING,	IssueType.PROCESSING.toCode(), IssueType.PROCESSING.getSystem(), e.getMessage()));

			throw new InternalErrorException("An Error occured When creating the Subscription.", outcome);
		}
	}
	
	@Read
	public Subscription readSubscription(@IdParam IdType theId, HttpServletRequest theRequest, HttpServletResponse theResponse) {

		STL log_message = (STL) theRequest.getAttribute("LOGGER");
		String resourceId = theId.getValue();
		// getValue can include the type prefix, which is removed below before the lookup. A
		// version part means a vread, which is refused.
		String versionId = theId.getVersionIdPart();

		if (null!=versionId) {
			log_message.error(CommandUtils.currentTime() + "SubscriptionResourceProvider.readSubscription: Server Doesn't support History Calls.");
			throw new InvalidRequestException("Server Doesn't support History Calls. ");
		}

		resourceId = resourceId.replace("Subscription/", "");
		
		log_message.info(CommandUtils.currentTime() + "SubscriptionResourceProvider.readSubscription: Retreiving Subscription Whose Resource Id " + resourceId);
		
		Subscription ret = SubscriptionManager.getInstance().getSubscription(resourceId);
		
		if (ret == null) {
			log_message.error(CommandUtils.currentTime() + "SubscriptionResourceProvider.readSubscription: Unknown id: " + resourceId);
			OperationOutcome oo = new OperationOutcome();
			oo.addIssue(OperationUtil.getIssue(IssueSeverity.ERROR, IssueType.NOTFOUND, IssueType.NOTFOUND.toCode(),"http://hl7.org/fhir/vs/issue-type", "Subscription not found"));
			throw new ResourceNotFoundException("Unknown id: " + resourceId, oo);
		}
		
		return ret;
	}
	
	@Override
	public Class<? extends IBaseResource> getResourceType() {
		return Subscription.class;
	}
	
	/**
	 * Checks run in a fixed order, and the first failure throws a plain Exception whose message
	 * the callers place in an OperationOutcome issue. The channel must be of type message with a
	 * non-null endpoint. Payload and criteria must be codes known to SubscriptionFormat and
	 * SubscriptionCriteria. The status must equal expectedStatus, so when expectedStatus is null
	 * no subscription passes.
	 */
	private static void validateSubscription(Subscription subscription, SubscriptionStatus expectedStatus) throws Exception{
		if(subscription==null)
			throw new Exception("Subscription can NOT be null!");
		if(subscription.getChannel()==null)
			throw new Exception("Subscription Channel can NOT be null!");
		if(subscription.getChannel().getType()==null || subscription.getChannel().getType()!=SubscriptionChannelType.MESSAGE)
			throw new Exception("Subscription Channel Type should be equal to message!");
		if(subscription.getChannel().getEndpoint()==null)
			throw new Exception("Subscription Endpoint can NOT be null!");
		if(subscription.getChannel().getPayload()==null || SubscriptionFormat.forCode(subscription.getChannel().getPayload())==null)
			throw new Exception("Subscription Payload can NOT be null and should follow the predefined values!");
		if(subscription.getStatus()==null || subscription.getStatus()!=expectedStatus)
			throw new Exception("Subscription Status should be equal to " + expectedStatus + "!");
		if(subscription.getCriteria()==null || SubscriptionCriteria.forCode(subscription.getCriteria())==null)
			throw new Exception("Subscription Criteria can NOT be null and should follow the predefined values!");
		
	}

}
