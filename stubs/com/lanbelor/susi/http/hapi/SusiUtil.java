/* Stand-in for the maker's service framework (SUSI). */
package com.lanbelor.susi.http.hapi;

import ca.uhn.fhir.rest.server.exceptions.AuthenticationException;

import com.lanbelor.susi.http.SusiHttpService;
import com.lanbelor.translog.log.msg.STL;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** What a request of a {@link SusiHapiHttpServer} carries: its service and the client's SAML assertion. */
public final class SusiUtil {
	private static final String BEARER = "Bearer ";

	private SusiUtil() {
	}

	/** The service the request's servlet is bound to. */
	public static SusiHttpService getServiceCfg(HttpServletRequest request) {
		return (SusiHttpService) request.getAttribute(SusiHapiHttpServer.SERVICE_ATTRIBUTE);
	}

	/**
	 * The SAML assertion sent as {@code Authorization: Bearer <base64url of the assertion XML>}: an array holding its
	 * root element, or null when none is sent and none is required. AuthenticationException (401) when it is required
	 * and missing, cannot be read, or its Issuer is not {@code issuer} (when that is not null).
	 */
	public static Element[] getAssertion(boolean required, String issuer, HttpServletRequest request, STL l) {
		String header = request.getHeader("Authorization");
		if (header == null || !header.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
			if (required) {
				throw reject(l, "A SAML assertion is required");
			}
			return null;
		}
		Element assertion;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			byte[] xml = Base64.getUrlDecoder().decode(header.substring(BEARER.length()).trim());
			assertion = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		} catch (Exception e) {
			throw reject(l, "The SAML assertion cannot be read: " + e.getMessage());
		}
		NodeList issuers = assertion.getElementsByTagNameNS("*", "Issuer");
		String sent = issuers.getLength() == 0 ? null : issuers.item(0).getTextContent().trim();
		if (issuer != null && !issuer.equals(sent)) {
			throw reject(l, "The SAML assertion's issuer " + sent + " is not " + issuer);
		}
		l.info("SAML assertion of issuer " + sent);
		return new Element[] { assertion };
	}

	private static AuthenticationException reject(STL l, String why) {
		l.error(why);
		return new AuthenticationException(why);
	}
}
