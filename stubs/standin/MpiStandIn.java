/* In-memory stand-in for the PIX Manager, PDQ Supplier and XCPD responding gateway the clients talk to. */
package standin;

import com.lanbelor.hl7v3.clients.response.AcknowledgementDetail;
import com.lanbelor.hl7v3.clients.response.PixResponse;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.AcknowledgementType;
import com.lanbelor.hl7v3.ws.common.CD;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.COCTMT030007UVOtherIDs;
import com.lanbelor.hl7v3.ws.common.COCTMT030007UVPerson;
import com.lanbelor.hl7v3.ws.common.ED;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.MCCIMT000200UV01Acknowledgement;
import com.lanbelor.hl7v3.ws.common.MCCIMT000200UV01AcknowledgementDetail;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01ControlActProcess;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02NameParameter;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Person;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02PersonalRelationship;
import com.lanbelor.hl7v3.ws.common.TEL;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.xml.bind.JAXBElement;

/**
 * One registry of patient records per JVM, fed by the PIX feed and searched by the PIX, PDQ and XCPD
 * queries; every answer is computed from what was fed. It keeps copies, never the callers' objects.
 */
public final class MpiStandIn {
	private static final String PARAMETERS = "/controlActProcess/queryByParameter/parameterList/";
	private static final List<Rec> RECORDS = new ArrayList<>();
	private static long lastId;

	private MpiStandIn() {
	}

	/** A record: its id in the MPI's domain, its other ids, its demographics and whether it is nullified. */
	private static final class Rec {
		II mpiId;
		final Set<II> ids = new LinkedHashSet<>();
		final PRPAMT201310UV02Person person = new PRPAMT201310UV02Person();
		boolean nullified;

		Stream<II> all() {
			return Stream.concat(Stream.of(mpiId), ids.stream());
		}

		boolean holds(II id) {
			return all().anyMatch(id::equals);
		}
	}

	/** Adds a record with the patient's ids and demographics and a new id in the domain mpiRoot. */
	public static synchronized MCCIIN000002UV01 recordAdded(PRPAIN201301UV02 msg, String mpiRoot) {
		MFMIMT700701UV01ControlActProcess<?> act = msg.getControlActProcess();
		List<II> ids = PatientExtractor.extractGroupedIDs(act.getPatient());
		II held = ids.stream().filter(i -> find(i) != null).findFirst().orElse(null);
		if (held != null) {
			return ack(act, null, "Patient " + held + " already exists");
		}
		Rec r = new Rec();
		r.mpiId = IdentifierCreator.createIdentifier(mpiRoot, String.valueOf(++lastId));
		ids.forEach(i -> r.ids.add(copy(i)));
		copyInto(person(act.getPatient()), r.person, true);
		RECORDS.add(r);
		return ack(act, r, null);
	}

	/** Updates the record holding one of the patient's ids: reason code OVERLAY replaces its demographics, else only the fields sent change. */
	public static synchronized MCCIIN000002UV01 recordRevised(PRPAIN201302UV02 msg) {
		MFMIMT700701UV01ControlActProcess<?> act = msg.getControlActProcess();
		List<II> ids = PatientExtractor.extractGroupedIDs(act.getPatient());
		Rec r = find(ids);
		if (r == null) {
			return ack(act, null, "Unknown patient " + text(ids));
		}
		ids.stream().filter(i -> RECORDS.stream().noneMatch(x -> x.holds(i))).forEach(i -> r.ids.add(copy(i)));
		copyInto(person(act.getPatient()), r.person, act.getReasonCode().stream().anyMatch(c -> "OVERLAY".equals(c.getCode())));
		return ack(act, r, null);
	}

	public static synchronized MCCIIN000002UV01 recordNullified(PRPAIN201303UV02 msg) {
		MFMIMT700701UV01ControlActProcess<?> act = msg.getControlActProcess();
		List<II> ids = PatientExtractor.extractGroupedIDs(act.getPatient());
		Rec r = find(ids);
		if (r == null) {
			return ack(act, null, "Unknown patient " + text(ids));
		}
		r.nullified = true;
		return ack(act, r, null);
	}

