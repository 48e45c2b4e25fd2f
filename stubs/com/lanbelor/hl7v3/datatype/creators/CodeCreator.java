/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.datatype.creators;

import com.lanbelor.hl7v3.ws.common.CD;

public class CodeCreator {
	/** A code of the given code type, such as CE. */
	public static <T extends CD> T createCode(String code, Class<T> type) {
		try {
			T ret = type.getDeclaredConstructor().newInstance();
			ret.setCode(code);
			return ret;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Not a code type: " + type, e);
		}
	}
}
