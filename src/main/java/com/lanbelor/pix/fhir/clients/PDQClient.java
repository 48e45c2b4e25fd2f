/*
 * Turns FHIR patient search parameters into an HL7v3 patient query and sends it either to a PDQ
 * supplier or to an XCPD initiating gateway. The matching patients come back as FHIR Patient
 * resources of the version chosen at construction, or as raw v3 patients. The findPatients
 * overloads fill in defaults and end in the full form, which calls findV3Patients and maps each
 * returned patient. findV3Patients picks a message creator and SOAP consumer, sets the header,
 * fills the query through setQueryParameters, sends it and checks the acknowledgement. It throws
 * ResourceNotFoundException with a version-specific OperationOutcome when the acknowledgement is
 * not a success.
 */
package com.lanbelor.pix.fhir.clients;

import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.model.dstu2.resource.OperationOutcome;
import ca.uhn.fhir.model.dstu2.resource.Patient;
import ca.uhn.fhir.model.dstu2.valueset.AdministrativeGenderEnum;
import ca.uhn.fhir.model.dstu2.valueset.IssueSeverityEnum;
import ca.uhn.fhir.model.dstu2.valueset.IssueTypeEnum;
import ca.uhn.fhir.rest.param.DateParam;
import ca.uhn.fhir.rest.param.StringParam;
import ca.uhn.fhir.rest.param.TokenAndListParam;
import ca.uhn.fhir.rest.param.TokenOrListParam;
import ca.uhn.fhir.rest.param.TokenParam;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import com.lanbelor.fhir.mapping.FhirUtils;
import com.lanbelor.fhir.mapping.dstu2.PatientMapper;
import com.lanbelor.fhir.mapping.r4.HL7v3PatientMapper;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.clients.V3Client;
import com.lanbelor.hl7v3.clients.XCPDInitiatingGateway;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.extractor.CrossGatewayPatientDiscoveryExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.holder.HL7FhirMapperConfigurationHolder;
import com.lanbelor.hl7v3.messages.creators.CrossGatewayPatientDiscoveryCreator;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesCreator;
import com.lanbelor.hl7v3.messages.creators.FindPatientQueryCreator;
import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.AcknowledgementType;
import com.lanbelor.hl7v3.ws.common.CD;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.common.TEL;
import com.lanbelor.hl7v3.ws.holders.XCPDPatientHolder;
import com.lanbelor.pix.fhir.common.OperationUtil;
import com.lanbelor.pix.fhir.config.MPIMServiceCfg;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.hl7.fhir.instance.model.api.IBaseOperationOutcome;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.ContactPoint;
import org.w3c.dom.Element;

public class PDQClient {
    /**
     * Static lookup from DSTU2 gender codes to single-letter v3 codes, filled once in the static
     * block below; OTHER has no entry, so a gender search for "other" adds no gender criterion to
     * the query.
     */
    private static Hashtable<AdministrativeGenderEnum, String> GENDER_MAPPING = new Hashtable<>();

    static {
        GENDER_MAPPING.put(AdministrativeGenderEnum.MALE, "M");
        GENDER_MAPPING.put(AdministrativeGenderEnum.FEMALE, "F");
        GENDER_MAPPING.put(AdministrativeGenderEnum.UNKNOWN, "U");
    }

    /**
     * Supplies the PDQ and XCPD client factories, the source domains and mapping flags, and the
     * default match algorithm.
     */
    private MPIMServiceCfg configuration = null;
    /**
     * Chooses which FHIR model classes are built, both for result patients and for error outcomes.
     */
    private FhirVersionEnum version = null;

    public PDQClient(MPIMServiceCfg configuration, FhirVersionEnum version) {
        this.configuration = configuration;
        this.version = version;
    }

    /**
     * Form without structured address parts: city, state, country and postal code go on as null,
     * and the next overload then sends to the PDQ supplier, not XCPD.
     */
    public List<IBaseResource> findPatients(StringParam resourceIdentifier,
                                            TokenAndListParam identifier,
                                            StringParam familyName,
                                            StringParam givenName,
                                            DateParam birthDate,
                                            TokenParam gender,
                                            StringParam address,
                                            TokenAndListParam telecom,
                                            StringParam motherFamilyName,
                                            StringParam motherGivenName,
                                            StringParam queryAlgorithm,
                                            Integer count,
                                            STL logger,
                                            Element[] assertionElement) throws Exception {
        return findPatients(resourceIdentifier, identifier, familyName, givenName, birthDate, gender, address, null, null, null, null, telecom, motherFamilyName, motherGivenName, queryAlgorithm, count, logger, assertionElement);
    }