	/** The patient's ids name the survivor, replacementOf the donors: their records' other ids move to the survivor's, their records go. */
	public static synchronized MCCIIN000002UV01 duplicatesResolved(PRPAIN201304UV02 msg) {
		MFMIMT700701UV01ControlActProcess<?> act = msg.getControlActProcess();
		List<II> ids = PatientExtractor.extractGroupedIDs(act.getPatient());
		Rec survivor = find(ids);
		if (survivor == null || find(act.getReplacementOf()) == null) {
			return ack(act, null, "Unknown patient " + text(survivor == null ? ids : act.getReplacementOf()));
		}
		for (II id : act.getReplacementOf()) {
			Rec donor = find(id);
			if (donor != null && donor != survivor) {
				survivor.ids.addAll(donor.ids);
				RECORDS.remove(donor);
			}
		}
		return ack(act, survivor, null);
	}

	/** The PIX query: the MPI id and the other ids of the record holding id, kept to the roots of dataSources when given. */
	public static synchronized PixResponse getIdentifiers(II id, List<II> dataSources) {
		List<II> sources = dataSources == null ? List.of() : dataSources;
		II unknownSource = sources.stream().filter(s -> !known(s.getRoot())).findFirst().orElse(null);
		Rec r = find(id);
		String[] error = !known(id.getRoot()) ? new String[] { "Unknown domain " + id.getRoot(), "patientIdentifier/value/@root" }
				: unknownSource != null ? new String[] { "Unknown domain " + unknownSource.getRoot(), "dataSource/value/@root" }
						: r == null ? new String[] { "Unknown patient " + id, "patientIdentifier/value/@extension" } : null;
		if (error != null) {
			return new PixResponse(List.of(), List.of(), List.of(new AcknowledgementDetail(AcknowledgementDetailType.E, error[0], PARAMETERS + error[1])));
		}
		return new PixResponse(Stream.of(copy(r.mpiId)).filter(i -> inDomains(sources, i)).collect(Collectors.toList()),
				r.ids.stream().filter(i -> !i.equals(id) && inDomains(sources, i)).map(i -> copy(i)).collect(Collectors.toList()), List.of());
	}

	/** The PDQ / XCPD query: the matching active records; homeCommunityId (null for PDQ) labels each. */
	public static synchronized PRPAIN201306UV02 findCandidates(PRPAIN201305UV02 query, String homeCommunityId) {
		PRPAMT201306UV02QueryByParameter q = query.getQueryByParameter();
		PRPAIN201306UV02 ret = new PRPAIN201306UV02();
		II unknown = q.getOtherIDsScopingOrganization().stream().filter(o -> !known(o.getRoot())).findFirst().orElse(null);
		if (unknown != null) {
			ret.getAcknowledgement().add(acknowledgement("Unknown domain " + unknown.getRoot(), "204", PARAMETERS + "otherIDsScopingOrganization/value/@root"));
			return ret;
		}
		RECORDS.stream().filter(r -> matches(r, q)).limit(q.getInitialQuantity() == null ? Long.MAX_VALUE : q.getInitialQuantity()).forEach(r -> {
			PRPAIN201306UV02MFMIMT700711UV01Subject1 subject = new PRPAIN201306UV02MFMIMT700711UV01Subject1();
			subject.setPatient(patient(r, q.getOtherIDsScopingOrganization()));
			subject.setCustodianHomeCommunityId(homeCommunityId);
			ret.getControlActProcess().getSubject().add(subject);
		});
		ret.getAcknowledgement().add(acknowledgement(null, null, null));
		return ret;
	}

