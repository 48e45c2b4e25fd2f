/* Stand-in for the maker's HL7v3 model (a plain bean, as JAXB would generate it). */
package com.lanbelor.hl7v3.ws.common;

/** Concept descriptor. */
public class CD {
	private String code;
	private String codeSystem;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCodeSystem() {
		return codeSystem;
	}

	public void setCodeSystem(String codeSystem) {
		this.codeSystem = codeSystem;
	}
}