    public List<IBaseResource> findPatients(StringParam resourceIdentifier,
                                            TokenAndListParam identifier,
                                            StringParam familyName,
                                            StringParam givenName,
                                            DateParam birthDate,
                                            TokenParam gender,
                                            StringParam address,
                                            StringParam addressCity,
                                            StringParam addressState,
                                            StringParam addressCountry,
                                            StringParam addressPostalCode,
                                            TokenAndListParam telecom,
                                            StringParam motherFamilyName,
                                            StringParam motherGivenName,
                                            StringParam queryAlgorithm,
                                            Integer count,
                                            STL logger,
                                            Element[] assertionElement) throws Exception {
        // useXCPD is false here, so this form always queries the configured PDQ supplier.
        return findPatients(resourceIdentifier, identifier, familyName, givenName, birthDate, gender, address, addressCity, addressState, addressCountry, addressPostalCode, telecom, motherFamilyName, motherGivenName, queryAlgorithm, count, false, logger, assertionElement);
    }
    public List<IBaseResource> findPatients(StringParam resourceIdentifier,
                                            TokenAndListParam identifier,
                                            StringParam familyName,
                                            StringParam givenName,
                                            DateParam birthDate,
                                            TokenParam gender,
                                            StringParam address,
                                            StringParam addressCity,
                                            StringParam addressState,
                                            StringParam addressCountry,
                                            StringParam addressPostalCode,
                                            TokenAndListParam telecom,
                                            StringParam motherFamilyName,
                                            StringParam motherGivenName,
                                            StringParam queryAlgorithm,
                                            Integer count,
                                            boolean useXCPD,
                                            STL logger,
                                            Element[] assertionElement) throws Exception {
        // Empty rather than null when nothing matches or the response is null.
        List<IBaseResource> ret = new ArrayList<>();

        List<XCPDPatientHolder> patients = findV3Patients(resourceIdentifier,identifier,familyName,givenName,birthDate,gender,address,addressCity,addressState,addressCountry,addressPostalCode,telecom,motherFamilyName,motherGivenName,queryAlgorithm,count,useXCPD,logger,assertionElement);
        if (patients != null && patients.size() > 0) {
            // One mapper configuration per call, shared by every patient in the response.
            HL7FhirMapperConfigurationHolder cfg = new HL7FhirMapperConfigurationHolder(configuration.getSourceDomains());
            cfg.setNormalizeTelecom(configuration.normalizeTelecom());
            cfg.setGenerateResourceIdIfNotFound(configuration.generateResourceIdIfNotFound());
            for (XCPDPatientHolder v3Patient : patients) {
                // DSTU2 and DSTU3 get their own mappers; any other version, R4 included, goes to
                // the R4 mapper, which alone receives the home community id. Patients a mapper
                // returns as null are dropped, so the result can be shorter than the v3 list.
                if (FhirVersionEnum.DSTU2.equals(version)) {
                    Patient patient = PatientMapper.convertV3Patient(v3Patient.getPatient(), cfg);
                    if (patient != null) {
                        ret.add(patient);
                    }
                } else if (FhirVersionEnum.DSTU3.equals(version)) {
                    org.hl7.fhir.dstu3.model.Patient patient = com.lanbelor.fhir.mapping.dstu3.PatientMapper.convertV3Patient(v3Patient.getPatient(), cfg);
                    if (patient != null) {
                        ret.add(patient);
                    }
                } else {
                    org.hl7.fhir.r4.model.Patient patient = HL7v3PatientMapper.convertV3Patient(v3Patient.getPatient(), v3Patient.getHomeCommunityID(), cfg);
                    if (patient != null) {
                        ret.add(patient);
                    }
                }
            }
        }
        return ret;
    }