	private static boolean matches(Rec r, PRPAMT201306UV02QueryByParameter q) {
		PRPAMT201310UV02Person p = r.person;
		String[] address = fields(q.getPatientAddress());
		return !r.nullified && q.getLivingSubjectId().stream().allMatch(r::holds)
				&& (q.getAlternativeLivingSubjectId().isEmpty() || q.getAlternativeLivingSubjectId().stream().anyMatch(r::holds))
				&& q.getLivingSubjectName().stream().allMatch(n -> p.getName().stream().anyMatch(x -> matches(n, x)))
				&& q.getMothersMaidenName().stream().allMatch(n -> matches(n, p.getMothersMaidenName()))
				&& q.getLivingSubjectAdministrativeGender().stream().allMatch(g -> p.getAdministrativeGenderCode() != null && g.equals(p.getAdministrativeGenderCode().getCode()))
				&& q.getLivingSubjectBirthTime().stream().allMatch(b -> b.equals(p.getBirthTime()))
				&& q.getPatientTelecom().stream().allMatch(t -> p.getTelecom().stream().anyMatch(x -> Objects.equals(t.getValue(), x.getValue())))
				&& (Stream.of(address).allMatch(Objects::isNull) || p.getAddr().stream().map(MpiStandIn::fields)
						.anyMatch(a -> IntStream.range(0, a.length).allMatch(i -> address[i] == null || address[i].equalsIgnoreCase(a[i]))));
	}

	/** Every part the criterion sets matches a part of name: the same ignoring case, or its start when not exact. */
	private static boolean matches(PRPAMT201306UV02NameParameter criterion, PN name) {
		PN c = criterion.getValue();
		return name != null && matches(c.getFamily(), name.getFamily(), criterion.isExact())
				&& c.getGiven().stream().allMatch(g -> name.getGiven().stream().anyMatch(x -> matches(g, x, criterion.isExact())));
	}

	private static boolean matches(String criterion, String value, boolean exact) {
		return criterion == null || value != null && (exact ? value.equalsIgnoreCase(criterion) : value.toLowerCase().startsWith(criterion.toLowerCase()));
	}

	private static String[] fields(AD a) {
		return new String[] { a.getStreetAddressLine(), a.getCity(), a.getState(), a.getPostalCode(), a.getCountry() };
	}

	/** The active record holding id, or null. */
	private static Rec find(II id) {
		return RECORDS.stream().filter(r -> !r.nullified && r.holds(id)).findFirst().orElse(null);
	}

	private static Rec find(List<II> ids) {
		return ids.stream().map(MpiStandIn::find).filter(Objects::nonNull).findFirst().orElse(null);
	}

	/** Whether a record holds an id of the domain root. */
	private static boolean known(String root) {
		return RECORDS.stream().anyMatch(r -> r.all().anyMatch(i -> Objects.equals(root, i.getRoot())));
	}

	/** True when domains is empty or holds the root of id. */
	private static boolean inDomains(List<II> domains, II id) {
		return domains.isEmpty() || domains.stream().anyMatch(d -> Objects.equals(d.getRoot(), id.getRoot()));
	}

	private static String text(List<II> ids) {
		return ids.stream().map(String::valueOf).collect(Collectors.joining(", "));
	}

	/** The feed's answer: AE with the error text, or AA carrying the record when the reason codes hold REQUERY. */
	private static MCCIIN000002UV01 ack(MFMIMT700701UV01ControlActProcess<?> act, Rec r, String error) {
		MCCIIN000002UV01 ret = new MCCIIN000002UV01();
		ret.getAcknowledgement().add(acknowledgement(error, null, null));
		if (error == null && act.getReasonCode().stream().anyMatch(c -> "REQUERY".equals(c.getCode()))) {
			ret.setPatient(patient(r, List.of()));
		}
		return ret;
	}

	/** AA when error is null, else AE with one detail of type E. */
	private static MCCIMT000200UV01Acknowledgement acknowledgement(String error, String code, String location) {
		MCCIMT000200UV01Acknowledgement ret = new MCCIMT000200UV01Acknowledgement();
		ret.setTypeCode(error == null ? AcknowledgementType.AA : AcknowledgementType.AE);
		if (error != null) {
			MCCIMT000200UV01AcknowledgementDetail detail = new MCCIMT000200UV01AcknowledgementDetail();
			detail.setTypeCode(AcknowledgementDetailType.E);
			detail.setCode(code == null ? null : CodeCreator.createCode(code, CE.class));
			detail.setText(new ED(error));
			detail.setLocation(location);
			ret.getAcknowledgementDetail().add(detail);
		}
		return ret;
	}

