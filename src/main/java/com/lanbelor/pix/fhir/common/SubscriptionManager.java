/*
 * Keeps an in-memory registry of FHIR R4 Subscription resources keyed by id and pushes patient
 * bundles to interested subscribers. sendNotifications narrows the registry to active
 * subscriptions and extracts the updated patient from an HL7v3 acknowledgement. It maps that
 * patient to a FHIR Patient and, for each subscription whose criteria match, queues an
 * asynchronous delivery of the bundle to the subscription's channel endpoint. The registry lives
 * on the single instance returned by getInstance, while the three-thread sender pool is static and
 * shared by all deliveries.
 */
package com.lanbelor.pix.fhir.common;

import ca.uhn.fhir.rest.client.api.ServerValidationModeEnum;
import ca.uhn.fhir.rest.param.ParameterUtil;

import com.lanbelor.fhir.creator.r4.datatype.SubscriptionCriteria;
import com.lanbelor.fhir.creator.r4.datatype.SubscriptionFormat;
import com.lanbelor.fhir.mapping.r4.HL7v3PatientMapper;
import com.lanbelor.fhir.pix.PIXFhirConsumer;
import com.lanbelor.generalpurpose.utils.thread.pool.SThreadFactory;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7FhirMapperConfiguration;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.translog.log.msg.SLog;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Subscription;

