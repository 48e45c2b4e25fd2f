/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.clients;

import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.translog.log.msg.STL;

import org.w3c.dom.Element;

import standin.MpiStandIn;

/** The XCPD Initiating Gateway: asks the responding gateway (the MPI stand-in) for the patients matching a query. */
public class XCPDInitiatingGateway extends V3Client<PRPAIN201305UV02, PRPAIN201306UV02> {
	private final String homeCommunityId;

	/** homeCommunityId labels the patients the responding gateway finds. */
	public XCPDInitiatingGateway(String senderDevice, String senderOrganization, String receiverDevice, String receiverOrganization, String homeCommunityId, STL logger, Element[] assertion) {
		super(senderDevice, senderOrganization, receiverDevice, receiverOrganization, logger, assertion);
		this.homeCommunityId = homeCommunityId;
	}

	public PRPAIN201306UV02 crossGatewayPatientDiscoverySend(PRPAIN201305UV02 query) {
		return send(query, q -> MpiStandIn.findCandidates(q, homeCommunityId), PRPAIN201306UV02::getAcknowledgement);
	}
}