	/** The record as a patient: its MPI id, its status, its person with its other ids (those of domains, when given) as asOtherIDs. */
	private static PRPAMT201310UV02Patient patient(Rec r, List<II> domains) {
		PRPAMT201310UV02Patient ret = new PRPAMT201310UV02Patient();
		ret.getId().add(copy(r.mpiId));
		ret.setStatusCode(CodeCreator.createCode(r.nullified ? "nullified" : "active", CD.class));
		PRPAMT201310UV02Person person = new PRPAMT201310UV02Person();
		copyInto(r.person, person, true);
		r.ids.stream().filter(i -> inDomains(domains, i)).forEach(i -> person.getAsOtherIDs().add(otherIds(List.of(i))));
		ret.setPatientPerson(PRPAMT201310UV02Person.element(person));
		return ret;
	}

	private static PRPAMT201310UV02Person person(PRPAMT201310UV02Patient p) {
		return p.getPatientPerson() == null ? new PRPAMT201310UV02Person() : p.getPatientPerson().getValue();
	}

	/** Copies the demographics of from into to (all of them when overlay, else those from sets) and adds from's relationships. */
	private static void copyInto(PRPAMT201310UV02Person from, PRPAMT201310UV02Person to, boolean overlay) {
		replace(from.getName(), to.getName(), overlay, MpiStandIn::copy);
		replace(from.getAddr(), to.getAddr(), overlay, MpiStandIn::copy);
		replace(from.getTelecom(), to.getTelecom(), overlay, MpiStandIn::copy);
		if (overlay || from.getAdministrativeGenderCode() != null) {
			to.setAdministrativeGenderCode(copy(from.getAdministrativeGenderCode()));
		}
		if (overlay || from.getBirthTime() != null) {
			to.setBirthTime(from.getBirthTime());
		}
		if (overlay || from.getMothersMaidenName() != null) {
			to.setMothersMaidenName(copy(from.getMothersMaidenName()));
		}
		from.getPersonalRelationship().forEach(r -> to.getPersonalRelationship().add(copy(r)));
	}

	private static <T> void replace(List<T> from, List<T> to, boolean overlay, UnaryOperator<T> copy) {
		if (overlay || !from.isEmpty()) {
			to.clear();
			from.forEach(x -> to.add(copy.apply(x)));
		}
	}

	private static II copy(II i) {
		return IdentifierCreator.createIdentifier(i.getRoot(), i.getExtension());
	}

	private static PN copy(PN n) {
		if (n == null) {
			return null;
		}
		PN ret = new PN();
		ret.setFamily(n.getFamily());
		ret.getGiven().addAll(n.getGiven());
		return ret;
	}

	private static AD copy(AD a) {
		AD ret = new AD();
		ret.setStreetAddressLine(a.getStreetAddressLine());
		ret.setCity(a.getCity());
		ret.setState(a.getState());
		ret.setPostalCode(a.getPostalCode());
		ret.setCountry(a.getCountry());
		return ret;
	}

	private static TEL copy(TEL t) {
		TEL ret = new TEL();
		ret.setValue(t.getValue());
		return ret;
	}

	private static CE copy(CE c) {
		if (c == null) {
			return null;
		}
		CE ret = CodeCreator.createCode(c.getCode(), CE.class);
		ret.setCodeSystem(c.getCodeSystem());
		return ret;
	}

	private static PRPAMT201310UV02PersonalRelationship copy(PRPAMT201310UV02PersonalRelationship r) {
		PRPAMT201310UV02PersonalRelationship ret = new PRPAMT201310UV02PersonalRelationship();
		ret.setCode(copy(r.getCode()));
		if (r.getRelationshipHolder1() != null) {
			COCTMT030007UVPerson holder = new COCTMT030007UVPerson();
			r.getRelationshipHolder1().getValue().getAsOtherIDs().forEach(o -> holder.getAsOtherIDs().add(otherIds(o.getId())));
			ret.setRelationshipHolder1(new JAXBElement<>(r.getRelationshipHolder1().getName(), COCTMT030007UVPerson.class, holder));
		}
		return ret;
	}

	private static COCTMT030007UVOtherIDs otherIds(List<II> ids) {
		COCTMT030007UVOtherIDs ret = new COCTMT030007UVOtherIDs();
		ids.forEach(i -> ret.getId().add(copy(i)));
		return ret;
	}
}