    public List<XCPDPatientHolder> findV3Patients(StringParam resourceIdentifier,
                                            TokenAndListParam identifiers,
                                            StringParam familyName,
                                            StringParam givenName,
                                            DateParam birthDate,
                                            TokenParam gender,
                                            StringParam address,
                                            StringParam addressCity,
                                            StringParam addressState,
                                            StringParam addressCountry,
                                            StringParam addressPostalCode,
                                            TokenAndListParam telecom,
                                            StringParam motherFamilyName,
                                            StringParam motherGivenName,
                                            StringParam queryAlgorithm,
                                            Integer count,
                                            boolean useXCPD,
                                            STL logger,
                                            Element[] assertionElement) throws Exception {

        FindPatientQueryCreator creator = null;
        V3Client<?, ?> consumer = null;
        // The creator and the consumer must match: XCPD uses the cross-gateway discovery message
        // and gateway client, PDQ the find-candidates message and PDQ client.
        if (useXCPD) {
            creator = new CrossGatewayPatientDiscoveryCreator();
            consumer = configuration.getXCPDClient().createConsumer(logger, assertionElement);
        } else {
            creator = new FindCandidatesCreator();
            consumer = configuration.getPDQClient().createConsumer(logger, assertionElement);
        }
        // Attaches the request's logger to the SOAP handler, so message traffic for this query is
        // logged under it.
        consumer.getSoapLoggingHandler().setLogger(logger);
        // Sender and receiver come from the consumer just chosen, so the header names whichever
        // endpoint will get the message.
        setMessageHeader(creator, consumer);
        // A request value overrides the configured default even when blank; a blank value is then
        // skipped in setQueryParameters, so such a query carries no algorithm at all.
        String queryAlgorithmValue = queryAlgorithm != null ? queryAlgorithm.getValue() : configuration.getPdqMatchAlgorithm();
        PRPAIN201305UV02 query = setQueryParameters(creator, resourceIdentifier, identifiers, familyName, givenName, birthDate, gender, address, addressCity, addressState, addressCountry, addressPostalCode, telecom, motherFamilyName, motherGivenName, queryAlgorithmValue, count);

        // The casts rely on the XCPD factory yielding an XCPDInitiatingGateway and the PDQ factory
        // a PdqV3Consumer, as chosen above.
        PRPAIN201306UV02 response = useXCPD ? ((XCPDInitiatingGateway)consumer).crossGatewayPatientDiscoverySend(query) : ((PdqV3Consumer)consumer).findCandidatesQuerySend(query);

        List<XCPDPatientHolder> ret = new ArrayList<XCPDPatientHolder>();
        // A null response leads straight to the empty list.
        if (response != null) {
            // On failure, only application-error acknowledgements with error-typed details are
            // read for codes; the exception is thrown whether or not any codes were found.
            if (!AcknowledgementExtractor.isSuccess(response.getAcknowledgement())) {
                List<CD> codes = AcknowledgementExtractor.extractAcknowledgementDetailCodes(response.getAcknowledgement(), AcknowledgementType.AE, AcknowledgementDetailType.E);
                IBaseOperationOutcome operationOutcome = null;
                // With no codes, or a version outside DSTU2, DSTU3 and R4, operationOutcome stays
                // null and the exception carries no outcome.
                if (codes != null) {
                    // detail code 204 marks an invalid value in the query
                    boolean is204 = codes.stream().filter(x -> x != null && "204".equals(x.getCode())).count() > 0;

                    // Each version gets the same structure: a single ERROR issue whose type is
                    // "invalid value" for code 204 and "processing failure" otherwise, with the
                    // same diagnostic text.
                    if (FhirVersionEnum.DSTU2.equals(version)) {
                        operationOutcome = new OperationOutcome();
                        IssueTypeEnum issue = is204 ? IssueTypeEnum.ELEMENT_VALUE_INVALID : IssueTypeEnum.PROCESSING_FAILURE;
                        ((OperationOutcome)operationOutcome).addIssue(OperationUtil.getIssue(IssueSeverityEnum.ERROR, issue, issue.getCode(), issue.getSystem(), "targetSystem not found"));
                    } else if (FhirVersionEnum.DSTU3.equals(version)) {
                        operationOutcome = new org.hl7.fhir.dstu3.model.OperationOutcome();
                        org.hl7.fhir.dstu3.model.OperationOutcome.IssueType issue = is204 ? org.hl7.fhir.dstu3.model.OperationOutcome.IssueType.VALUE : org.hl7.fhir.dstu3.model.OperationOutcome.IssueType.PROCESSING;
                        ((org.hl7.fhir.dstu3.model.OperationOutcome)operationOutcome).addIssue(OperationUtil.getIssue(org.hl7.fhir.dstu3.model.OperationOutcome.IssueSeverity.ERROR, issue, issue.toCode(), issue.getSystem(), "targetSystem not found"));
                    } else if (FhirVersionEnum.R4.equals(version)) {
                        operationOutcome = new org.hl7.fhir.r4.model.OperationOutcome();
                        org.hl7.fhir.r4.model.OperationOutcome.IssueType issue = is204 ? org.hl7.fhir.r4.model.OperationOutcome.IssueType.VALUE : org.hl7.fhir.r4.model.OperationOutcome.IssueType.PROCESSING;
                        ((org.hl7.fhir.r4.model.OperationOutcome)operationOutcome).addIssue(OperationUtil.getIssue(org.hl7.fhir.r4.model.OperationOutcome.IssueSeverity.ERROR, issue, issue.toCode(), issue.getSystem(), "targetSystem not found"));
                    }
                }
                // The message appends the error details extracted from the acknowledgement.
                throw new ResourceNotFoundException("An Error occured During the PDQ Query: "+AcknowledgementExtractor.extractErrorDetails(response.getAcknowledgement()), operationOutcome);
            }

            // Only when the response counts at least one patient are the subjects read; each
            // subject becomes one holder.
            if (FindCandidatesResponseExtractor.countPatient(response) > 0) {

                for (PRPAIN201306UV02MFMIMT700711UV01Subject1 subject : response.getControlActProcess().getSubject()) {
                    String homeCommunityId = null;
                    // The cross-gateway extractor reads the patient in both modes; the home
                    // community id is read only for XCPD and stays null for PDQ.
                    PRPAMT201310UV02Patient patient = CrossGatewayPatientDiscoveryExtractor.extractPatient(subject);
                    if (useXCPD) {
                        homeCommunityId = CrossGatewayPatientDiscoveryExtractor.extractHomeCommunityID(subject);
                    }
                    ret.add(new XCPDPatientHolder(patient, homeCommunityId));
                }
            }
        }

        return ret;

    }

