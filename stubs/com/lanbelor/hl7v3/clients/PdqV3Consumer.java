/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.clients;

import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.translog.log.msg.STL;

import org.w3c.dom.Element;

import standin.MpiStandIn;

/** The PDQ Consumer: asks the PDQ Supplier (the MPI stand-in) for the patients matching a query. */
public class PdqV3Consumer extends V3Client<PRPAIN201305UV02, PRPAIN201306UV02> {
	public PdqV3Consumer(String senderDevice, String senderOrganization, String receiverDevice, String receiverOrganization, STL logger, Element[] assertion) {
		super(senderDevice, senderOrganization, receiverDevice, receiverOrganization, logger, assertion);
	}

	public PRPAIN201306UV02 findCandidatesQuerySend(PRPAIN201305UV02 query) {
		return send(query, q -> MpiStandIn.findCandidates(q, null), PRPAIN201306UV02::getAcknowledgement);
	}
}
