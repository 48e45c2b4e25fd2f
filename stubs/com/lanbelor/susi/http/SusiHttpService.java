/* Stand-in for the maker's service framework (SUSI). */
package com.lanbelor.susi.http;

import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.susi.core.SusiResource;
import com.lanbelor.translog.log.msg.STL;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** A configured service: its attributes, its lists of domains and its resources, given by the configuration loader. */
public class SusiHttpService extends SusiResource {
	private static final long serialVersionUID = 1L;

	/** The service's domains and resources; set when the service starts. */
	protected Filter filter;

	/** Called by the configuration loader: hands the service its domain lists and resources, then starts it. */
	public final void start(Map<String, List<Domain>> domains, Map<String, SusiResource> resources, STL l) throws Throwable {
		filter = new Filter(domains, resources);
		serviceStart(l);
	}

	/** Reads the configuration the service needs; overriders call super first. */
	protected void serviceStart(STL l) throws Throwable {
		l.info("Service " + getClass().getSimpleName() + " starts");
	}

	/** Looks up the domains and resources of a service by their names in the configuration file. */
	public static class Filter implements Serializable {
		private static final long serialVersionUID = 1L;

		private final Map<String, List<Domain>> domains;
		private final Map<String, SusiResource> resources;

		Filter(Map<String, List<Domain>> domains, Map<String, SusiResource> resources) {
			this.domains = domains;
			this.resources = resources;
		}

		/** The named list of domains; its list() is empty when there is no such list. */
		public Domains domainsNN(String name) {
			return new Domains(domains.getOrDefault(name, List.of()));
		}

		/** The first domain of the named list, or null. */
		public Domain domain(String name) {
			List<Domain> list = domainsNN(name).list();
			return list.isEmpty() ? null : list.get(0);
		}

		/** The named resource, or null. */
		@SuppressWarnings("unchecked")
		public <T> T resource(String name) {
			return (T) resources.get(name);
		}
	}

	/** A list of domains. */
	public record Domains(List<Domain> list) {
	}
}
