package com.lanbelor.pix.fhir.config;

import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.hl7v3.interfaces.configuration.IdentityDomain;
import com.lanbelor.hl7v3.interfaces.configuration.UpdateMode;
import com.lanbelor.hl7v3.interfaces.configuration.holder.IdentityDomainHolder;
import com.lanbelor.susi.hl7.client.PdqV3ClientResource;
import com.lanbelor.susi.hl7.client.PixV3ClientResource;
import com.lanbelor.susi.hl7.client.XcpdV3ClientResource;
import com.lanbelor.susi.http.SusiHttpService;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Represents the configuration of the PIX/PDQ Web services.
 */
public class MPIMServiceCfg extends SusiHttpService {
    private static final long serialVersionUID = -7370132367814892262L;

    /**
     * Initializes necessary stuff related to this model.
     */
    public static void init() {
    }

    /* Variables */
    /**
     * The {@link IdentityDomain} for the MPI.
     */
    private IdentityDomain regionalDomain = null;
    /**
     * A {@link List} of {@link IdentityDomain}s for the source systems.
     */
    private List<IdentityDomain> sourceDomains = null;
    /**
     * A {@link List} of {@link String}s for the source systems.
     */
    private List<String> sourceDomainsIdentifiers = null;

    /**
     * A {@link PdqV3ClientResource} for the PDQ service.
     */
    private PdqV3ClientResource pdqClient = null;
    /**
     * A {@link PixV3ClientResource} for the PIX service.
     */
    private PixV3ClientResource pixClient = null;
    /**
     * A {@link XcpdV3ClientResource} for the XCPD service.
     */
    private XcpdV3ClientResource xcpdClient = null;

    /**
     * The name of the PDQ match algorithm.
     */
    private String pdqMatchAlgorithm = null;

    /**
     * If {@code true}, use V3 merge.
     */
    private boolean useV3Merge = true;

    /**
     * If {@code true}, an assertion is required.
     */
    private boolean assertionRequired = false;

    /**
     * The token issuer.
     */
    private String tokenIssuer = null;

    /**
     * The base URL.
     */
    private String baseUrl = null;

    /**
     * If {@code true}, behind proxy.
     */
    private boolean behindProxy = false;

    /**
     * The {@link UpdateMode}.
     */
    private UpdateMode updateMode = null;

    /**
     * The maximum page size.
     */
    private int maxPageSize = 10;

    /**
     * If {@code true}, normalize the telecom.
     */
    private boolean normalizeTelecom = true;

    /**
     * If {@code true}, will generate a resource ID if missing.
     */
    private boolean generateResourceIdIfNotFound = false;

    /**
     * {@inheritDoc} Overridden to get all the configuration of PIX/PDQ services.
     */
    @Override
    protected void serviceStart(final STL l) throws Throwable {
        // LET THE SUPER CLASS DO ITS STUFF
        super.serviceStart(l);

        /** Collect the source domains resources **/
        this.sourceDomains = this.filter.domainsNN("sourceDomains").list().stream().map(x -> new IdentityDomainHolder(x.nameSpace(), x.domain())).collect(Collectors.toList());
        // Built from sourceDomains after it is filled, so both lists keep the same order and entry
        // i names the same domain in each.
        this.sourceDomainsIdentifiers = this.sourceDomains.stream().map(IdentityDomain::getDomainID).collect(Collectors.toList());

        /** Collect the regional domain resource **/
        Domain regionalDomainResource = this.filter.domain("regionalDomain");
        // The result is used without a null check, so a regionalDomain entry must be configured or
        // service start fails here.
        this.regionalDomain = new IdentityDomainHolder(regionalDomainResource.nameSpace(), regionalDomainResource.domain());

        /** Collect the PDQ Client resource **/
        this.pdqClient = this.filter.resource("pdqClient");

        /** Collect the PIX Client resource **/
        this.pixClient = this.filter.resource("pixClient");

        /** Collect the XCPD Client resource **/
        this.xcpdClient = this.filter.resource("xcpdClient");

        /** Collect the PDQMatchAlgorithm attribute **/
        this.pdqMatchAlgorithm = this.getAttrVal("pdqMatchAlgorithm");

        /** Collect the useV3Merge attribute **/
        this.useV3Merge = this.getAttrValBool("useV3Merge", true);

        /** Collect the isAssertionRequired attribute **/
        this.assertionRequired = this.getAttrValBool("isAssertionRequired", false);

        /** Collect the tokenIssuer attribute **/
        this.tokenIssuer = this.getAttrVal("tokenIssuer");

        // Defaults to false when the attribute is absent.
        this.behindProxy = this.getAttrValBool("behindProxy", false);
        
        // updateMode stays null when the attribute is unset, so getUpdateMode() callers must
        // handle null.
        if (this.getAttrVal("updateMode") != null) {
            // Matching is exact and case-sensitive against the enum constant names. An unknown
            // value throws IllegalArgumentException and aborts service start.
            this.updateMode = Stream.of(UpdateMode.values()).filter(x -> x.name().equals(this.getAttrVal("updateMode"))).findAny()
                    .orElseThrow(() -> new IllegalArgumentException("No UpdateMode Found for the provided value: " + this.getAttrVal("updateMode")));
        }

        /** Collect the baseUrl attribute **/
        this.baseUrl = this.getAttrVal("baseUrl");
        
        // Defaults to 10 when absent. The value is not range-checked, so zero or negative values
        // pass through unchanged.
        this.maxPageSize = this.getAttrValInt("maxPageSize",10);

        // Defaults to true, matching the field initializer, so an unset attribute keeps
        // normalization on.
        this.normalizeTelecom = this.getAttrValBool("normalizeTelecom", true);

        // Defaults to false. The setter below can change it at runtime until the next start reads
        // the attribute again.
        this.generateResourceIdIfNotFound = this.getAttrValBool("generateResourceIdIfNotFound", false);
    }