public class SubscriptionManager 
{  
   /**
    * Fixed pool of three threads with a queue capped at Integer.MAX_VALUE. Rejected tasks go to
    * RejectionHandler, which retries them after a pause.
    */
   private static ThreadPoolExecutor NOTIFICATIONS_SENDER = new ThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS,
		   																		new LinkedBlockingQueue<Runnable>(Integer.MAX_VALUE), 
		   																		new SThreadFactory("Subscription-Notification"), new RejectionHandler()); 
   
   /**
    * Hashtable methods are synchronized, so concurrent add, get and remove calls do not corrupt
    * the map. A repeated id replaces the earlier subscription.
    */
   private Hashtable<String, Subscription> SUBSCRIPTIONS = new Hashtable<String, Subscription>();
   
   private SubscriptionManager() {}
   
   private static SubscriptionManager INSTANCE = new SubscriptionManager();
   
   public static SubscriptionManager getInstance() {
	   return INSTANCE;
   }
   
   public void addSubscription(String id, Subscription subscription) {
	   if(id == null || subscription == null) {
		   throw new NullPointerException("id and subscription should not be null!");
	   }
	   SUBSCRIPTIONS.put(id, subscription);
   }
   
   public Subscription getSubscription(String id) {
	   if(id == null) {
		   throw new NullPointerException("id should not be null!");
	   }
	   return SUBSCRIPTIONS.get(id);
   }
   
   public Subscription removeSubscription(String id) {
	   if(id == null) {
		   throw new NullPointerException("id should not be null!");
	   }
	   return SUBSCRIPTIONS.remove(id);
   }
   
   /**
    * Returns without sending when there are no subscriptions, no active ones, or no updated
    * patient in the acknowledgement, and logs each case to stl. Delivery runs later on pool
    * threads, so a failure while sending is logged there and never reaches the caller.
    */
   public void sendNotifications(Bundle patientBundle, MCCIIN000002UV01 ack, HL7FhirMapperConfiguration configuration, STL stl) throws Exception {
	   if(SUBSCRIPTIONS == null || SUBSCRIPTIONS.size() == 0) {
		   stl.info(CommandUtils.currentTime()+"SubscriptionManager.sendNotifications: No Subcriptions, do nothing!");
		   return;
	   }
	   List<Subscription> activeSubscriptions = SUBSCRIPTIONS.values()
						   					   .stream()
						   					   .filter(x -> x.getStatus() == Subscription.SubscriptionStatus.ACTIVE)
						   					   .collect(Collectors.toList());
	   
	   if(activeSubscriptions == null || activeSubscriptions.size() == 0) {
		   stl.info(CommandUtils.currentTime()+"SubscriptionManager.sendNotifications: No active Subcriptions, do nothing!");
		   return;
	   }
	   PRPAMT201310UV02Patient patient = AcknowledgementExtractor.extractUpdatePatient(ack);
	   if(patient == null) {
			stl.info(CommandUtils.currentTime()+"SubscriptionManager.sendNotifications: No Updated Patient returned from PIX, do nothing!");
			return;
	   }
	   // The mapped patient is used only to test criteria; subscribers receive the bundle that was
	   // passed in.
	   Patient patientResource = HL7v3PatientMapper.convertV3Patient(patient, configuration);
	   
	   
	   for(Subscription subscription : activeSubscriptions) {
		   if(isInterested(patientResource, subscription)) {
			   NOTIFICATIONS_SENDER.submit(() -> {
				   // Each delivery gets its own transaction log, which the finally block commits
				   // whether sending succeeded or failed.
				   STL logger = new SLog(STLType.Backend, STLDevice.SGW, STLActor.MPI, new STLActorInstance("SubscriberNotification"), new STLAction("Notification Delivery"));
				   try {
					   
					   PIXFhirConsumer consumer = new PIXFhirConsumer(new URL(subscription.getChannel().getEndpoint()));
					   // The channel payload code picks the encoding through SubscriptionFormat.
					   // Server validation is set to NEVER so the client does not check the
					   // subscriber's conformance statement before sending.
					   consumer.setEnconding(SubscriptionFormat.forCode(subscription.getChannel().getPayload()).encoding);
					   consumer.setValidationMode(ServerValidationModeEnum.NEVER);
					   consumer.sendFeed(patientBundle, logger);
				   } catch (Exception e) {
						logger.error(CommandUtils.currentTime()+"SubscriptionManager.sendNotifications: Delivery to " + subscription.getChannel().getEndpoint() + " failed: " + e);
						return;
				   } finally {
						if(logger != null) {
							logger.commitCatched();
						}
				   }
			   });
		   }
	   }
   }
   
   /**
    * Decides whether a patient matches a subscription's criteria string. It returns false for null
    * input and for criteria that SubscriptionCriteria does not recognise.
    */
   private static boolean isInterested(Patient patient, Subscription subscription) {
	   boolean ret = false;
	   if(patient == null || subscription == null || subscription.getCriteria() == null) {
		   return ret;
	   }
	   SubscriptionCriteria criteria = SubscriptionCriteria.forCode(subscription.getCriteria());
	   if(criteria == null) {
		   //invalid criteria, return false
		   return ret;
	   }
	   
	   if(criteria == SubscriptionCriteria.ALL) {
		   ret = true;
	   } else if(criteria == SubscriptionCriteria.PATIENT_RESOURCE) {
		   // If getId yields "Patient/123", the comparison uses "123", which must equal the
		   // patient's id exactly.
		   String resourceId = criteria.getId(subscription.getCriteria()).replace("Patient/", "");
		   ret = patient.getId().equals(resourceId);
	   } else if(criteria == SubscriptionCriteria.PATIENT_ENTITY) {
		   if(patient.getIdentifier() == null || patient.getIdentifier().isEmpty()) {
			   //does not have any ID, drop directly
			   return ret;
		   }
		   String patientId = criteria.getId(subscription.getCriteria());
		   Identifier id = toIdentifier(patientId);
		   // Matches when any patient identifier has both the same system and the same value as
		   // the parsed criteria identifier.
		   ret = patient.getIdentifier()
		   			.stream()
					.anyMatch(x -> x.getSystem().equals(id.getSystem()) && x.getValue().equals(id.getValue()));
	   } else if(criteria == SubscriptionCriteria.ORGANIZATION) {
		   // Matches any patient identifier whose system equals the criteria id, whatever its
		   // value.
		   String organizationId = criteria.getId(subscription.getCriteria());
		   //TODO: Considering how this feed was produced
		   ret = patient.getIdentifier()
					.stream()
					.anyMatch(x -> x.getSystem().equals(organizationId));
	   }
	   
	   return ret;
   }
   
   /**
    * Parses a token of the form system|value, splitting at the first unescaped bar. Example:
    * "urn:x|42" gives system "urn:x" and value "42", while "42" alone gives a value with no
    * system. Null input returns null.
    */
   private static Identifier toIdentifier(String val) {
		 Identifier ret = null;
		 if(val != null) {
			 ret = new Identifier();
			 int barIndex = ParameterUtil.nonEscapedIndexOf(val, '|');
			 if (barIndex != -1) {
				 ret.setSystem(val.substring(0, barIndex));
				 ret.setValue(ParameterUtil.unescape(val.substring(barIndex + 1)));
			 } else {
				 ret.setValue(ParameterUtil.unescape(val));
			 }
		 }
		 return ret;
	}
}
