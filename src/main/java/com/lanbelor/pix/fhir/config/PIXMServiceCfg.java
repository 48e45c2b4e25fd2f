package com.lanbelor.pix.fhir.config;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.susi.hl7.client.PixV3ClientResource;
import com.lanbelor.susi.http.SusiHttpService;
import com.lanbelor.translog.log.msg.STL;

/**
 * Represents the configuration of the PIX Web service.
 */
public class PIXMServiceCfg extends SusiHttpService
{
	private static final long	serialVersionUID	= -7370132367814892262L;

	/**
	 * Empty. Calling it loads the class, which runs the static registration below.
	 */
	public static void init() {
	}

	/* PRIVATE VARIABLES */
	private Domain resourceDomain = null;
	/**
	 * Read with the one-argument getAttrValBool, unlike the MPIMServiceCfg flags, which pass
	 * explicit defaults.
	 */
	private boolean keepResourceId = false;
	private PixV3ClientResource pixClient = null;

	static {
		// Runs once when the class loads. MPIMCfgImpl registers the same name "PIXMService"
		// against MPIMServiceCfg.
		COBClassModel.instance().addClassDef("PIXMService", PIXMServiceCfg.class, "The PIXMServiceCfg");
	}

	/**
	 * {@inheritDoc} Overridden to get all the configuration of PIX services.
	 */
	@Override protected void serviceStart(final STL l) throws Throwable {
		// LET THE SUPER CLASS DO ITS STUFF
		super.serviceStart(l);

		/** Collect the resource domain **/
		this.resourceDomain = this.filter.domain("resourceDomain");

		/** Collect the PIX Client resource **/
		this.pixClient = this.filter.resource("pixClient");

		/** Collect the keepResourceId attribute **/
		this.keepResourceId = this.getAttrValBool("keepResourceId");
	}

	/**
	 * Getter for {@link PixV3ClientResource}.
	 * 
	 * @return {@link PixV3ClientResource}.
	 */
	public PixV3ClientResource getPIXClient() {
		return this.pixClient;
	}

	/**
	 * Getter for {@link Domain}.
	 * 
	 * @return {@link Domain}.
	 */
	public Domain getResourceDomain() {
		return this.resourceDomain;
	}

	/**
	 * Getter for the keepResourceId.
	 *
	 * @return True/False.
	 */
	public boolean getKeepResourceId() {
		return this.keepResourceId;
	}
}