    /**
     * Adds one criterion to the creator for each parameter that is present and skips nulls, then
     * returns the message the creator has built. Since each query uses a fresh creator, nothing
     * leaks between calls.
     */
    private static PRPAIN201305UV02 setQueryParameters(FindPatientQueryCreator creator,
                                                       StringParam resourceIdentifier,
                                                       TokenAndListParam identifiers,
                                                       StringParam familyName,
                                                       StringParam givenName,
                                                       DateParam birthDate,
                                                       TokenParam gender,
                                                       StringParam address,
                                                       StringParam addressCity,
                                                       StringParam addressState,
                                                       StringParam addressCountry,
                                                       StringParam addressPostalCode,
                                                       TokenAndListParam telecom,
                                                       StringParam motherFamilyName,
                                                       StringParam motherGivenName,
                                                       String algorithm,
                                                       Integer count) {

        if (familyName != null) {
            // isExact carries the :exact modifier through, so the supplier can tell exact from
            // partial name matching.
            creator.addLivingSubjectNameFamily(familyName.getValue(), familyName.isExact());
        }

        if (givenName != null) {
            creator.addLivingSubjectNameGiven(givenName.getValue(), givenName.isExact());
        }
        // Matches case-insensitively against the enum codes, e.g. "female" or "FEMALE" finds
        // FEMALE and adds "F"; a value with no entry adds nothing.
        if (gender != null && gender.getValue() != null) {
            Enumeration<AdministrativeGenderEnum> keys = GENDER_MAPPING.keys();

            AdministrativeGenderEnum key;
            while (keys.hasMoreElements()) {
                key = keys.nextElement();

                if (key.getCode().equalsIgnoreCase(gender.getValue())) {
                    creator.addLivingSubjectAdministrativeGender(GENDER_MAPPING.get(key));
                    break;
                }
            }
        }

        if (birthDate != null) {
            // Drops the hyphens of the ISO date to get the v3 form, e.g. "1980-04-12" becomes
            // "19800412".
            creator.addLivingSubjectBirthTime(birthDate.getValueAsString().replace("-", ""));
        }

        // Address parts are each added on their own, so the free-text address and the structured
        // fields can be combined in one query.
        if (address != null) {
            creator.addPatientAddressStreetAddress(address.getValue());
        }

        if (addressCity != null) {
            creator.addPatientAddressCity(addressCity.getValue());
        }

        if (addressCountry != null) {
            creator.addPatientAddressCountry(addressCountry.getValue());
        }

        if (addressPostalCode != null) {
            creator.addPatientAddressPostalCode(addressPostalCode.getValue());
        }

        if (addressState != null) {
            creator.addPatientAddressState(addressState.getValue());
        }

        // Within each AND group only the first OR value is used; further alternatives in the same
        // group are ignored.
        if (telecom != null && telecom.getValuesAsQueryTokens() != null) {
            for (TokenOrListParam telecomToken : telecom.getValuesAsQueryTokens()) {
                if (telecomToken.getValuesAsQueryTokens() != null && telecomToken.getValuesAsQueryTokens().size() > 0) {
                    TokenParam telecomParam = telecomToken.getValuesAsQueryTokens().get(0);
                    if (telecomParam != null && telecomParam.getValue() != null && !telecomParam.isEmpty()) {
                        String value = telecomParam.getValue();
                        boolean isEmail = telecomParam.getSystem() != null && (ContactPoint.ContactPointSystem.EMAIL.toCode().equalsIgnoreCase(telecomParam.getSystem())) || value.contains("@");
                        TEL tel = new TEL();
                        tel.setValue((isEmail ? "mailto:" : "tel:") + value);
                        creator.addPatientTelecom(tel);
                    }
                }
            }
        }

        // One maiden-name criterion covers both parts; a missing part goes on as null, and the two
        // middle arguments are always null.
        if (motherFamilyName != null || motherGivenName != null) {
            // Exact only when every supplied part is exact, e.g. an exact family name with a
            // non-exact given name gives false.
            boolean exactMatch = (motherFamilyName == null || motherFamilyName.isExact()) && (motherGivenName == null || motherGivenName.isExact());
            creator.addMothersMaidenName(motherFamilyName != null ? motherFamilyName.getValue() : null, motherGivenName != null ? motherGivenName.getValue() : null, null, null, exactMatch);
        }


        // For example identifier=a|1,b|2 is one group of two values, so logicalOR is true and both
        // go in as alternatives, while identifier=a|1&identifier=b|2 gives two single-value
        // groups, so both become required ids. When true, it applies to every id in the parameter,
        // including single-value groups.
        if (identifiers != null) {
            // several values in one parameter are combined with OR, so they go in as alternative ids
            boolean logicalOR = identifiers.getValuesAsQueryTokens().stream().anyMatch(x -> x.getValuesAsQueryTokens().size() > 1);

            for (TokenOrListParam identifierOrList : identifiers.getValuesAsQueryTokens()) {
                if (identifierOrList != null && identifierOrList.getValuesAsQueryTokens() != null) {
                    for (TokenParam identifier : identifierOrList.getValuesAsQueryTokens()) {
                        II id = new II();
                        // Without a system, the value is the root, with any "urn:oid:" prefix
                        // removed, e.g. "urn:oid:1.2.3" gives root 1.2.3 and no extension; with a
                        // system, the value is the extension.
                        if (identifier.getValue() != null && identifier.getValue().trim().length() > 0) {
                            if (identifier.getSystem() == null) {
                                id.setRoot(identifier.getValue().replace("urn:oid:", ""));
                            } else {
                                id.setExtension(identifier.getValue());
                            }
                        }
                        // The system becomes the root, so "urn:oid:1.2.3|123" gives root 1.2.3 and
                        // extension 123; a system with an empty value gives a root only.
                        if (identifier.getSystem() != null && identifier.getSystem().trim().length() > 0) {
                            id.setRoot(identifier.getSystem().replace("urn:oid:", ""));
                        }
                        // Tokens with neither value nor system leave the root null and are
                        // skipped.
                        if (id.getRoot() != null) {
                            if (id.getExtension() != null) {
                                if (logicalOR) {
                                    creator.addAlternativeLivingSubjectId(id);
                                } else {
                                    // Without OR, each root-plus-extension id is a separate
                                    // required subject id.
                                    creator.addLivingSubjectId(id);
                                }
                            } else {
                                // a root without extension only names the domain to return ids for
                                creator.addOtherIDsScopingOrganization(id);
                            }
                        }
                    }
                }
            }
        }

        // The resource id is parsed into an id and always added as an alternative, whatever
        // logicalOR was.
        if (resourceIdentifier != null && resourceIdentifier.getValue() != null) {
            creator.addAlternativeLivingSubjectId(FhirUtils.parseResourceId(resourceIdentifier.getValue()));
        }

        if (count != null) {
            // Count becomes the initial quantity, the number of matches asked for in the first
            // response.
            creator.setInitialQuantity(count);
        }

        // Blank algorithm names are skipped, so the creator keeps its own default.
        if (algorithm != null && algorithm.trim().length() > 0) {
            creator.setMatchAlgorithm(algorithm);
        }


        // Everything added above, together with the header set earlier, makes up the returned
        // message.
        return creator.getMessage();
    }

    /**
     * Copies sender and receiver device and organization from the client; if either argument is
     * null, the header is left as the creator made it.
     */
    private static void setMessageHeader(FindPatientQueryCreator creator, V3Client<?, ?> client) {
        if (client != null && creator != null) {
            creator.setSender(client.getSenderDevice(), client.getSenderOrganization());
            creator.addReceiver(client.getReceiverDevice(), client.getReceiverOrganization());
        }
    }

}
