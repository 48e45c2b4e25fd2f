/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.AcknowledgementType;
import com.lanbelor.hl7v3.ws.common.CD;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.MCCIMT000200UV01Acknowledgement;
import com.lanbelor.hl7v3.ws.common.MCCIMT000200UV01AcknowledgementDetail;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.interfaces.AcknowledgementDetail;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Reads the acknowledgements of answer messages. */
public class AcknowledgementExtractor {
	/** False for a null message. */
	public static boolean isSuccess(MCCIIN000002UV01 message) {
		return message != null && isSuccess(message.getAcknowledgement());
	}

	/** True when there is an acknowledgement and every one is AA. */
	public static boolean isSuccess(List<MCCIMT000200UV01Acknowledgement> acks) {
		return acks != null && !acks.isEmpty() && acks.stream().allMatch(a -> a.getTypeCode() == AcknowledgementType.AA);
	}

	/** The details of the acknowledgements of that type with that detail type; null matches any. */
	private static Stream<MCCIMT000200UV01AcknowledgementDetail> details(List<MCCIMT000200UV01Acknowledgement> acks, AcknowledgementType type,
			AcknowledgementDetailType detailType) {
		return acks.stream().filter(a -> type == null || a.getTypeCode() == type).flatMap(a -> a.getAcknowledgementDetail().stream())
				.filter(d -> detailType == null || d.getTypeCode() == detailType);
	}

	/** The codes of the details of acknowledgements of that type with that detail type. */
	public static List<CD> extractAcknowledgementDetailCodes(List<MCCIMT000200UV01Acknowledgement> acks, AcknowledgementType type, AcknowledgementDetailType detailType) {
		return details(acks, type, detailType).map(MCCIMT000200UV01AcknowledgementDetail::getCode).filter(Objects::nonNull).collect(Collectors.toList());
	}

	/** The texts of the error details, joined by "; ". */
	public static String extractErrorDetails(List<MCCIMT000200UV01Acknowledgement> acks) {
		return details(acks, null, AcknowledgementDetailType.E).filter(d -> d.getText() != null).map(d -> d.getText().getValue()).collect(Collectors.joining("; "));
	}

	/** The patient the answer carries (with reason code REQUERY), or null. */
	public static PRPAMT201310UV02Patient extractUpdatePatient(MCCIIN000002UV01 message) {
		return message == null ? null : message.getPatient();
	}

	/** The details of acknowledgements of that type with that detail type; null matches any, a null message has none. */
	public static List<AcknowledgementDetail> extractAcknowledgementDetails(MCCIIN000002UV01 message, AcknowledgementType type, AcknowledgementDetailType detailType) {
		return message == null ? List.of() : details(message.getAcknowledgement(), type, detailType).collect(Collectors.toList());
	}
}
