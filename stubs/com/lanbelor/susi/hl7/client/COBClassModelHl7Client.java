/* Stand-in for the maker's service framework (SUSI). */
package com.lanbelor.susi.hl7.client;

import com.lanbelor.codesystem.define.COBClassModel;

/** Registers the class defs of the HL7 client area. */
public final class COBClassModelHl7Client {
	private COBClassModelHl7Client() {
	}

	public static void init() {
		COBClassModel.instance().addClassDef("PdqV3ClientResource", PdqV3ClientResource.class, "The PDQ V3 client");
		COBClassModel.instance().addClassDef("PixV3ClientResource", PixV3ClientResource.class, "The PIX V3 client");
		COBClassModel.instance().addClassDef("XcpdV3ClientResource", XcpdV3ClientResource.class, "The XCPD V3 client");
	}
}
