package com.lanbelor.pix.fhir.config;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.susi.core.SusiCfgImpl;
import com.lanbelor.susi.hl7.client.COBClassModelHl7Client;
import com.lanbelor.susi.security.COBClassModelSecurity;
import com.lanbelor.susi.soap.base.COBClassModelSoap;

/**
 * Loading this class runs the static block below, which registers every model this service relies
 * on. init() is empty, so calling it only forces that loading.
 */
public class MPIMCfgImpl extends SusiCfgImpl
{
	private static final long	serialVersionUID	= 1L;

	public static void init() {
	}

	static {
		/** Init SOAP models and define class of its models **/
		COBClassModelSoap.init();
		/** Init HL7 Client models and define class related to its models **/
		COBClassModelHl7Client.init();
		/** Init Security models and define class related to its models **/
		COBClassModelSecurity.init();

		/** Init FHIR models and define class related to all its models **/
		MPIMServiceCfg.init();
		
		/** Add a class Def for the MPIMServiceCfg **/
		COBClassModel.instance().addClassDef("SpiritPIXFhir", MPIMServiceCfg.class, "The PDQ/PIX Mobile Application service");
		// All three names map to MPIMServiceCfg, so PDQ-only, PIX-only and combined services share
		// one configuration shape.
		COBClassModel.instance().addClassDef("PIXMService", MPIMServiceCfg.class, "The PIX Mobile Application service");
		COBClassModel.instance().addClassDef("PDQMService", MPIMServiceCfg.class, "The PDQ Mobile Application service");
	}

}
