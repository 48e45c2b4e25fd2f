/* Stand-in for the maker's class model (codesystem). */
package com.lanbelor.codesystem.define;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The classes the configuration file may name, each under a class def name. */
public final class COBClassModel {
	private static final COBClassModel INSTANCE = new COBClassModel();

	private final Map<String, Class<?>> classDefs = new ConcurrentHashMap<>();

	private COBClassModel() {
	}

	public static COBClassModel instance() {
		return INSTANCE;
	}

	/** Registers {@code cls} under {@code name}; a later registration of the name replaces it. The description only documents it. */
	public void addClassDef(String name, Class<?> cls, String description) {
		classDefs.put(name, cls);
	}

	/** The class registered under {@code name}; IllegalArgumentException when there is none. */
	public Class<?> classDef(String name) {
		Class<?> cls = classDefs.get(name);
		if (cls == null) {
			throw new IllegalArgumentException("No class def named " + name);
		}
		return cls;
	}
}
