/* Stand-in for the maker's HL7v3 library. */
package com.lanbelor.hl7v3.datatype.creators;

import com.lanbelor.hl7v3.ws.common.II;

public class IdentifierCreator {
	public static II createIdentifier(String root, String extension) {
		II ret = new II();
		ret.setRoot(root);
		ret.setExtension(extension);
		return ret;
	}
}
