/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.clients;

import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIMT000200UV01Acknowledgement;
import com.lanbelor.hl7v3.ws.common.V3Message;
import com.lanbelor.translog.log.msg.STL;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/**
 * Base of the HL7v3 clients sending Q and receiving R: sender, receiver, HTTP headers and the exchange
 * log. The MPI stand-in answers in place of the SOAP round trip.
 */
public abstract class V3Client<Q extends V3Message, R> {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	private final II senderDevice;
	private final II senderOrganization;
	private final II receiverDevice;
	private final II receiverOrganization;
	private final Element[] assertion;
	private final SoapLoggingHandler soapLoggingHandler = new SoapLoggingHandler();
	private Map<String, List<String>> httpHeaders = Map.of();

	/** The four arguments before the logger are OIDs. */
	protected V3Client(String senderDevice, String senderOrganization, String receiverDevice, String receiverOrganization, STL logger, Element[] assertion) {
		this.senderDevice = IdentifierCreator.createIdentifier(senderDevice, null);
		this.senderOrganization = IdentifierCreator.createIdentifier(senderOrganization, null);
		this.receiverDevice = IdentifierCreator.createIdentifier(receiverDevice, null);
		this.receiverOrganization = IdentifierCreator.createIdentifier(receiverOrganization, null);
		this.assertion = assertion;
		soapLoggingHandler.setLogger(logger);
	}

	/** Writes one line per exchange to its logger. */
	public class SoapLoggingHandler {
		private STL logger;

		public void setLogger(STL logger) {
			this.logger = logger;
		}

		void log(String interaction, II messageId, String answer) {
			if (logger != null) {
				logger.info(CommandUtils.currentTime() + interaction + " id=" + messageId + " answer=" + answer + " headers=" + httpHeaders
						+ " assertion=" + (assertion == null ? "none" : assertion.length + " element(s)"));
			}
		}
	}

	public SoapLoggingHandler getSoapLoggingHandler() {
		return soapLoggingHandler;
	}

	public II getSenderDevice() {
		return senderDevice;
	}

	public II getSenderOrganization() {
		return senderOrganization;
	}

	public II getReceiverDevice() {
		return receiverDevice;
	}

	public II getReceiverOrganization() {
		return receiverOrganization;
	}

	/** The HTTP headers of the following exchanges; replaces those set before. */
	public void setHttpHeaders(Map<String, List<String>> httpHeaders) {
		this.httpHeaders = httpHeaders;
	}

	/** A new message id, rooted in the sender device. */
	protected II newMessageId() {
		return IdentifierCreator.createIdentifier(senderDevice.getRoot(), UUID.randomUUID().toString());
	}

	/** Fills what the header of msg lacks: id, creation time, sender and receiver. */
	protected <M extends Q> M header(M msg) {
		if (msg.getId() == null) {
			msg.setId(newMessageId());
		}
		if (msg.getCreationTime() == null) {
			msg.setCreationTime(LocalDateTime.now().format(TIME));
		}
		if (msg.getSenderDevice() == null) {
			msg.setSender(senderDevice, senderOrganization);
		}
		if (msg.getReceiverDevice() == null) {
			msg.setReceiver(receiverDevice, receiverOrganization);
		}
		return msg;
	}

	/** Sends msg: mpi (the MPI stand-in) answers it; acks reads the answer's acknowledgements for the log. */
	protected <M extends Q> R send(M msg, Function<M, R> mpi, Function<R, List<MCCIMT000200UV01Acknowledgement>> acks) {
		R answer = mpi.apply(header(msg));
		soapLoggingHandler.log(msg.getClass().getSimpleName(), msg.getId(),
				acks.apply(answer).stream().map(a -> String.valueOf(a.getTypeCode())).collect(Collectors.joining(",")));
		return answer;
	}
}
