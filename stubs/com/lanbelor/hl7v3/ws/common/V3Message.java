/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

import com.lanbelor.hl7v3.ws.interfaces.Message;

/** The transmission wrapper every interaction shares: id, creation time, sender and receiver. */
public abstract class V3Message implements Message {
	private II id;
	private String creationTime;
	private II senderDevice;
	private II senderOrganization;
	private II receiverDevice;
	private II receiverOrganization;

	public II getId() {
		return id;
	}

	public void setId(II id) {
		this.id = id;
	}

	public String getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(String creationTime) {
		this.creationTime = creationTime;
	}

	public II getSenderDevice() {
		return senderDevice;
	}

	public II getSenderOrganization() {
		return senderOrganization;
	}

	public void setSender(II device, II organization) {
		this.senderDevice = device;
		this.senderOrganization = organization;
	}

	public II getReceiverDevice() {
		return receiverDevice;
	}

	public II getReceiverOrganization() {
		return receiverOrganization;
	}

	public void setReceiver(II device, II organization) {
		this.receiverDevice = device;
		this.receiverOrganization = organization;
	}
}
