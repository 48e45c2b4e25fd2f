/* Stand-in for the maker's service framework (SUSI). */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.susi.core.SusiResource;
import com.lanbelor.translog.log.msg.STL;

import org.w3c.dom.Element;

/** The configured PDQ client: attributes senderDevice, senderOrganization, receiverDevice, receiverOrganization (OIDs). */
public class PdqV3ClientResource extends SusiResource {
	private static final long serialVersionUID = 1L;

	public PdqV3Consumer createConsumer(STL logger, Element[] assertion) {
		return new PdqV3Consumer(getAttrVal("senderDevice"), getAttrVal("senderOrganization"), getAttrVal("receiverDevice"), getAttrVal("receiverOrganization"),
				logger, assertion);
	}
}
