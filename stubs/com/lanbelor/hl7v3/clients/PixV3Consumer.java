/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.clients;

import com.lanbelor.hl7v3.clients.response.PixResponse;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01ControlActProcess;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201305UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.common.V3Message;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import standin.MpiStandIn;

/**
 * The PIX Consumer / Patient Identity Source: feeds the PIX Manager (the MPI stand-in) and queries it
 * for a patient's ids. The provider organization and custodian arguments are not carried by the model.
 */
public class PixV3Consumer extends V3Client<V3Message, MCCIIN000002UV01> {
	private final String mpiDomain;

	/** mpiDomain: the OID of the MPI's own domain, in which an added patient gets its id. */
	public PixV3Consumer(String senderDevice, String senderOrganization, String receiverDevice, String receiverOrganization, String mpiDomain, STL logger, Element[] assertion) {
		super(senderDevice, senderOrganization, receiverDevice, receiverOrganization, logger, assertion);
		this.mpiDomain = mpiDomain;
	}

	private <P extends PRPAMT201310UV02Patient, M extends V3Message> M parse(M msg, MFMIMT700701UV01ControlActProcess<P> act, P patient, UpdateReasonCode reason) {
		act.setPatient(patient);
		if (reason != null) {
			act.getReasonCode().add(CodeCreator.createCode(reason.name(), CE.class));
		}
		return header(msg);
	}

	private <M extends V3Message> MCCIIN000002UV01 feed(M msg, Function<M, MCCIIN000002UV01> mpi) {
		return send(msg, mpi, MCCIIN000002UV01::getAcknowledgement);
	}

	public PRPAIN201301UV02 recordAddedParse(PRPAMT201301UV02Patient patient, II providerOrganization, II custodian, UpdateReasonCode reason) {
		PRPAIN201301UV02 msg = new PRPAIN201301UV02();
		return parse(msg, msg.getControlActProcess(), patient, reason);
	}

	public PRPAIN201302UV02 recordRevisedParse(PRPAMT201302UV02Patient patient, II providerOrganization, II custodian, UpdateReasonCode reason) {
		PRPAIN201302UV02 msg = new PRPAIN201302UV02();
		return parse(msg, msg.getControlActProcess(), patient, reason);
	}

	public PRPAIN201303UV02 recordNullifiedParse(PRPAMT201305UV02Patient patient, II providerOrganization, II custodian, UpdateReasonCode reason) {
		PRPAIN201303UV02 msg = new PRPAIN201303UV02();
		return parse(msg, msg.getControlActProcess(), patient, reason);
	}

	/** patient carries the survivor's id, donorIds those of the patient merged into it. */
	public PRPAIN201304UV02 duplicatesResolvedParse(PRPAMT201303UV02Patient patient, II providerOrganization, II custodian, List<II> donorIds, UpdateReasonCode reason) {
		PRPAIN201304UV02 msg = new PRPAIN201304UV02();
		if (donorIds != null) {
			msg.getControlActProcess().getReplacementOf().addAll(donorIds);
		}
		return parse(msg, msg.getControlActProcess(), patient, reason);
	}

	public MCCIIN000002UV01 recordAddedSend(PRPAIN201301UV02 msg) {
		return feed(msg, m -> MpiStandIn.recordAdded(m, mpiDomain));
	}

	public MCCIIN000002UV01 recordRevisedSend(PRPAIN201302UV02 msg) {
		return feed(msg, MpiStandIn::recordRevised);
	}

	public MCCIIN000002UV01 recordNullifiedSend(PRPAIN201303UV02 msg) {
		return feed(msg, MpiStandIn::recordNullified);
	}

	public MCCIIN000002UV01 duplicatesResolvedSend(PRPAIN201304UV02 msg) {
		return feed(msg, MpiStandIn::duplicatesResolved);
	}

	public MCCIIN000002UV01 recordRevised(PRPAMT201302UV02Patient patient, II providerOrganization, II custodian, UpdateReasonCode reason) {
		return recordRevisedSend(recordRevisedParse(patient, providerOrganization, custodian, reason));
	}

	/** The PIX query (PRPA_IN201309UV02): the ids cross-referenced with patientId, kept to dataSources' roots when given. */
	public PixResponse getIdentifiersQuery(II patientId, List<II> dataSources) {
		PixResponse response = MpiStandIn.getIdentifiers(patientId, dataSources);
		getSoapLoggingHandler().log("PRPAIN201309UV02", newMessageId(), response.isSuccess() ? "AA"
				: "AE " + response.getAcknowledgementDetails().stream().map(d -> d.getDetailText()).collect(Collectors.joining("; ")));
		return response;
	}
}
