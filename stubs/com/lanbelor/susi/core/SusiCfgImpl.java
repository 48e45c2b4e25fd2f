/* Stand-in for the maker's service framework (SUSI). */
package com.lanbelor.susi.core;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.susi.http.SusiHttpService;
import com.lanbelor.translog.log.msg.SLog;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The configuration: the services of the file {@code susi.properties}, read from the classpath once per JVM.
 * Its lines ({@code <class def>} is a name registered in {@link COBClassModel}):
 * <pre>
 * service.&lt;serviceName&gt;.class = &lt;class def&gt;
 * service.&lt;serviceName&gt;.attr.&lt;attribute&gt; = &lt;value&gt;
 * service.&lt;serviceName&gt;.domains.&lt;listName&gt; = &lt;nameSpace&gt;:&lt;oid&gt;, &lt;nameSpace&gt;:&lt;oid&gt;
 * service.&lt;serviceName&gt;.resource.&lt;resourceName&gt;.class = &lt;class def&gt;
 * service.&lt;serviceName&gt;.resource.&lt;resourceName&gt;.attr.&lt;attribute&gt; = &lt;value&gt;
 * </pre>
 * Each service (a {@link SusiHttpService}) and each resource (a {@link SusiResource}) is made with the no-arg
 * constructor of its class and given its attributes; then the service gets its domains and resources and starts.
 */
public class SusiCfgImpl implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String FILE = "susi.properties";
	private static SusiCfgImpl loaded;

	private final Map<String, SusiHttpService> services = new LinkedHashMap<>();

	/**
	 * The configuration, loaded on the first call: makes an instance of {@code cfgClass} (which loads that class, so
	 * its static block registers its class defs), then reads the file and starts its services.
	 * IllegalStateException when that fails.
	 */
	public static synchronized SusiCfgImpl load(Class<? extends SusiCfgImpl> cfgClass) {
		if (loaded == null) {
			try {
				SusiCfgImpl cfg = cfgClass.getDeclaredConstructor().newInstance();
				Properties file = new Properties();
				try (InputStream in = cfgClass.getClassLoader().getResourceAsStream(FILE)) {
					if (in == null) {
						throw new IllegalStateException(FILE + " is not on the classpath");
					}
					file.load(in);
				}
				cfg.startServices(file);
				loaded = cfg;
			} catch (Throwable e) {
				throw new IllegalStateException("Cannot load the configuration " + FILE + ": " + e, e);
			}
		}
		return loaded;
	}

	/** The started service of that name, or null. */
	public SusiHttpService service(String name) {
		return services.get(name);
	}

	private void startServices(Properties file) throws Throwable {
		// service name -> its keys without the "service.<name>." part
		Map<String, Map<String, String>> entries = new TreeMap<>();
		for (String key : file.stringPropertyNames()) {
			String[] parts = key.split("\\.", 3);
			if (parts.length == 3 && parts[0].equals("service")) {
				entries.computeIfAbsent(parts[1], k -> new TreeMap<>()).put(parts[2], file.getProperty(key).trim());
			}
		}
		for (Map.Entry<String, Map<String, String>> entry : entries.entrySet()) {
			Map<String, String> keys = entry.getValue();
			SusiHttpService service = (SusiHttpService) create(entry.getKey(), keys, "");
			Map<String, List<Domain>> domains = new LinkedHashMap<>();
			Map<String, SusiResource> resources = new LinkedHashMap<>();
			for (Map.Entry<String, String> key : keys.entrySet()) {
				String[] parts = key.getKey().split("\\.", 3);
				if (parts[0].equals("domains") && parts.length == 2) {
					domains.put(parts[1], domains(key.getValue()));
				} else if (parts[0].equals("resource") && parts.length == 3 && parts[2].equals("class")) {
					resources.put(parts[1], create(entry.getKey(), keys, "resource." + parts[1] + "."));
				}
			}
			SLog log = new SLog(STLType.Backend, STLDevice.SpiritGateway, STLActor.APP, new STLActorInstance(entry.getKey()),
					new STLAction("Service Start"));
			try {
				service.start(domains, resources, log);
				services.put(entry.getKey(), service);
			} catch (Throwable e) {
				log.error("Service " + entry.getKey() + " failed to start: " + e);
				throw e;
			} finally {
				log.commitCatched();
			}
		}
	}

	/** A new instance of the class def of the key {@code <prefix>class}, given the attributes {@code <prefix>attr.*}. */
	private static SusiResource create(String service, Map<String, String> keys, String prefix) throws ReflectiveOperationException {
		String classDef = keys.get(prefix + "class");
		if (classDef == null) {
			throw new IllegalArgumentException("service." + service + "." + prefix + "class is missing");
		}
		String attrPrefix = prefix + "attr.";
		SusiResource resource = (SusiResource) COBClassModel.instance().classDef(classDef).getDeclaredConstructor().newInstance();
		keys.forEach((key, value) -> {
			if (key.startsWith(attrPrefix)) {
				resource.setAttrVal(key.substring(attrPrefix.length()), value);
			}
		});
		return resource;
	}

	/** The domains of a list {@code <nameSpace>:<oid>, <nameSpace>:<oid>}. */
	private static List<Domain> domains(String value) {
		List<Domain> list = new ArrayList<>();
		for (String item : value.split(",")) {
			int colon = item.indexOf(':');
			if (colon < 0) {
				throw new IllegalArgumentException("Not <nameSpace>:<oid>: " + item);
			}
			list.add(new ConfiguredDomain(item.substring(0, colon).trim(), item.substring(colon + 1).trim()));
		}
		return list;
	}

	/** A domain of the configuration file. */
	private record ConfiguredDomain(String nameSpace, String domain) implements Domain, Serializable {
	}
}
