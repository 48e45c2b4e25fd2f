/* Stand-in for the maker's service framework (SUSI). */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.hl7v3.clients.XCPDInitiatingGateway;
import com.lanbelor.susi.core.SusiResource;
import com.lanbelor.translog.log.msg.STL;

import org.w3c.dom.Element;

/**
 * The configured XCPD client: attributes senderDevice, senderOrganization, receiverDevice, receiverOrganization
 * (OIDs) and homeCommunityId (e.g. urn:oid:1.2.3).
 */
public class XcpdV3ClientResource extends SusiResource {
	private static final long serialVersionUID = 1L;

	public XCPDInitiatingGateway createConsumer(STL logger, Element[] assertion) {
		return new XCPDInitiatingGateway(getAttrVal("senderDevice"), getAttrVal("senderOrganization"), getAttrVal("receiverDevice"),
				getAttrVal("receiverOrganization"), getAttrVal("homeCommunityId"), logger, assertion);
	}
}