    /**
     * Getter for {@link PdqV3ClientResource}.
     *
     * @return {@link PdqV3ClientResource}.
     */
    public PdqV3ClientResource getPDQClient() {
        // Client getters return null until serviceStart has run.
        return this.pdqClient;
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
     * Getter for {@link XcpdV3ClientResource}.
     *
     * @return {@link XcpdV3ClientResource}.
     */
    public XcpdV3ClientResource getXCPDClient() {
        return this.xcpdClient;
    }

    /**
     * Getter for a {@link List} of {@link IdentityDomain}s.
     *
     * @return List.
     */
    public List<IdentityDomain> getSourceDomains() {
        // Returns the field itself, so every caller shares the same list instance.
        return this.sourceDomains;
    }

    /**
     * Getter for a {@link List} of {@link String}s.
     *
     * @return List.
     */
    public List<String> getSourceDomainsIdentifiers() {
        // Same order as getSourceDomains(), one domain ID per source domain.
        return this.sourceDomainsIdentifiers;
    }

    /**
     * Getter for the regional domain, provided as {@link IdentityDomain}.
     *
     * @return {@link IdentityDomain}.
     */
    public IdentityDomain getRegionalDomain() {
        return this.regionalDomain;
    }

    /**
     * Getter for the PDQ match algorithm.
     *
     * @return Algorithm name.
     */
    public String getPdqMatchAlgorithm() {
        return this.pdqMatchAlgorithm;
    }

    /**
     * Getter for the useV3Merge.
     *
     * @return True/False.
     */
    public boolean isUseV3Merge() {
        return this.useV3Merge;
    }

    /**
     * Getter for the assertion required.
     *
     * @return True/False.
     */
    public boolean isAssertionRequired() {
        return this.assertionRequired;
    }

    /**
     * Getter for the token issuer.
     *
     * @return Token issuer.
     */
    public String getTokenIssuer() {
        return this.tokenIssuer;
    }

    /**
     * Getter for the base url.
     *
     * @return Url.
     */
    public String getBaseUrl() {
        return this.baseUrl;
    }

    /**
     * Getter for the behindProxy.
     *
     * @return True/False.
     */
    public boolean isBehindProxy() {
        return this.behindProxy;
    }
    
    /**
     * Getter for the updateMode.
     *
     * @return UpdateMode.
     */
    public UpdateMode getUpdateMode() {
        // Null means no updateMode attribute was configured.
        return this.updateMode;
    }

    /**
     * Getter for the maxPageSize
     *
     * @return maxPageSize
     */
    public int getMaxPageSize() {
        // This value is not used by the DSTU2 search bundle, which always reports a preferred page
        // size of 10.
        return this.maxPageSize;
    }

    public boolean normalizeTelecom() {
        return this.normalizeTelecom;
    }

    public boolean generateResourceIdIfNotFound() {
        return this.generateResourceIdIfNotFound;
    }

    /**
     * Overrides the value read at start. A later serviceStart replaces it with the configured
     * attribute.
     */
    public void setGenerateResourceIdIfNotFound(final boolean generateResourceIdIfNotFound) {
        this.generateResourceIdIfNotFound = generateResourceIdIfNotFound;
    }
}
