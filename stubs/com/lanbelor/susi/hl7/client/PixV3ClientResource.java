/* Stand-in for the maker's service framework (SUSI). */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.susi.core.SusiResource;
import com.lanbelor.translog.log.msg.STL;

import org.w3c.dom.Element;

/**
 * The configured PIX client: attributes senderDevice, senderOrganization, receiverDevice, receiverOrganization and
 * mpiDomain (the MPI's own domain) (OIDs).
 */
public class PixV3ClientResource extends SusiResource {
	private static final long serialVersionUID = 1L;

	public PixV3Consumer createConsumer(STL logger, Element[] assertion) {
		return new PixV3Consumer(getAttrVal("senderDevice"), getAttrVal("senderOrganization"), getAttrVal("receiverDevice"), getAttrVal("receiverOrganization"),
				getAttrVal("mpiDomain"), logger, assertion);
	}
}
